/*
 * Generic three-argument function that returns a result.
 */
package com.solvelin.appsupport.runnables;

public interface Function3<R, T1, T2, T3>
{
    R run(T1 t1, T2 t2, T3 t3);
}
