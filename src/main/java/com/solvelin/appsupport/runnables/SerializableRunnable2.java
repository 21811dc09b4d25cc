/*
 * Gives two-argument callbacks a no-op default run and makes them Serializable, so subclasses
 * override only what they need.
 */
package com.solvelin.appsupport.runnables;

import java.io.Serializable;

public abstract class SerializableRunnable2<T1, T2> implements Runnable2<T1, T2>, Serializable
{
    private static final long serialVersionUID = -1514922865962104343L;

    @Override
    public void run(T1 t1, T2 t2) {
    }
}
