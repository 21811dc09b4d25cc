package com.solvelin.appsupport.helper;

import java.lang.reflect.Field;

/** Reflection helper */
public class RH {

	/** the value of the (possibly private) field declared by declaringClass, read from target */
	public static Object getField(Class<?> declaringClass, Object target, String fieldName) throws NoSuchFieldException, IllegalAccessException {
		Field field = declaringClass.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(target);
	}
}
