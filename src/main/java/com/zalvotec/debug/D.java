/*
 * Wraps android.util.Log with a global on/off switch and decorates each message with the calling
 * code's location, thread and optionally its parent callers; it also formats stack traces,
 * exception summaries and device info, and decides whether the device counts as a debug device.
 * Call activate with the Application first: it stores a weak context, sets DEBUG from the build
 * and device checks, reads the call-location style from resources and logs a separator banner. The
 * log methods build their text through getMessage(String), which walks the current stack to find
 * the code that called into D, then formats that frame with getMessage(String, StackTraceElement,
 * int). All settings and status are mutable static fields shared by every thread, so a change
 * affects every later call. printCallers and getTrace read the stack directly, skip leading
 * capture and helper frames, and trim trailing platform frames matched by callerBreakerReg.
 */
package com.zalvotec.debug;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * A small helper for debug purposes.
 * <p>
 * Activate this class with the application, so that values specific to the current application are used.
 */
public class D {
    private static final boolean DEBUG_BENCHMARK = false;
    /**
     * ########## settings ###########
     */
    public static Boolean DEBUG = false;
    /**
     * If true then debugging is enabled on debug devices.
     */
    public static Boolean DEBUG_ON_TEST_DEVICES = DEBUG;

    /**
     * When true, isDebugDevice accepts a device whose Build fields match an emulator profile in
     * isGoogleEmulatorOrPc, before it consults the resource list.
     */
    public static Boolean EMULATOR_IS_DEBUG_DEVICE = true;

    /**
     * Matches fully qualified platform and reflection class names: "android.app.Activity" and
     * "java.lang.reflect.Method" match, but "androidx.core.Foo" does not, because the "x" after
     * "android" is neither '.', '$' nor the end. It is used to trim trailing frames in
     * printCallers and getTrace, and to mark frames with "*" in suffix mode.
     */
    public static Pattern callerBreakerReg = Pattern.compile("^(com.android|android|dalvik|java[.]lang[.]reflect)([.$]|$).*");

    /**
     * If > 0 then prefix messages with that many parent callers.
     */
    public static int maxParentCallers = 0;

    /**
     * When true, getIndentation puts one '|' per stack depth plus a '+' before the call location
     * in prefix mode; when false, no depth marker is added.
     */
    public static boolean indent = true;
    /**
     * activate replaces the tag with the application label only if it is null or empty, so this
     * default stays unless it is cleared before activate.
     */
    public static String TAG = "CustomDebug";

    /**
     * Prefix for all log messages.
     */
    public static String MSG_PREF = "";

    /**
     * When true, every logging entry point returns early on a thread whose id is 1 or less; this
     * tests the thread id, not isUiThread.
     */
    static boolean onlyNonUiThread = false;

    /**
     * If true, the call location is printed before the message, otherwise after it.
     */
    static boolean prefixCallLocation = true;

    /**
     * ########## status ###########
     */
    public static boolean isDebugBuild = false;
    public static boolean isDebugDevice = false;

    ////################ Activate ###############\\

    /**
     * Activate the debugging with the correct DEBUG switch and log application information.
     *
     * @param application the application
     */
    public static void activate(Application application) {
        // A null application fails with an Error before any static state changes, because every
        // later step dereferences it.
        if (application == null)
            throw new Error();

        // getContext reads this back, and can return null once the reference has been cleared.
        context = new WeakReference<>(application);

        isDebugBuild = isDebugBuild(application);
        // isDebugDevice logs emulator details through d(), which has no off() check, so those
        // lines appear even if DEBUG ends up false.
        isDebugDevice = isDebugDevice(application);

        // DEBUG can only be switched on here, never off, so a value set to true before activate
        // stays true.
        if (isDebugBuild)
            DEBUG = true;

        // DEBUG_ON_TEST_DEVICES took DEBUG's initial false value when the class was initialised,
        // so the device check enables DEBUG only if that field is set true before activate. It
        // must not be null, because unboxing it would throw.
        if (DEBUG_ON_TEST_DEVICES && isDebugDevice)
            DEBUG = true;

        // The guard is needed because d() itself does not test off().
        if (DEBUG)
            d("isDebugBuild=" + isDebugBuild);
        if (DEBUG)
            d("isDebugDevice=" + isDebugDevice);

        // Only the exact resource text "prefix" selects prefix mode; any other value selects
        // suffix mode, where the location follows the padded message. This overrides any value
        // assigned to prefixCallLocation before activate.
        prefixCallLocation = "prefix".equals(application.getString(R.string.debug_call_location));

        if (TAG == null || TAG.length() == 0)
            TAG = getAppName(application);

        // clear returns at once when off() is true, so this banner, including the hashed Android
        // id, is logged only when DEBUG is on.
        clear("<<< Debug activated >>> context=" + application +
                ", Log: DEBUG=" + DEBUG +
                ", isDebugBuild=" + isDebugBuild +
                ", isDebugDevice=" + isDebugDevice +
                ", androidId=" + getMd5AndroidId(application));

    }

