/*
 * Generic two-argument callback with no result.
 */
package com.solvelin.appsupport.runnables;

public interface Runnable2<T1, T2>
{
    void run(T1 t1, T2 t2);
}
