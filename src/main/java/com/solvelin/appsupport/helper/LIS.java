/*
 * Callback types for finished or done events, plus run overloads that call a listener only when it
 * is non-null, so callers may pass null to mean no callback.
 */
package com.solvelin.appsupport.helper;

import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.debug.SerializableListener;

public class LIS {

    public static abstract class OnFinishedSerializableListener extends SerializableListener {
        public abstract void onFinished(BaseActivity a, boolean success);
    }

    public interface OnFinishedListener {
        void onFinished(boolean success);
    }

    public interface OnFinishedOrErrorListener {
        /**
         * Used where a failure should also carry the Throwable that caused it.
         */
        void onFinished(boolean success, Throwable error);
    }

    public interface OnDoneListener {
        void onDone();
    }

    public static void run(OnDoneListener listener) {
        if(listener != null)
            listener.onDone();
    }

    public static void run(OnFinishedListener listener, boolean success) {
        if(listener != null)
            listener.onFinished(success);
    }

    public static void run(OnFinishedSerializableListener listener, BaseActivity a, boolean success) {
        if(listener != null)
            listener.onFinished(a, success);
    }
}