    /**
     * Returns the application label, "?????" when the package lookup throws, or "???" when it
     * returns no ApplicationInfo.
     */
    private static String getAppName(Context context) {
        PackageManager packageManager;
        ApplicationInfo applicationInfo;
        try {
            packageManager = context.getPackageManager();
            applicationInfo =
                    packageManager.getApplicationInfo(
                            context.getPackageName(),
                            0);
        } catch (Throwable t) {
            t.printStackTrace();
            return "?????";
        }
        return applicationInfo != null ? (String) packageManager.getApplicationLabel(applicationInfo) : "???";
    }

    ////############## Public Logging Methods ###############\\

    /**
     * ########## verbose ###########
     */
    public static void v() {
        v(null);
    }

    public static void v(String msg) {
        // v, i, w and wtf all follow the same order: the DEBUG switch first, then the thread
        // filter.
        if (off())
            return;
        if (onlyNonUiThread && Thread.currentThread().getId() <= 1)
            return;
        Log.v(getTag(msg), getMessage(msg));
    }

    /**
     * ########## debug ###########
     */
    public static void d() {
        d(null);
    }

    public static void d(String msg) {
        // Unlike v, i, w and wtf, d has no off() check, so it logs even when DEBUG is false; only
        // the thread filter applies.
        if (onlyNonUiThread && Thread.currentThread().getId() <= 1)
            return;
        Log.d(getTag(msg), getMessage(msg));
    }

    /**
     * ########## info ###########
     */
    public static void i() {
        i(null);
    }

    public static void i(String msg) {
        if (off())
            return;
        if (onlyNonUiThread && Thread.currentThread().getId() <= 1)
            return;
        Log.i(getTag(msg), getMessage(msg));
    }

    ////
    public static void w() {
        w(null);
    }

    /**
     * Logs the caller chain, up to 99 parents above the direct caller, with msg appended to the
     * direct caller's line.
     */
    public static void wc(String msg) {
        c(99, msg);
    }

    public static boolean off() {
        return DEBUG == null || !DEBUG;
    }

    public static void w(String msg) {
        if (off())
            return;
        if (onlyNonUiThread && Thread.currentThread().getId() <= 1)
            return;
        Log.w(getTag(msg), getMessage(msg));
    }

    public static void w(String msg, Throwable t) {
        if (off())
            return;
        if (onlyNonUiThread && Thread.currentThread().getId() <= 1)
            return;
        Log.w(getTag(msg), getMessage(msg), t);
    }

    /**
     * ########## error ###########
     */
    public static void e() {
        e((String) null);
    }

    public static void e(String msg) {
        // Like d, e logs whatever DEBUG is; only the thread filter can suppress it.
        if (onlyNonUiThread && Thread.currentThread().getId() <= 1)
            return;
        Log.e(getTag(msg), getMessage(msg));
    }

    /**
     * t must be non-null; its message becomes the log text and t is passed on for the stack trace.
     */
    public static void e(Throwable t) {
        e(t.getMessage(), t);
    }

    /**
     * Returns the first exception added: If a exception had no cause then return that exception, otherwise the cause is used recursively to return the first cause that had no cause.
     */
    public static Throwable getRootCause(Throwable t) {
        // Follows getCause until it reaches null or a throwable that names itself as its cause.
        // For example, A caused by B caused by C returns C, and a throwable with no cause returns
        // itself.
        while (true) {
            Throwable cause = t.getCause();
            if (cause == null || t == cause)
                return t;
            t = cause;
        }
    }

    public static void e(String msg, Throwable t) {
        if (onlyNonUiThread && Thread.currentThread().getId() <= 1)
            return;

        Log.e(getTag(msg), getMessage(msg), t);
    }

