/*
 * Walks an object graph by reflection to check that it can be Java-serialized, throwing a
 * RuntimeException that shows the path to the first value whose runtime class is not Serializable.
 * checkSerializable starts the recursion with an empty parent list. _checkSerializable looks at
 * each object: it checks the elements of containers that declare writeObject, or otherwise the
 * declared fields of the class chain. _checkValueSerializable checks each child value's class,
 * prepends a trace line and recurses. The parents list is the current path only; entries are
 * pushed at the front and popped in finally.
 */
package com.solvelin.texteditor.helpers;

import com.solvelin.appsupport.subclasses.SerializableSparseArray;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SerializableHelper
{

	/**
	 * Entry point: returns normally and logs success only if nothing threw; trace is the caller's
	 * label and ends up as the bottom line of any error trace.
	 */
	public static void checkSerializable(Object object, String trace)
	{
		_checkSerializable(object, new ArrayList<Object>(), "", "    " + trace);
		D.i("SERIALIZATION OBJECT CHECK COMPLETED SUCCESSFULLY");
	}

	/**
	 * Test Serializable implementation of all: Iterable, Map, actual fields
	 * Please be advised: not all referenced objects, only actual fields
	 * Recursion check: objects already on the current check path are skipped
	 */
	private static void _checkSerializable(Object object, List<Object> parents, String spaces, String trace)
	{
		if(object == null) {
			return;
		}

		// contains() uses equals(), so an object equal to an ancestor is skipped too; because only
		// the current path is kept, an object shared by two branches is checked once per branch.
		if(parents.contains(object)) {
			D.v("Serialization check recursion: " + object + ", trace=" + trace);
			return;
		}

		// Pushed at index 0 and removed from index 0 in finally, so the list mirrors the recursion
		// stack even when a check throws.
		parents.add(0, object);
		try {
			// getDeclaredMethod only sees the object's own class, so a writeObject inherited from
			// a superclass does not count as custom here.
			boolean isCustomWrite = _hasMethod(object, "writeObject", ObjectOutputStream.class);

			// A StaticRequestCallback passes if it declares readObject or writeObject and throws
			// only when both are missing; its fields are never inspected.
			if(object instanceof StaticRequestCallback) {
				if(!_hasMethod(object, "readObject", ObjectInputStream.class)) {
					if(!isCustomWrite)
						throw new RuntimeException("StaticRequestCallback did not implement writeObject() which will lead to error on de-serialization: " + object + "\n\n" + trace + "\n\n");
				}
			}
			else {
				// With a custom writeObject the fields are not walked; only File, TEApplicationTab
				// and the listed containers are accepted, and any other class throws.
				if(isCustomWrite) {
					if(object instanceof File)
						return;
					// Classes that require custom read and write
					else if(object instanceof TEApplicationTab)
						return;
					else if (object instanceof Iterable<?>) {
						int i = 0;
						for(Object subObject : (Iterable<?>) object) {
							String name = "[" + i + "]";
							_checkValueSerializable(subObject, parents, spaces, trace, name);
							i++;
						}
					}
					else if((object instanceof Map)) {
						// The counter advances for both key and value, so the first entry is
						// labelled [0].key and [1].value and the second [2].key and [3].value.
						int i = 0;
						for(@SuppressWarnings("rawtypes") Map.Entry entry : ((Map<?,?>) object).entrySet()) {
							String name = "[" + (i++) + "].key";
							_checkValueSerializable(entry.getKey(), parents, spaces, trace, name);

							name = "[" + (i++) + "].value";
							_checkValueSerializable(entry.getValue(), parents, spaces, trace, name);
						}
					}
					else if((object instanceof SerializableSparseArray)) {
						// Only values are checked; the keys are positions read through size() and
						// valueAt().
						SerializableSparseArray<?> sa = (SerializableSparseArray) object;
						for(int i = 0; i < sa.size(); i ++) {
							String name = "[" + i + "]";
							_checkValueSerializable(sa.valueAt(i), parents, spaces, trace, name);
						}
					}
					else
						throw new RuntimeException(
								"Object implements custom writeObject() and is not in [Iterable, Map, SerializableSparseArray]: " + object + "\n\n" + trace + "\n\n");
				}
				else {
					try {
						// Fields declared by every serializable superclass are checked, because
						// they are written too. Fields of a non-serializable base are not written.
						for(Class cls = object.getClass(); cls != Object.class &&
								(cls == object.getClass() || Serializable.class.isAssignableFrom(cls)); cls = cls.getSuperclass()) {
							Field[] fields = cls.getDeclaredFields();
							for(Field field : fields) {
								Class type = field.getType();

								// Needed to read private fields; without it field.get throws
								// IllegalAccessException, which is rethrown unchecked below.
								field.setAccessible(true);
								Object fieldValue = field.get(object);
								// TODO check null ref? - the field will be null on de-serialising
								// maybe check recursively if there are not null references, even if not serializable
								if(fieldValue != null) {
									int mod = field.getModifiers();
									boolean isStatic = Modifier.isStatic(mod);
									boolean isTransient = Modifier.isTransient(mod);

									if(type.isPrimitive() || isStatic || isTransient ||
											type.getName().equals("sun.misc.Unsafe")) {
										// - Skip primitives, static, transient
										// - ignore sun.misc.Unsafe field
									}
									else {
										// TODO - log only fields that are not interface and do not implement Serializable
										if(!type.isInterface()) {
											// The declared type is checked only for class types;
											// an interface-typed field can hold any
											// implementation, so only its runtime value is checked
											// below.
											if(!Serializable.class.isAssignableFrom(type)) {
												throw new RuntimeException("Field type is not serializable: " + field + "\n\n"
														+ trace + "\n\n");
											}
										}

										_checkValueSerializable(fieldValue, parents, spaces, trace, field.getName());
									}
								}
							}
						}
					} catch(IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
		} finally {
			parents.remove(0);
		}
	}

	/**
	 * Checks the runtime class of one child value. It prepends a line like "    [F] ArrayList name
	 * = ArrayList" so the error lists the path from the innermost value outward, then recurses
	 * with four more spaces of indent.
	 */
	private static void _checkValueSerializable(Object value, List<Object> parents, String spaces, String trace, String name)
	{
		if(value != null) {
			Class<?> fieldType = value.getClass();
			trace = "    [F] " + _clsName(fieldType) + " " + name + " = " + _clsName(value.getClass()) + "\n" + trace;
			if(!Serializable.class.isAssignableFrom(fieldType)) {
				Class superClass = value.getClass().getSuperclass();
				// The message adds the simple names of the first two superclasses; sup2 is "?"
				// when there is no superclass.
				throw new RuntimeException("Instance field value is not serializable: " + value +
						"\n\n" + trace + "\n\nsup1=" + _clsName(superClass) + ", sup2=" +
						(superClass != null ? _clsName(superClass.getSuperclass()) : "?"));
			}
			_checkSerializable(value, parents, spaces + "    ", trace);
		}
	}

	/**
	 * Anonymous classes have an empty simple name, so they fall back to the binary name plus the
	 * interface flag; null prints as "null".
	 */
	private static String _clsName(Class<?> cls) {
		if(cls == null)
			return "null";
		String s = cls.getSimpleName();
		if(!Str.isEmpty(s))
			return s;
		return cls.getName() + " [isInterface=" + cls.isInterface() + "]";
	}

	/**
	 * Matches only a method declared directly on the runtime class with exactly these parameter
	 * types.
	 */
	private static boolean _hasMethod(Object object, String methodName, Class<?>... parameterTypes)
	{
		try {
			object.getClass().getDeclaredMethod(methodName, parameterTypes);
			return true;
		} catch(NoSuchMethodException e) {
			return false;
		}
	}

}
