/*
 * Builds readable debug text for views, layout params, SAX attributes, strings, arrays and stacks.
 * Intent and Uri details are written instead to the D.w log, one line per field. The Intent and
 * Uri versions always log the first line and stop there when given null. The array helpers return
 * null for null input. Otherwise they put the element count in front of Arrays.toString, so {1, 2}
 * becomes "2[1, 2]".
 */
package com.solvelin.appsupport.helper;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvotec.debug.D;

import java.util.Arrays;
import java.util.Stack;

import org.xml.sax.Attributes;

public class AD {

    /**
     * Combines the laid-out size, measured size and state, and minimum size. For a TextView it
     * adds min and max size. The layout params text becomes "lp=null" when the view has none.
     */
    public static String debugSize(View view)
    {
        String ret = "WH=" + view.getWidth() + "-" + view.getHeight();
        ret += ", MWH=" + view.getMeasuredWidth() + "-" + view.getMeasuredHeight();
        ret += ", MS=" + view.getMeasuredState();
        ret += ", MWHS=" + view.getMeasuredWidthAndState() + "-" + view.getMeasuredHeightAndState();

        ret += ", MinimumWH=" + view.getMinimumWidth() + "-" + view.getMinimumHeight();

        if(view instanceof TextView)
        {
            TextView v = (TextView)view;

            ret += ", MinWH=" + v.getMinWidth() + "-" + v.getMinHeight();
            ret += ", MaxWH=" + v.getMaxWidth() + "-" + v.getMaxHeight();
        }

        ret += ", lp=" + debugLayoutParams(view.getLayoutParams());

        return ret;
    }

    public static String debugLayoutParams(ViewGroup.LayoutParams lp)
    {
        // Returns null for null. Width and height may print as the negative MATCH_PARENT (-1) or
        // WRAP_CONTENT (-2) constants rather than pixels.
        if(lp == null)
            return null;

        String ret = "WH=" + lp.width + "x" + lp.height;

        if(lp instanceof ViewGroup.MarginLayoutParams)
        {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp;
            // The four margins print as left x top | right x bottom, followed by the relative
            // start and end margins.
            ret += ", ltrbMargin=" + mlp.leftMargin + "x" + mlp.topMargin + "|" + mlp.rightMargin + "x" + mlp.bottomMargin;
            ret += ", seMargin=" + mlp.getMarginStart() + "x" + mlp.getMarginEnd();
        }

        return ret;
    }

    // region Functions - deb (Attributes)

    public static String deb(Attributes attributes)
    {
        // The output starts with the attribute count and lists each attribute's qualified name,
        // type, value and namespace URI. Each entry is followed by ", ", including the last one,
        // before the closing "]".
        int s = attributes.getLength();

        String ret = s + "[";
        for(int i = 0; i < s; i++)
        {
            ret += "{nm=" + attributes.getQName(i) + ", ty=" + attributes.getType(i) + ", v=" + attributes.getValue(i) + ", uri=" + attributes.getURI(i) + "}, ";
        }
        ret += "]";
        return ret;
    }

    // endregion

    // region Functions - deb (Intent)

    public static void deb(String message, Intent intent)
    {
        // The message line is logged before the null check, so a null intent still leaves one log
        // line.
        D.w(message + "=" + intent);
        if(intent == null)
            return;

        D.w(".getAction()=" + intent.getAction());
        D.w(".getDataString()=" + intent.getDataString());
        D.w(".getData()=" + intent.getData());
        // Intent.getIdentifier exists only from API 29 (Q), so it is skipped on older devices.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            D.w(".getIdentifier()=" + intent.getIdentifier());
        D.w(".getPackage()=" + intent.getPackage());
        D.w(".getScheme()=" + intent.getScheme());
        D.w(".getType()=" + intent.getType());
        D.w(".describeContents()=" + intent.describeContents());
        D.w(".filterHashCode()=" + intent.filterHashCode());
        D.w(".getClipData()=" + intent.getClipData());
        D.w(".getComponent()=" + intent.getComponent());
        D.w(".getFlags()=" + intent.getFlags());
        D.w(".getSelector()=" + intent.getSelector());
        D.w(".getCategories()=" + intent.getCategories());
        D.w(".getExtras()=" + intent.getExtras());
    }

    // endregion

    // region Functions - deb (Uri)

    public static void deb(String message,Uri uri)
    {
        // As with the intent version, the first line is logged even for a null Uri.
        D.w(message + "=" + uri);
        if(uri == null)
            return;

        D.w("getScheme=" + uri.getScheme());
        D.w("getPort=" + uri.getPort());
        D.w("getAuthority=" + uri.getAuthority());
        D.w("getHost=" + uri.getHost());
        D.w("getPath=" + uri.getPath());
        D.w("getFragment=" + uri.getFragment());
        D.w("getQuery=" + uri.getQuery());
        D.w("getLastPathSegment=" + uri.getLastPathSegment());
        D.w("getSchemeSpecificPart=" + uri.getSchemeSpecificPart());
        D.w("getUserInfo=" + uri.getUserInfo());
    }

    // endregion

    // region Functions - deb (String)
    public static String getTextDebug(String t) { return getTextDebug(t, 1000); }
    /**
     * The bracketed length counts the original string. Newlines are escaped as \n and the closing
     * quote is added before AH.shrink applies maxLength; the one-argument overload uses a limit of
     * 1000. The string must not be null.
     */
    public static String getTextDebug(String t, int maxLength)
    {
        return "[" + t.length() + "]\"" + AH.shrink(t.replace("\n", "\\n") + "\"", maxLength);
    }
    // endregion

    // region Functions - deb (Array)
    public static String getByteArrayDebug(byte[] b)
    {
        if(b == null)
            return null;

        return b.length + Arrays.toString(b);
    }

    public static String getCharArrayDebug(char[] b)
    {
        if(b == null)
            return null;

        return b.length + Arrays.toString(b);
    }

    public static String getIntArrayDebug(int[] b)
    {
        if(b == null)
            return null;

        return b.length + Arrays.toString(b);
    }

    public static String getFloatArrayDebug(float[] b)
    {
        if(b == null)
            return null;

        return b.length + Arrays.toString(b);
    }

    public static String getObjectArrayDebug(Object[] o)
    {
        if(o == null)
            return null;

        return o.length + Arrays.toString(o);
    }

    /**
     * Elements are listed by index from the bottom of the stack up, each as "index:item; ".
     */
    public static String deb(Stack<?> stack)
    {
        String t = stack.size() + "[";
        for(int i = 0; i < stack.size(); i++) {
            t += i + ":" + stack.get(i) + "; ";
        }
        t += "]";
        return t;
    }

    // endregion
}