    /**
     * ########## wtf ###########
     */
    public static void wtf() {
        wtf((String) null);
    }

    /**
     * What a Terrible Failure: Report a condition that should never happen.
     * The error will always be logged at level ASSERT with the call stack.
     * Depending on system configuration, a report may be added to the DropBoxManager and/or the process may be terminated immediately with an error dialog.
     */
    public static void wtf(String msg) {
        if (off())
            return;
        if (onlyNonUiThread && Thread.currentThread().getId() <= 1)
            return;
        Log.wtf(getTag(msg), getMessage(msg));
    }

    /**
     * Prints a gap in the log output followed by the message, to separate clearly the different starts of the app.
     */
    public static void clear(String msg) {
        // Four "-" lines at debug level separate this banner from earlier output; the message then
        // goes through d with MSG_PREF added.
        if (off())
            return;
        // separator lines
        for (int x = 0; x < 4; x++)
            Log.d(TAG, MSG_PREF + "-");

        d(MSG_PREF + msg);
    }

    public static void printCallers() {
        printCallers(100, false);
    }

    public static void printCallers(boolean full) {
        printCallers(100, full);
    }

    public static void printCallers(int max) {
        printCallers(max, false);
    }

    public static void c(int max, String fixMessage) {
        printCallers(max, false, false, false, fixMessage);
    }

    /**
     * skipCallerMethod0 is true here, so the marked frame is the first one whose method name
     * differs from the direct caller's method.
     */
    public static void oc(int max, String fixMessage) {
        printCallers(max, false, false, true, fixMessage);
    }

    public static void o(String fixMessage) {
        // With max 0 only the marked frame is logged, and no trailing separator is printed.
        printCallers(0, false, false, true, fixMessage);
    }

    public static void printOutsideCallers(int max) {
        // skipCaller0 also hides the whole run of frames from the direct caller's class, so the
        // marked frame is the first frame outside that class.
        printCallers(max, false, true, false, null);
    }

    public static void printCallersFull() {
        printCallers(100, true);
    }

    public static void printCallers(int max, boolean full) {
        printCallers(max, full, false, false, null);
    }

    /**
     * Advances past a run of consecutive frames from class cls and returns the first index of a
     * different class. The run must end before the array does, or indexing throws.
     */
    protected static int getNextClassIndex(StackTraceElement[] elements, String cls, int startIndex) {
        while (elements[startIndex].getClassName().equals(cls))
            startIndex++;
        return startIndex;
    }

    /**
     * Same as getNextClassIndex, but compares method names only, so overloads or recursion with
     * the same name count as one run.
     */
    protected static int getNextMethodIndex(StackTraceElement[] elements, String method, int startIndex) {
        while (elements[startIndex].getMethodName().equals(method))
            startIndex++;
        return startIndex;
    }

    private static StackTraceElement[] getStackTrace() {
        return Thread.currentThread().getStackTrace();
    }

