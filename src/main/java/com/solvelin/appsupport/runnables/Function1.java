/*
 * Generic one-argument function that returns a result.
 */
package com.solvelin.appsupport.runnables;

public interface Function1<R, T1>
{
    R run(T1 t1);
}
