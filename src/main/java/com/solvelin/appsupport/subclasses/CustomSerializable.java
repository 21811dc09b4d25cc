package com.solvelin.appsupport.subclasses;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A Serializable that writes its version number and then its own objects by hand; the subclass
 * reads them back in the same order and may branch on the version number it wrote.
 */
public abstract class CustomSerializable implements Serializable
{
    private static final long serialVersionUID = 5064818702135617208L;

    protected abstract int getSerialVersion();

    abstract void writeObjectsInSameOrder(ObjectOutputStream oos) throws Exception;

    abstract void readObjectsInSameOrder(ObjectInputStream ois, int serialVersionNumber) throws Exception;

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        oos.writeInt(getSerialVersion());
        try {
            writeObjectsInSameOrder(oos);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        int serialVersionNumber = ois.readInt();
        try {
            readObjectsInSameOrder(ois, serialVersionNumber);
        } catch (IOException | ClassNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