    /**
     * Print callers (classes and methods) for debugging purposes.
     *
     * @param max               max number of callers to print
     * @param full              if true then print all callers (e.g. even android caller), otherwise skip trailing android/dalvik callers
     * @param skipCaller0       skips one more class of callers
     * @param skipCallerMethod0 skips the frames of the direct caller's method
     * @param fixMessage        message appended to the line of the direct caller
     */
    public static void printCallers(int max, boolean full, boolean skipCaller0, boolean skipCallerMethod0, String fixMessage) {
        if (off())
            return;
        if (onlyNonUiThread && Thread.currentThread().getId() <= 1)
            return;

        String threadPref = getThreadPrefix();
        StackTraceElement[] elements = getStackTrace();

        if (max < 0)
            max = Integer.MAX_VALUE;

        int startIndex = 0;
        // Each getNextClassIndex call skips one run of same-class frames. On Android the trace
        // starts with VMStack and Thread capture frames, so these three calls remove those two and
        // then the whole run of D frames. Nested D helpers such as wc calling c therefore don't
        // shift the start.
        startIndex = getNextClassIndex(elements, elements[startIndex].getClassName(), startIndex);

        /** skip the stack trace and debug helper frames **/
        startIndex = getNextClassIndex(elements, elements[startIndex].getClassName(), startIndex);
        startIndex = getNextClassIndex(elements, elements[startIndex].getClassName(), startIndex);

        if (skipCaller0) {
            startIndex = getNextClassIndex(elements, elements[startIndex].getClassName(), startIndex);
        }

        // Skipping the caller's own method moves the start to the frame that called that method.
        if (skipCallerMethod0) {
            // (D.o) give us the method call without D.o from caller outside D
            startIndex = getNextMethodIndex(elements, elements[startIndex].getMethodName(), startIndex);
        }

        /** max number **/
        int endIndex = (int) Math.min(elements.length, (long) startIndex + max + 1);

        /** only ignore if not full output **/
        if (!full) {
            /** eat possible android calls at end **/

            while (startIndex + 1 < endIndex && endIndex > startIndex + 1 &&
                    callerBreakerReg.matcher(elements[endIndex - 1].getClassName()).matches())
                endIndex--;
        }

        /** print **/
        // start at last upper caller (top down)
        for (int i = elements.length - 1; i >= 0; i--) {
            // Frames are visited from the outermost (highest index) to the innermost, so the log
            // reads top-down and ends at the direct caller.
            String ls;
            if (prefixCallLocation) {
                // Depth elements.length-1-i is 0 for the outermost frame and grows toward the
                // caller, which drives the '|' indentation.
                String shortCaller = getMessage("", elements[i], elements.length - 1 - i);
                ls = MSG_PREF + threadPref + shortCaller;
                if (i == startIndex && fixMessage != null)
                    ls += fixMessage;
                // The line is built for every frame, but only frames in [startIndex, endIndex) are
                // logged. The direct caller goes out at warning level so it stands out from the
                // verbose parent lines.
                if (i < startIndex || i > endIndex - 1)
                    continue;
                // style
                if (i == startIndex)
                    Log.w(TAG, ls); // last
                else
                    Log.v(TAG, ls); // parent callers
            } else {
                final String methodName = elements[i].getMethodName();
                String caller = elements[i].getClassName();
                caller = caller.substring(caller.lastIndexOf(".") + 1) + "." + methodName;
                // Pads the short "Class.method" text to at least 60 columns, without truncating,
                // so the following class names line up.
                caller = String.format("%1$-60s", caller); // left ALIGNED, important: "1$"
                ls = MSG_PREF + threadPref + getMessage(caller + " (" + elements[i].getClassName() + (callerBreakerReg.matcher(elements[i].getClassName()).matches() ? "*" : "") + ")",
                        elements[i], elements.length - 1 - i); // R_Example_SubActivity.onCreate (R_Example_SubActivity)

                if (i >= startIndex && i <= endIndex - 1 && i == startIndex)
                    if (fixMessage != null)
                        ls += fixMessage;
                Log.v(TAG, ls); // callers
            }
        }
        // The closing separator appears only when parents were requested; o() passes 0 and gets
        // none.
        if (max > 0)
            Log.v(TAG, "-------------------------");
    }

    /**
     * msg is ignored; every message uses the current TAG.
     */
    private static String getTag(String msg) {
        return TAG;
    }

    /**
     * Keeps the text after the last dot, so "com.a.B$C" gives "B$C". A name with no dot is
     * returned whole, because lastIndexOf gives -1 and substring(0) keeps everything.
     */
    static String getShortClassName(String className) {
        return className.substring(className.lastIndexOf(".") + 1);
    }

    private static String getThreadPrefix() {
        try {
            Thread thread = Thread.currentThread();
            // For a UI thread with id 1 named "main", this builds "UT1" padded to 8 columns, then
            // "main" padded to 25, which is 33 columns in total. The fallback "?" is padded to the
            // same width, so columns stay aligned.
            String s = (isUiThread() ? "U" : "B") + "T" + thread.getId();

            String name = thread.getName();
            return rpad(s, 8) + rpad(name, 25);

        } catch (Throwable t) {
            return rpad("?", 33);
        }
    }

