/*
 * Generic two-argument function that returns a result.
 */
package com.solvelin.appsupport.runnables;

public interface Function2<R, T1, T2>
{
    R run(T1 t1, T2 t2);
}
