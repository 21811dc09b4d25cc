/*
 * Warns, in debug builds only, when a serializable listener subclass holds a hidden synthetic
 * field whose type is not Serializable, such as the outer-instance reference of an inner class.
 * The constructor inspects the runtime subclass's own declared fields and reflects on whether that
 * subclass declares readObject and writeObject to decide which fields to report. Each warning is
 * logged, shown as a message, and followed by class and field details. During serialization, the
 * private writeObject records the class name of the instance being written in a static field
 * shared by all instances.
 */
package com.zalvotec.debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

abstract public class SerializableListener implements Serializable {
	private static final long serialVersionUID = 5593437416651912491L;
	/**
	 * Holds the runtime class name of the most recent instance passed through writeObject; it
	 * stays null until one is serialized.
	 */
	public static String lastWrittenSerializableListener;
    
    public SerializableListener() {
        if (D.DEBUG) {
            // Warn about synthetic fields (e.g. the outer instance of an inner class)
            // that would make serialization fail with NotSerializableException.
            Class c = getClass();
            String cn = c.getName();
            // Both checks look at the runtime subclass, because hasMethod uses getDeclaredMethod,
            // which ignores methods inherited from SerializableListener.
            boolean isRead = hasReadObjectMethod(this);
            boolean isWrite = hasWriteObjectMethod(this);
            
            // Only fields declared directly in the subclass are scanned, not those of its
            // superclasses.
            for (final Field f : c.getDeclaredFields()) {
                final String fn = f.getName();
                String t = f.getType().getName();
                boolean inst = isSerializable(f.getType());
                String msg = null;
                if (f.isSynthetic() && !inst) {
                    msg = cn + " has a variable named " + fn + " that points to an instance of " + t + " and when serialized will throw: NotSerializableException: " + t + " (or sub-class)";
                    // For the outer-instance field, the warning is dropped only when the subclass
                    // declares both readObject and writeObject, which are taken as handling that
                    // field.
                    if (fn.equals("this$0")) {
                    	if (!isRead || !isWrite) {
                            msg = cn + " has a variable named " + fn + " that points to an instance of " + t + " (because writeObject was not overwritten) and when serialized will throw: NotSerializableException: " + t + " (or sub-class)";
                    	} else {
                    		msg = null;
                    	}
                    }
                }
                if (msg != null) {
                	D.wc(msg);
                	Helper.showMessage(D.getContext(), msg);
                    int mod = c.getModifiers();
                    
                    D.w("isSerializableVar=" + inst);
                    D.w("c=" + c + ",\nc.isStatic=" + Modifier.isStatic(mod) + ", c.isMemberClass()=" + c.isMemberClass() + ", c.isAnonymousClass()=" + c.isAnonymousClass() + ", c.isLocalClass()=" + c.isLocalClass() + ", c.isSynthetic()=" + c.isSynthetic() + ", c.getName()=" + c.getName() + ", c.getSuperclass()=" + c.getSuperclass() + ",");
                    D.w("f=" + f + ",\nf.isSynthetic()=" + f.isSynthetic() + ", f.isAccessible()=" + f.isAccessible() + ", f.getName()=" + f.getName() + ", f.getType()=" + f.getType() + ", f.getType().getName()=" + f.getType().getName() + ", f.getDeclaringClass()=" + f.getDeclaringClass());
                }
            }
        }
    }

    private boolean isSerializable(Class<?> f) {
        return (Serializable.class.isAssignableFrom(f));
    }

    private boolean hasReadObjectMethod(SerializableListener serializableListener) {
        return hasMethod(this, "readObject", ObjectInputStream.class);
    }

    private boolean hasWriteObjectMethod(SerializableListener serializableListener) {
    	return hasMethod(this, "writeObject", ObjectOutputStream.class);
    }

	private static boolean hasMethod(Object obj, String name,
			Class<?>... paramTypes) {
		Class<?> cls = obj.getClass();
		try {
		    // The parameter types must match exactly, so a method with other parameters counts as
		    // absent.
		    cls.getDeclaredMethod(name, paramTypes);
		    return true;
		} catch (NoSuchMethodException e) {
		    return false;
		}
	}

    private void readObject(ObjectInputStream objectInputStream)
    	throws IOException, ClassNotFoundException {
	}

    private void writeObject(ObjectOutputStream objectOutputStream)
	    	throws IOException {
    	// Serialization calls this for the SerializableListener level of the object; it writes no
    	// data and only records the class name.
    	lastWrittenSerializableListener = getClass().getName();
	}

}