    /**
     * Check if this thread is the UI thread.
     *
     * @return true, if this thread is the UI thread, otherwise false
     */
    public static boolean isUiThread() {
        // A thread without a Looper gets null from myLooper, which never equals the main looper,
        // so it counts as background.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static String getMessage(String msg) {
        String threadPref = getThreadPrefix();

        StackTraceElement[] elements = getStackTrace();

        ArrayList<StackTraceElement> fullCallers = new ArrayList<>();

        // find first caller of this class

        int firstCallIndex;
        // Scans from the outermost frame inward and stops at the first frame whose short class
        // name is exactly "D", which is the outermost D frame. For [2]D.getStackTrace,
        // [3]D.getMessage, [4]D.d, [5]Foo.bar it stops at 4, and the next index, 5, is Foo.bar.
        for (firstCallIndex = elements.length - 1; firstCallIndex >= 0; firstCallIndex--)
            if (getShortClassName(elements[firstCallIndex].getClassName()).equals("D"))
                break;
        // If no D frame is found, the loop ends at -1 and the index becomes 0.
        firstCallIndex = firstCallIndex < elements.length ? firstCallIndex + 1 : 0;

        StackTraceElement firstCaller = firstCallIndex < elements.length ? elements[firstCallIndex] : null;

        // Collects up to maxParentCallers frames above the caller, and only in prefix mode; with
        // the default 0 nothing is collected.
        for (int i = firstCallIndex + 1, n = 0; i < elements.length; i++) {
            StackTraceElement element = elements[i];
            if (n >= maxParentCallers || !prefixCallLocation)
                break;
            fullCallers.add(element);
            n++;
        }
        // Frames are appended outermost first, so with callers Qux.go then Baz.run above Foo.bar
        // and maxParentCallers 2, the prefix is "Qux.go[]>Baz.run[]>".
        for (int i = fullCallers.size() - 1; i >= 0; i--) {
            StackTraceElement caller = fullCallers.get(i);
            final String methodName = caller.getMethodName();
            threadPref += getShortClassName(caller.getClassName()) + "." + methodName + "[]>";
        }
        // The depth counts the frames above the caller, so deeper calls get more '|' characters.
        return MSG_PREF + threadPref + getMessage(msg, firstCaller, elements.length - 1 - firstCallIndex);
    }

    private static String getMessage(String msg, StackTraceElement element, int iCount) {
        String className_outer = getShortClassName(element.getClassName());
        String className_inner = null;
        // The split is at the first '$', so "Outer$Inner$1" gives outer "Outer" and inner
        // "Inner$1". The ".java" file name is always built from the outer name.
        int innerStart = className_outer.indexOf("$");
        if (innerStart > -1) {
            className_inner = className_outer.substring(innerStart + 1);
            className_outer = className_outer.substring(0, innerStart);
        }
        String methodName = element.getMethodName();
        int codeLine = element.getLineNumber();

        if (prefixCallLocation) {

            if (msg != null) {
                // These regex rewrites and the newline marker below apply only in prefix mode.
                msg = msg.replaceAll("=float ", "=float, ");
                msg = msg.replaceAll("file://", "file: //");

                if (msg.endsWith("\n"))
                    msg += "[fix for: ignored ending ENTER]";
            }

            return getIndentation(iCount) + "." + methodName + "(" + className_outer + ".java:" + codeLine + ") "
                    + (className_inner == null ? "" : ("[inline class: $" + className_inner + "] "))
                    + (msg == null ? "" : msg);

        } else {
            // By default the message is padded or cut to 200 columns. If it contains a newline,
            // the width becomes the last newline's index plus 208, so "a\nb" gets 209 and its last
            // line keeps about 207 columns. A null msg is formatted as "null".
            int align = 200;
            if (msg != null) {
                int indexOfLast = msg.lastIndexOf(10); // 10:ENTER
                if (indexOfLast != -1)
                    align = indexOfLast + 208;
            }

            // The result looks like "x=1<padding>| Foo.bar(Foo.java:42)". Text longer than align
            // is cut by rpad.
            return rpad(msg, align) + "| " + className_outer + "." + methodName + "(" + className_outer + ".java:" + codeLine + ")";
        }
    }

    private static String getIndentation(int depth) {
        // Depth 2 gives "||+".
        return indent ? repeat('|', depth) + "+" : "";
    }

    /**
     * A negative count makes the char array allocation throw NegativeArraySizeException.
     */
    public static String repeat(char c, int times) {
        char[] b = new char[times];
        Arrays.fill(b, c);
        return new String(b);
    }

    /**
     * Pads on the right to align columns and also truncates: rpad("abcdef", 4) gives "abcd", and
     * rpad("ab", 4) gives "ab  ".
     */
    private static String rpad(String msg, int align) {
        String padted = String.format("%1$-" + align + "s", msg); // left ALIGNED, important: "1$"
        if (padted.length() > align)
            padted = padted.substring(0, align);
        return padted;
    }

    ////################### trace helper ####################\\
    // keep these as independent as possible

