/*
 * Generic one-argument callback with no result.
 */
package com.solvelin.appsupport.runnables;

public interface Runnable1<T1>
{
    void run(T1 t1);
}
