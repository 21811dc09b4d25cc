/*
 * Generic four-argument callback with no result.
 */
package com.solvelin.appsupport.runnables;

public interface Runnable4<T1, T2, T3, T4>
{
    void run(T1 t1, T2 t2, T3 t3, T4 t4);
}