    /**
     * Return the callers starting at the parent method calling this method.
     *
     * @return classname.methodname():line, ...
     */
    public static String getTrace() {
        return getTrace(1, null);
    }

    /**
     * Return the callers starting at the actual method calling this method.
     *
     * @return classname.methodname():line, ...
     */
    public static String getTrace(String unprefix) {
        return getTrace(0, unprefix);
    }

    public static String getTrace(int caller, String unprefix) {
        // The start is a fixed count from the top of the trace: the capture frames, then D's own
        // getStackTrace and getTrace frames. Adding another D wrapper between the caller and this
        // method shifts which frame comes first.
        return getTrace(getStackTrace(),
                3 + caller /** skip the stack trace and helper frames **/,
                unprefix);
    }

    public static String getTrace(StackTraceElement[] elements) {
        return getTrace(elements, 0, null);
    }

    /**
     * Trims all trailing platform frames, possibly leaving nothing, and joins the rest innermost
     * first as "com.x.Foo.bar():12, com.x.Baz.run():7". With unprefix "com.x." that becomes
     * "Foo.bar():12, Baz.run():7". If caller is not below the trimmed length, the result is "".
     */
    public static String getTrace(StackTraceElement[] elements, int caller, String unprefix) {
        int max = elements.length;
        if (callerBreakerReg != null)
            while (max > 0 && callerBreakerReg.matcher(elements[max - 1].getClassName()).matches())
                max--;
        StringBuilder sb = new StringBuilder();
        for (int i = caller; i < max; i++) {
            StackTraceElement stackTraceElement = elements[i];
            String method = unprefix(stackTraceElement.getClassName(), unprefix);
            if (i > caller)
                sb.append(", ");
            sb.append(
                    method
                            + "." + stackTraceElement.getMethodName() + "():" + stackTraceElement.getLineNumber()
            );
        }
        return sb.toString();
    }

    /**
     * @return device and Android version info
     */
    public static String getStandardInfo() {
        return appendStandardInfo(new StringBuilder()).toString();
    }

    /**
     * Append more or less golden standard phone identification string.
     */
    public static StringBuilder appendStandardInfo(StringBuilder sb) {
        // The format is "device=MANUFACTURER/BRAND/MODEL/PRODUCT/DEVICE, v=RELEASE/SDK_INT".
        return sb.append("device=").append(Build.MANUFACTURER).append('/')
                .append(Build.BRAND).append('/')
                .append(Build.MODEL).append('/')
                .append(Build.PRODUCT).append('/')
                .append(Build.DEVICE)
                .append(", v=").append(Build.VERSION.RELEASE).append('/')
                .append(Build.VERSION.SDK_INT);
    }

