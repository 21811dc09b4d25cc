package com.solvelin.appsupport.runnables;

import java.util.concurrent.CopyOnWriteArrayList;

/* This is not thread safe */
public class Event
{
    public CopyOnWriteArrayList<Runnable> actions = null;

    public void addListener(Runnable runnable) {
        CopyOnWriteArrayList<Runnable> actions = this.actions;
        if (actions == null)
            actions = this.actions = new CopyOnWriteArrayList<Runnable>();
        actions.add(runnable);
    }

    /**
     * Iterates a snapshot of the list, so listeners added while running are not called in this
     * pass.
     */
    public void call() {
        CopyOnWriteArrayList<Runnable> actions = this.actions;
        if (actions != null) {
            for (Runnable action : actions)
                action.run();
        }
    }

    /* call all, clear all */
    public void callAndClear() {
        CopyOnWriteArrayList<Runnable> actions = this.actions;
        if (actions != null) {
            for (Runnable action : actions) {
                action.run();
                actions.remove(action);
            }
            // Each listener is removed after it runs, so listeners added during the loop are kept
            // for a later call.
        }
    }
}
