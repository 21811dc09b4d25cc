/*
 * Writes a SparseArray to a Java object stream as a count followed by its key/value pairs. On
 * reading, the pairs are put back into the empty array that SparseArray's own constructor creates.
 */
package com.solvelin.appsupport.subclasses;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** A SparseArray that serializes its (key, value) pairs; the values must be Serializable. */
public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable
{
    private static final long serialVersionUID = -3271526302930745523L;

    public SerializableSparseArray() {
        super();
    }

    /**
     * SparseArray is not Serializable, so its internal arrays are not written. This method writes
     * the count and pairs, for example size 2 followed by 3,"a",7,"b".
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        int size = size();
        oos.writeInt(size);
        for (int i = 0; i < size; i++) {
            // keyAt walks the indexes in ascending key order, so the pairs are written sorted by
            // key.
            oos.writeInt(keyAt(i));
            oos.writeObject(valueAt(i));
        }
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // SparseArray is not Serializable, so Java runs its no-arg constructor during
        // deserialization and the array is empty here before the pairs are put back.
        int size = ois.readInt();
        for (int i = 0; i < size; i++) {
            int key = ois.readInt();
            put(key, (E) ois.readObject());
        }
    }
}
