/*
 * Runs a lazily created list of four-argument listeners in insertion order, passing each the same
 * four values.
 */
package com.solvelin.appsupport.runnables;

import java.util.ArrayList;

/* This is not thread safe */
public class Event4<T1, T2, T3, T4>
{
    public ArrayList<Runnable4<T1, T2, T3, T4>>  actions = null;

    public void addListener(Runnable4<T1, T2, T3, T4> runnable) {
        ArrayList<Runnable4<T1, T2, T3, T4>> actions = this.actions;
        if (actions == null)
            actions = this.actions = new ArrayList<Runnable4<T1, T2, T3, T4>>();
        actions.add(runnable);
    }

    public void call(T1 t1, T2 t2, T3 t3, T4 t4) {
        ArrayList<Runnable4<T1, T2, T3, T4>> actions = this.actions;
        if (actions != null) {
            for (Runnable4<T1, T2, T3, T4> action : actions)
                action.run(t1, t2, t3, t4);
        }
    }

    /**
     * Listeners run once; the list is then emptied and set to null, making later calls no-ops
     * until a listener is added.
     */
    public void callAndClear(T1 t1, T2 t2, T3 t3, T4 t4) {
        call(t1, t2, t3, t4);
        if (actions != null) {
            actions.clear();
            actions = null;
        }
    }
}
