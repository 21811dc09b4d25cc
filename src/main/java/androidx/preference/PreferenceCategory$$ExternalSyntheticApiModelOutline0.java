/*
 * Static helpers that each either build one Android accessibility framework object from their
 * arguments or set one EditorInfo field. Nothing is held between calls, so they need no order.
 * Overloads all named m are told apart only by parameter types.
 */
package androidx.preference;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

public final class PreferenceCategory$$ExternalSyntheticApiModelOutline0 {
    public static AccessibilityNodeInfo.CollectionItemInfo.Builder m() {
        return new AccessibilityNodeInfo.CollectionItemInfo.Builder();
    }

    /**
     * The first position is passed as the start and the second as the end, following the framework
     * constructor's order.
     */
    public static AccessibilityNodeInfo.Selection m(AccessibilityNodeInfo.SelectionPosition selectionPosition, AccessibilityNodeInfo.SelectionPosition selectionPosition2) {
        return new AccessibilityNodeInfo.Selection(selectionPosition, selectionPosition2);
    }

    public static AccessibilityNodeInfo.SelectionPosition m(View view, int i) {
        return new AccessibilityNodeInfo.SelectionPosition(view, i);
    }

    /**
     * Differs from the two-argument overload only by an extra int, forwarded unchanged.
     */
    public static AccessibilityNodeInfo.SelectionPosition m(View view, int i, int i2) {
        return new AccessibilityNodeInfo.SelectionPosition(view, i, i2);
    }

    public static AccessibilityNodeInfo.SelectionPosition m(AccessibilityNodeInfo accessibilityNodeInfo, int i) {
        return new AccessibilityNodeInfo.SelectionPosition(accessibilityNodeInfo, i);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static void m_2() {
    }

    public static void m$1() {
    }

    /**
     * Stores the caller's array reference itself, so later edits to that array show through
     * editorInfo.
     */
    public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
