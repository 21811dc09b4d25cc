/*
 * Each top-level function here either builds one platform or library object from its arguments or
 * passes its arguments to one method of the given view. The file-level JvmName puts them all on
 * one JVM class, so the overloads named m must differ by parameter types, and the empty
 * no-argument ones need distinct names.
 */
@file:JvmName("FileVisitorImpl\$\$ExternalSyntheticApiModelOutline0")

package kotlin.io.path

import android.app.Notification
import android.content.Context
import android.content.res.loader.ResourcesLoader
import android.media.MediaCodecInfo
import android.os.ProfilingTrigger
import android.view.ViewStructure
import android.view.autofill.AutofillId
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.textfield.TextInputLayout
import java.nio.file.FileSystemException

/**
 * context is passed through unchanged, including null, and str becomes the builder's channel id.
 */
public /* synthetic */ fun m(context: Context?, str: String): Notification.Builder {
    return Notification.Builder(context, str)
}

public /* synthetic */ fun m(): ResourcesLoader {
    return ResourcesLoader()
}

/**
 * The three integers reach the constructor in the same order, with no range check here.
 */
public /* synthetic */ fun m(i: Int, i2: Int, i3: Int): MediaCodecInfo.VideoCapabilities.PerformancePoint {
    return MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3)
}

public /* synthetic */ fun m(i: Int): ProfilingTrigger.Builder {
    return ProfilingTrigger.Builder(i)
}

public /* synthetic */ fun m(textInputLayout: TextInputLayout): AutofillId {
    return textInputLayout.getAutofillId()
}

/**
 * Only the file path is set, so the other path and the reason stay null.
 */
public /* synthetic */ fun m(str: String): FileSystemException {
    return FileSystemException(str)
}

public /* synthetic */ fun m_2() {
}

public /* synthetic */ fun m(appBarLayout: AppBarLayout, z: Boolean) {
    appBarLayout.setKeyboardNavigationCluster(z)
}

public /* synthetic */ fun m(floatingActionButton: FloatingActionButton, charSequence: CharSequence) {
    floatingActionButton.setTooltipText(charSequence)
}

public /* synthetic */ fun m(navigationBarItemView: NavigationBarItemView, z: Boolean) {
    navigationBarItemView.setDefaultFocusHighlightEnabled(z)
}

public /* synthetic */ fun m(textInputLayout: TextInputLayout, i: Int) {
    textInputLayout.setImportantForAutofill(i)
}

/**
 * Fills the structure for the layout itself, while the `m$1` overload below sends the same
 * arguments to the virtual-structure call.
 */
public /* synthetic */ fun m(textInputLayout: TextInputLayout, viewStructure: ViewStructure, i: Int) {
    textInputLayout.onProvideAutofillStructure(viewStructure, i)
}

public /* synthetic */ fun `m$1`() {
}

public /* synthetic */ fun `m$1`(textInputLayout: TextInputLayout, viewStructure: ViewStructure, i: Int) {
    textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i)
}

/**
 * Like m_2 and the empty `m$1`, this has no body, so a call only returns Unit.
 */
public /* synthetic */ fun `m$2`() {
}