    /**
     * The prefix test is case-sensitive: manufacturer "acme" with model "X1" gives "Acme X1",
     * while model "acme X1" alone gives "Acme X1".
     */
    public static String _getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return _capitalize(model);
        } else {
            return _capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Changes only the first character; the rest keeps its case, and null or empty input gives "".
     */
    protected static String _capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Appends sPref, then "message@trace", or "[null]" when t is null. Any exception while
     * appending is caught and recorded as "####" plus its message, so callers never see it.
     */
    public static void appendShortError(StringBuilder sb, String sPref, Throwable t) {
        try {
            sb
                    .append(sPref);
            if (t != null)
                sb
                        .append(t.getMessage())
                        .append('@')
                        .append(getTrace(t.getStackTrace()));
            else
                sb.append("[null]");
        } catch (Throwable ex) {
            sb.append("####" + ex.getMessage());
        }

    }

    /**
     * Returns true if given index is in given stacktrace and is the expected method.
     */
    public static boolean traceEntryMatches(StackTraceElement[] el, int i, String cls, String method) {
        // Only the upper bound is checked, so i must be non-negative. The class name matches by
        // suffix, so "Foo" matches "com.x.Foo" and also "com.x.BarFoo"; the method name must match
        // exactly.
        if (i < el.length) {
            StackTraceElement e1 = el[i];
            if (e1 != null) {
                final String className = e1.getClassName();
                final String methodName = el[i].getMethodName();
                return className != null && className.endsWith(cls)
                        && methodName != null && methodName.equals(method);
            }
        }
        return false;
    }

    /**
     * Removes the given prefix from the class name, if present.
     */
    protected static String unprefix(String clsName, String unprefix) {
        // Removes the prefix once, and only if clsName starts with it exactly.
        if (unprefix != null && clsName.startsWith(unprefix))
            clsName = clsName.substring(unprefix.length());
        return clsName;
    }

    /**
     * Exception info as a single line.
     *
     * @param t Throwable
     * @return class name, message, trace and optionally device info
     */
    public static String getExceptionInfo(Throwable t) {
        return getExceptionInfo(t, true);
    }

    public static String getExceptionInfo(Throwable t, boolean withPhone) {
        return getExceptionInfo(t, null, withPhone);
    }

    public static String getExceptionInfo(Throwable t, String additional) {
        return getExceptionInfo(t, additional, true);
    }

    /**
     * Produces "java.lang.IllegalStateException \"msg\" at <trace> [device=... | additional]".
     * additional appears only when withPhone is true. If building fails partway, the partial text
     * is kept and "##" plus a short error is appended.
     */
    public static String getExceptionInfo(Throwable t, String additional, boolean withPhone) {
        if (t == null) {
            return "[null]";
        }

        StringBuilder sb = new StringBuilder();

        try {

            // message
            sb.append(t.getClass().getName());
            sb.append(" \"" + t.getMessage() + "\"");

            // stack trace
            sb.append(" at ");
            sb.append(getTrace(t.getStackTrace()));

            if (withPhone) {
                // phone
                sb.append(" [");
                appendStandardInfo(sb);
                if (additional != null) {
                    sb.append(" | ");
                    sb.append(additional);
                }
                sb.append(']');
            }

        } catch (Throwable e) {
            appendShortError(sb, "##", e);
        }
        return sb.toString();
    }

    /**
     * Logs each message in the cause chain through e(), from the outermost throwable to the root,
     * then prints the stack trace of the last throwable reached, which is the root cause.
     */
    public static void debugError(Throwable e) {
        Throwable parent = e;
        e("e=" + e.getMessage());
        while ((e = e.getCause()) != null) {
            Throwable parent2 = e;
            e("e=" + e.getMessage());
            parent = parent2;
        }
        parent.printStackTrace();
    }

    ////############ Benchmark ############\\
    private static HashMap<String, Long> benchmarkStartMsMap;

    public static void startBenchmark(String name) {
        startBenchmark(name, true);
    }

    public static void startBenchmarkSlow(String name) {
        startBenchmark(name, false);
    }

    public static void startBenchmark(String name, boolean fast) {
    }

    public static float endBenchmark(String name) {
        return endBenchmark(name, 0, null, false);
    }

    public static float endBenchmarkSlow(String name) {
        return endBenchmarkSlow(name, false);
    }

    public static float endBenchmarkSlow(String name, boolean verbose) {
        return endBenchmark(name, 0.1F, null, verbose);
    }

    public static float endBenchmark(String msg1
            , float startTimeAgoOrLigerThanToReportInSeconds
            , String msg2
            , boolean verbose
    ) {
        return 0;
    }

    public static void wo(String fixMessage) {
        c(1, fixMessage);
    }

    public static String getAndroidId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getMd5AndroidId(Context ctx) {
        // Gives the 32-character uppercase hex MD5 of the ANDROID_ID, which is the form that
        // isListedAsDebugDevice compares against.
        return md5(getAndroidId(ctx)).toUpperCase();
    }

    public static String md5(final String string) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash depends on it for non-ASCII
            // input.
            md5.update(string.getBytes());

            byte[] tmp = md5.digest();

            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < tmp.length; i++) {
                // Masking with 0xff maps the signed byte to 0..255 before conversion, so byte -1
                // gives "ff" and byte 10 gives "a", padded to "0a". The 16 MD5 bytes therefore
                // give 32 lowercase hex characters.
                String h = Integer.toHexString(tmp[i] & 0xff);
                while (h.length() < 2)
                    h = "0" + h; // two hex digits per byte
                hex.append(h);
            }
            return hex.toString();

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
            // If MD5 is unavailable, the result is the empty string rather than an exception.
            return "";
        }
    }

    /**
     * Returns true for a Google emulator (if enabled) or a device listed in R.array.debug_devices.
     */
    public static boolean isDebugDevice(Context ctx) {
        // The hash is computed before the emulator check, even when that check decides the result.
        String androidId = getMd5AndroidId(ctx);

        if (EMULATOR_IS_DEBUG_DEVICE) {
            boolean googleEmulator = isGoogleEmulator(true);
            d("GE " + googleEmulator);
            if (googleEmulator)
                return true;
        }

        return isListedAsDebugDevice(ctx, androidId);
    }

    private static boolean isListedAsDebugDevice(Context ctx, String androidId) {
        // Entries must equal the hash exactly, including case, so they have to be the uppercase
        // hex produced by getMd5AndroidId.
        String[] debugDevices = ctx.getResources().getStringArray(R.array.debug_devices);
        for (String deviceId : debugDevices) {
            if (deviceId.equals(androidId))
                return true;
        }
        return false;
    }

    public static boolean isDebugBuild() {
        // Returns the status cached by activate, which is false before activate runs.
        return isDebugBuild;
    }

    public static boolean isDebugBuild(Context ctx) {
        // Returns false for any ctx, so in activate DEBUG can turn on only through a preset value
        // or the debug-device path.
        return false;
    }

    public static boolean isGoogleEmulator(boolean verbose) {
        if (verbose) {
            d("Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
            d("Build.HARDWARE=" + Build.HARDWARE);
            d("Build.BRAND=" + Build.BRAND);
            d("Build.PRODUCT=" + Build.PRODUCT);
            d("Build.MODEL=" + Build.MODEL);
            d("Build.DEVICE=" + Build.DEVICE);
            d("Build.MANUFACTURER=" + Build.MANUFACTURER);
            d("Build.FINGERPRINT=" + Build.FINGERPRINT);
        }

        // The phone emulator profile is tried first, then the PC profile. verbose logs the Build
        // fields through d(), which ignores DEBUG.
        return isGoogleEmulatorOrPc(false)
                || isGoogleEmulatorOrPc(true);
    }

    public static boolean isGoogleEmulatorOrPc(boolean pc) {
        // Expected values are chosen by SDK level. For SDK 30 on a phone they are: brand "google",
        // product "sdk_gphone_x86_arm", model "AOSP on IA Emulator", device "generic_x86_arm",
        // manufacturer "Google", and a fingerprint that starts
        // "google/sdk_gphone_x86_arm/generic_x86_arm:" and ends "/dev-keys".
        String brand = Build.VERSION.SDK_INT >= 26 ? "google" : "Android";
        String product =
                pc ? "sdk_gpc_x86_64" :
                        Build.VERSION.SDK_INT >= 34 ? "sdk_gphone64_x86_64" :
                                Build.VERSION.SDK_INT >= 33 ? "sdk_gphone_x86_64" :
                                        Build.VERSION.SDK_INT >= 28 ? "sdk_gphone_x86_arm" :
                                                Build.VERSION.SDK_INT >= 26 ? "sdk_gphone_x86" :
                                                        "sdk_google_phone_x86";
        String model =
                pc ? "sdk_gpc_x86_64" :
                        Build.VERSION.SDK_INT >= 34 ? "sdk_gphone64_x86_64" :
                                Build.VERSION.SDK_INT >= 33 ? product :
                                        Build.VERSION.SDK_INT >= 28 ? "AOSP on IA Emulator" :
                                                "Android SDK built for x86";
        String device = Build.VERSION.SDK_INT >= 33 ? "emu64xa" :
                Build.VERSION.SDK_INT >= 28 ? "generic_x86_arm" :
                        "generic_x86";

        String manufacturer = Build.VERSION.SDK_INT >= 26 ? "Google" : "unknown";
        String fingerprintPre = brand + "/" + product + "/" + device + ":";
        String fingerprintPost = Build.VERSION.SDK_INT >= 35 ? "/release-keys" : Build.VERSION.SDK_INT >= 26 ? "/dev-keys" : "/test-keys";


        // Every field must match exactly, including hardware "ranchu", so an emulator image with a
        // different profile returns false.
        return Build.HARDWARE.equals("ranchu")
                && Build.BRAND.equals(brand)
                && Build.PRODUCT.equals(product)
                && Build.MODEL.equals(model)
                && Build.DEVICE.equals(device)
                && Build.MANUFACTURER.equals(manufacturer)
                && Build.FINGERPRINT.startsWith(fingerprintPre)
                && Build.FINGERPRINT.endsWith(fingerprintPost)
                ;
    }

    public static Context getContext() {
        // Returns null before activate or once the weak reference has been cleared.
        return context != null ? context.get() : null;
    }

    public static WeakReference<Application> context;

}
