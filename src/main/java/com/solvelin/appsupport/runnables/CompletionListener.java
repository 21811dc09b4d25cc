/*
 * Passes a completion result to overridable hooks: success calls onSuccess, failure calls
 * onFailure with the cause, and running it as a Runnable counts as success.
 */
package com.solvelin.appsupport.runnables;

public class CompletionListener implements Runnable
{
    @Override
    public void run() {
        onComplete(true, null);
    }

    public final void onComplete(boolean success) {
        onComplete(success, null);
    }

    public void onComplete(boolean success, Throwable t) {
        if (success)
            onSuccess();
        else
            onFailure(t);
    }

    protected void onSuccess() {
    }

    protected void onFailure(Throwable t) {
    }
}
