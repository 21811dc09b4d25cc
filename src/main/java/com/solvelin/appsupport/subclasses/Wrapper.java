/*
 * Holds one mutable, publicly settable reference; toString prints its value, or null when empty.
 */
package com.solvelin.appsupport.subclasses;

public class Wrapper<T>
{
    public T object;

    public Wrapper() {
    }

    public Wrapper(T object) {
        set(object);
    }

    @Override
    public String toString() {
        return String.valueOf(object);
    }

    public T get() {
        return object;
    }

    public void set(T object) {
        this.object = object;
    }
}
