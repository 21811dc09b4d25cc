/*
 * A static analytics facade that must be set up by contextStart before anything else. contextStart
 * stores the context and provider names, works out the on flag from the caller's switch and the
 * debug build and device flags, and builds the provider list. Each reporting method checks
 * canNotTrack and that the provider list exists, then passes the call to every AAnalytics
 * provider, with event names prefixed by VERSION. Screen prefix and suffix state is kept here, and
 * each change calls sendScreen. Static helpers turn numbers, device details and locale into short
 * strings for event values.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zalvotec.debug.D;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class A {

    public static final boolean DEBUG = false;

    public static final String DEFAULT_EVENT_PARAM_NAME = "param0";

    public static final String VERSION = "v2_";

    public static Boolean ENABLE_ON_TEST_DEVICES = false;

    /**
     * When false, a debug build keeps analytics off regardless of the caller's switch.
     */
    private static boolean ENABLE_ON_DEBUG_BUILD;

    static final boolean SEND_SCREEN_EVENTS = DEBUG;

    /**
     * Null until initAnalytics builds it, and reset to null when no provider initializes, so every
     * fan-out checks it.
     */
    private static ArrayList<AAnalytics> analytics;
    public static ArrayList<String> providers;
    /**
     * Null means contextStart has not run yet; canNotTrack treats that as disabled and logs an
     * error.
     */
    private static Boolean on = null;

    private static String lastScreenName = null;
    private static String viewPrefix = "";
    /**
     * Suffix strings keyed by name, for example "state", and wrapped for access from several
     * threads.
     */
    private static SortedMap<String,String> viewSuffixes = Collections.synchronizedSortedMap(new TreeMap<>());

    private static Context context;

    public static Boolean isOn() { return on; }

    /**
     * Initialize analytics.
     */
    public static void contextStart(Context ctx, ArrayList<String> pProviders, boolean analyticsIsOn) {
        context = ctx;
        providers = pProviders;
        viewPrefix = (D.isDebugBuild ? "[TESTER] " : "");
        // Example: analyticsIsOn true on a debug build with ENABLE_ON_DEBUG_BUILD false gives on
        // == false, and providers are never initialized.
        on = analyticsIsOn && (!D.isDebugBuild || ENABLE_ON_DEBUG_BUILD) && (!D.isDebugDevice || ENABLE_ON_TEST_DEVICES);
        if (!canNotTrack())
            initAnalytics(ctx);
        D.d(on ? "<<< Analytics is enabled >>>" : "<<< Analytics is disabled >>>");
        // The "state" key starts absent, so storing "" here counts as a change and triggers
        // sendScreen.
        updateScreenSuffix("state", "");
    }

    public static void activityStart(Activity activity) {
        if (!canNotTrack() && analytics != null)
            for (AAnalytics provider : analytics)
                provider.reportActivityStart(activity);
    }

    public static void activityStop(Activity activity) {
        if (!canNotTrack()) {
            updateScreenSuffix("state", " (stopped)");
            if (analytics != null)
                for (AAnalytics provider : analytics)
                    provider.reportActivityStop(activity);
        }
    }

    public static void activityResume() {
        updateScreenSuffix("state", "");
    }

    public static void activityPause() {
        updateScreenSuffix("state", " (paused)");
    }

    public static void updateScreenPrefix(String viewPrefix) {
        A.viewPrefix = viewPrefix;
        sendScreen(lastScreenName);
    }

    /**
     * Comparison is null-safe; a null suffix removes the key, and an unchanged suffix, such as a
     * repeated pause, sends nothing.
     */
    public static void updateScreenSuffix(String suffixKey, String suffix) {
        if (!equals(suffix, viewSuffixes.get(suffixKey))) {
            if (suffix != null)
                viewSuffixes.put(suffixKey, suffix);
            else
                viewSuffixes.remove(suffixKey);
            sendScreen(lastScreenName);
        }
    }

    public static void sendScreen(String screenName) {
    }

    /**
     * Logs the map size, the callers two frames up, and each key=value pair, as debug output.
     */
    protected static void debugMap(Map<String, String> map) {
        D.i("---map.size()="+ map.size());
        D.printCallers(2);
        for (String key: map.keySet())
            D.i(key +"="+ map.get(key));
        D.i("---");
    }

    @Deprecated
    public static SharedPreferences getSettings(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    /**
     * Send event with standard param0 name
     *
     * @param event event
     * @param param param0 value
     */
    public static void sendEvent(String event, String param) {
        send(event, DEFAULT_EVENT_PARAM_NAME, param);
    }

    /** category/action/label form: the category and action name the event; the value is not sent */
    public static void sendEvent(String category, String action, String label, long value) {
        sendEvent(category + " " + action, label);
    }

    /**
     * Send event with standard param0 name once.
     * When the same event is sent again, this will do nothing.
     *
     * @param event event
     * @param param param0 value
     */
    public static void sendEventOnce(String event, String param) {
        // Probability 0 is the once-only mode of send.
        sendEventSometimes(event, param, 0);
    }

    /**
     * Send event with standard param0 name with the given probability.
     *
     * @param event event
     * @param param param0 value
     * @param probability chance (p=1 - sent always, p=0 - sent only once ever)
     */
    public static void sendEventSometimes(String event, String param, float probability) {
        send(event, DEFAULT_EVENT_PARAM_NAME, param, probability);
    }

    /**
     * Example: probability 0.25 passes a random draw three times in four, and its value is sent as
     * "25p_" plus the original value.
     */
    public static void send(final String event, final String paramName, String paramValue, float probability) {
        if (analytics != null) {
            if (probability == 0) {
                final SharedPreferences preferences = getSettings(context);
                // The marker is per event and parameter name, so the same event with another
                // parameter name is sent once more.
                String key = "analytics_sent_" + event + "_" + paramName;
                if (preferences.contains(key))
                    return;
                // setting key must be synchronous
                preferences.edit().putBoolean(key, true).commit();
            }
            // Probability 0, already limited by the marker, and values at or above 1 skip the
            // random draw.
            if (probability != 0 && !(probability >= 1) && !(Math.random() <= probability))
                return; // do not send
            if (probability < 1) {
                // Rounds to two decimal places of a percent: 0.005 gives 0.5, written as "0.5p";
                // 0.25 gives 25.0, written as "25p"; 0 gives "0p".
                double percentage = Math.round(probability * 10_000.0) / 100.0;
                String suffix = percentage >= 1 ? String.valueOf(Math.round(percentage)) : percentage == 0 ? "0" : String.valueOf(Math.round(percentage*100) / 100.0);
                paramValue = suffix +"p"+ "_" + paramValue;
            }
            send(event, paramName, paramValue);
        }
    }

    public static void send(final String event, final String paramName, String paramValue) {
        // Example: sendBehaviorEvent("ok") reaches providers as event "v2_beh" with param0 "ok".
        final String fullEvent = VERSION + event;
        if (!canNotTrack() && analytics != null)
            for (AAnalytics provider: analytics)
                provider.send(fullEvent, paramName, paramValue);
    }

    public static void sendBehaviorEvent(String status) {
        sendEvent("beh", status);
    }

    public static void sendPremiumEvent(String description) {
        sendEvent("premium", description);
    }

    public static void sendPaymentEvent(String description) {
        sendEvent("payment", description);
    }

    public static void sendErrorEvent(String description) {
        sendEvent("err", description);
    }

    public static void sendAdEvent(String description, String units) {
        sendEvent("ads_"+ description, units);
    }

    public static void sendAdEventOnce(String description, String units) {
        sendEventOnce("ads_"+ description, units);
    }

    public static void sendAdEvent(String description) {
        sendEvent("ads", description);
    }

    public static void sendNonFatalException(Throwable exception) {
        sendException(exception, false);
    }

    @Deprecated
    public static void sendException(Throwable exception, boolean fatal) {
        if (!canNotTrack()) {
            if (analytics != null)
                for (AAnalytics provider: analytics)
                    provider.sendException(exception, fatal);
            // Debug builds flush pending hits right after reporting.
            if (D.isDebugBuild)
                dispatch();
        }
    }

    /**
     * Builds the list only once. An unknown provider name throws an Error outside the try block,
     * which stops setup. A provider whose init returns false or throws is skipped.
     */
    protected static void initAnalytics(Context context) {
        if (analytics == null) {
            analytics = new ArrayList<>();
            for (String providerName: providers) {
                AAnalytics provider;
                if (providerName.equals("FIREBASE_ANALYTICS"))
                    provider = new AFirebaseAnalytics();
                else
                    throw new Error("Invalid provider="+ providerName);
                // initialize
                try {
                    if (!provider.init(context)) {
                        D.e("Analytics from provider="+ providerName +" disabled (Play Services not installed on device?)");
                        continue;
                    }
                    provider.enableAdvertisingIdCollection(true);
                    analytics.add(provider);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // With no working provider, on is switched off, so later calls are refused by
            // canNotTrack.
            if (analytics.isEmpty()) {
                D.e("No Analytics provider. Disabled.");
                on = false;
                analytics = null;
            }
        }
    }

    public static void dispatch() {
        if (!canNotTrack() && analytics != null)
            for (AAnalytics provider : analytics)
                provider.dispatchLocalHits();
    }

    /**
     * @return true if analytics won't output anything
     */
    public static boolean canNotTrack() {
        if (on == null) {
            D.e("Analytics ERROR: activate() was not called!");
            D.printCallers();
            return true;
        }
        return !on;
    }

    /**
     * Linear range grouping data.
     *
     * @param data amount or price
     * @return eg. [100..200)
     */
    public static String getHumanReadableRange(long data) {
        // Values at or below 0 give "[0..1)". Example 350: n grows to 100, the leading digit 3
        // picks a step of 5, range is 50, and the result is "[350..400)". Example 7: the leading
        // digit 0 picks a step of 1, giving "[7..8)".
        long lower = 0;
        long upper = 1;
        if (data > 0) {
            // find the power of 10 (at least 10) whose next power is greater than data
            long n = 10;
            while (n*10 <= data)
                n *= 10;

            // pick a step of 1, 2, 5 or 10 from the leading digit
            long tmp = data / n;
            int ten = 10;
            if (tmp < 1)
                ten = 1;
            else if (tmp < 2)
                ten = 2;
            else if (tmp < 5)
                ten = 5;

            // make range based on data (0..n) * roundingNumber
            long range = n*ten/10;
            lower = (int) (data / range) * range;
            upper = lower + range;
        }
        return "["+ lower +".."+ upper +")";
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null value.
     */
    private static boolean equals(Object a, Object b){
        return (a == b) || (a != null && a.equals(b));
    }

    @SuppressWarnings("unused")
    public static void setUserPropertyFlooredExponentially(final String name, double value) {
        // Example: 5.0 is stored as the property value 4.
        int base2exp = getBase2ExponentialFloor(value);
        setUserProperty(name, base2exp);
    }

    @SuppressWarnings("unused")
    public static void setUserProperty(final String name, Object value) {
        if (!canNotTrack() && analytics != null)
            for (AAnalytics provider: analytics)
                provider.setUserProperty(name, String.valueOf(value));
    }

    /**
     * @param text text to log
     */
    public static void log(String text) {
        if (!canNotTrack() && analytics != null)
            for (AAnalytics provider: analytics)
                provider.log(text);
    }

    /**
     * Throws if length is greater than the length of o's string form.
     */
    public static String getPrefix(Object o, int length) { return o.toString().substring(0, length); }

    /**
     * Rounds down to a power of 2, eg. 1 => 1, 3 => 2, 4 => 4
     */
    public static int getBase2ExponentialFloor(double value) {
        // Values below 1 give a fractional power that the cast truncates to 0, for example 0.5
        // gives 0, and 0 gives 0 because the logarithm is negative infinity.
        return (int) getExponentialFloor(value, 2);
    }

    /**
     * Largest integer power of base not above value
     */
    static double getExponentialFloor(double value, double base) {
        return Math.pow(base, Math.floor(getExponent(value, base)));
    }

    static double getExponent(double value, double base) {
        // Change of base through natural logarithms; negative values give NaN.
        return Math.log(value) / Math.log(base);
    }

    public static String getLocalDate() {
        Locale en = Locale.ENGLISH;
        Date date = GregorianCalendar.getInstance().getTime();
        // The English locale keeps the digits ASCII whatever the device's language.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", en).format(date);
    }

    public static String getDevice() { return getDevice(","); }
    public static String getDevice(String separator) {
        String model = sp(Build.MODEL);
        String product = sp(Build.PRODUCT);
        String device = sp(Build.DEVICE);
        String manufacturer = sp(Build.MANUFACTURER);
        String brand = sp(Build.BRAND);
        // Example with product "Alpha": device "Alpha" adds nothing, device "Alphax" gives
        // "Alpha/~x", and device "Beta" gives "Alpha/Beta".
        String productDevice = product + (device.equals(product) || product.startsWith(device) ? "" : "/"+ (!device.startsWith(product) ? device : "~" + device.substring(product.length())));
        String manufacturerBrand = manufacturer + (brand.equals(manufacturer) ? "" : "/"+ brand);
        D.d("MODEL="+ model +", PRODUCT="+ product +", DEVICE="+ device +", MANUFACTURER="+ manufacturer +", BRAND="+ brand);
        // The model is written once; productDevice follows only when it differs from the model,
        // and manufacturer/brand always comes last.
        return model + (productDevice.equals(model) ? "" : separator + productDevice) + separator + manufacturerBrand;
    }

    public static String getRegion() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage() + locale.getCountry();
    }

    public static String getCountry() { return Locale.getDefault().getCountry(); }

    public static String getLanguage() { return Locale.getDefault().getLanguage(); }

    /**
     * Example: SDK level 34 gives "A34".
     */
    public static String getOs() { return "A"+ Build.VERSION.SDK_INT; }

    public static String YN(boolean b) { return b ? "Y" : "N"; }

    public static String yn(boolean b) { return b ? "y" : "n"; }

    /**
     * Example: "SOME_NAME" becomes "Some name"; null becomes "".
     */
    public static String sp(String text) { return capitalize(text).replace("_", " "); }

    public static String capitalize(String text) {
        if (text != null && text.length() != 0) {
            // The whole text is lowercased first, so only the first character ends up upper case.
            text = text.toLowerCase(Locale.ENGLISH).trim();
            char c = text.charAt(0);
            return (Character.isUpperCase(c)) ? text : Character.toUpperCase(c) + text.substring(1);
        } else return "";
    }
}
