/*
 * Wraps one value for serialization through CustomSerializable's write and read hooks. The value's
 * runtime class is written first, then the value: classes passing the Parcelable check go through
 * SerializableHelper, others through plain object serialization. Reading repeats these steps in
 * the same order, so the class read back picks the matching path.
 */
package com.solvelin.appsupport.subclasses;

import android.os.Parcelable;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.SerializableHelper;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializable<T> extends CustomSerializable implements Serializable {
    /**
     * Transient because the two hooks below write and read both fields by hand.
     */
    private transient Class<?> cls;
    private transient T object;

    public ObjectSerializable(T object) {
        this.object = object;
        // A null object leaves cls null, and that null class is what gets written.
        this.cls = object != null ? object.getClass() : null;
    }

    public T get() {
        return object;
    }

    @Override
    public String toString() {
        return "OS: " + object;
    }

    @Override
    protected int getSerialVersion() {
        return 0;
    }

    @Override
    void writeObjectsInSameOrder(ObjectOutputStream oos) throws Exception {
        oos.writeObject(cls);
        if (AH.isSubClassOfSuperClass(cls, Parcelable.class))
            SerializableHelper.writeParcelable(oos, (Parcelable)object);
        else
            oos.writeObject(object);
    }

    @Override
    void readObjectsInSameOrder(ObjectInputStream ois, int serialVersionNumber) throws Exception {
        // The class must be read before the value because it decides which reader to use.
        cls = (Class<?>)ois.readObject();
        if (AH.isSubClassOfSuperClass(cls, Parcelable.class)) {
           //noinspection unchecked
           this.object = (T)SerializableHelper.readParcelable(ois);
        }
        else
            this.object = (T) ois.readObject();
    }

    private static final long serialVersionUID = -1607058019469721003L;
}
