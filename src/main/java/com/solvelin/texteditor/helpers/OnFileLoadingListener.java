/*
 * A single-method callback that passes one int value to an implementer on each call.
 */
package com.solvelin.texteditor.helpers;

public interface OnFileLoadingListener {

    void onFileLoading(int value);

}
