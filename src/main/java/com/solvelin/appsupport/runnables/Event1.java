/*
 * Keeps a lazily created list of one-argument listeners and runs each in insertion order with the
 * same argument.
 */
package com.solvelin.appsupport.runnables;

import java.util.ArrayList;

/* This is not thread safe */
public class Event1<T1>
{
    public ArrayList<Runnable1<T1>>  actions = null;

    public void addListener(Runnable1<T1> runnable) {
        ArrayList<Runnable1<T1>> actions = this.actions;
        if (actions == null)
            actions = this.actions = new ArrayList<Runnable1<T1>>();
        actions.add(runnable);
    }

    public void call(T1 t1) {
        ArrayList<Runnable1<T1>> actions = this.actions;
        if (actions != null) {
            for (Runnable1<T1> action : actions)
                action.run(t1);
        }
    }

    /**
     * Listeners run once, then the list is emptied and set to null, so later calls do nothing
     * until addListener creates a new list.
     */
    public void callAndClear(T1 t1) {
        call(t1);
        if (actions != null) {
            actions.clear();
            actions = null;
        }
    }
}
