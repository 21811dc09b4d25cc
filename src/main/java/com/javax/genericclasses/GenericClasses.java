/*
 * Finds the raw classes that an object's class, directly or through its ancestors, binds to the
 * type parameters of a given generic class or interface. resolveRawArguments starts with an empty
 * binding map. resolve walks the generic supertypes depth-first and records each declared type
 * variable against the argument written for it, until it reaches the requested type. toClass then
 * reduces each argument to a Class, following the recorded bindings through chains of type
 * variables. Each branch gets its own copy of the map, so bindings seen while searching one
 * supertype never reach its siblings.
 */
package com.javax.genericclasses;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.HashMap;
import java.util.Map;

/** Resolves the classes bound to a generic supertype's type parameters. */
public final class GenericClasses
{
    private GenericClasses() {
    }

    /**
     * @return the raw classes bound to genericType's type parameters in the class hierarchy of
     * instance, in declaration order
     * @throws IllegalArgumentException if genericType is not a supertype of instance's class
     */
    public static Class<?>[] resolveRawArguments(Class<?> genericType, Object instance) {
        // Maps each type variable met on the way up to the type written for it in the subclass's
        // extends or implements clause.
        Map<TypeVariable<?>, Type> bindings = new HashMap<>();
        Class<?>[] result = resolve(genericType, instance.getClass(), bindings);
        if (result == null)
            throw new IllegalArgumentException(genericType.getName() + " is not a generic supertype of " + instance.getClass().getName());
        return result;
    }

    /**
     * Returns null when cls is null or no supertype path from cls reaches genericType, which is
     * what turns into the IllegalArgumentException above.
     */
    private static Class<?>[] resolve(Class<?> genericType, Class<?> cls, Map<TypeVariable<?>, Type> bindings) {
        if (cls == null)
            return null;
        // An interface target can be implemented by any ancestor, so both the interfaces and the
        // superclass are searched; a class target can only sit on the superclass chain.
        Type[] supertypes = genericType.isInterface()
                ? concat(cls.getGenericInterfaces(), cls.getGenericSuperclass())
                : new Type[] { cls.getGenericSuperclass() };
        for (Type supertype : supertypes) {
            // getGenericSuperclass gives null for Object and for interfaces, which ends that
            // branch.
            if (supertype == null)
                continue;
            // The copy keeps bindings made for this supertype out of the search of the next one in
            // the loop.
            Map<TypeVariable<?>, Type> next = new HashMap<>(bindings);
            Class<?> raw;
            if (supertype instanceof ParameterizedType) {
                ParameterizedType parameterized = (ParameterizedType) supertype;
                raw = (Class<?>) parameterized.getRawType();
                TypeVariable<?>[] variables = raw.getTypeParameters();
                Type[] arguments = parameterized.getActualTypeArguments();
                // Example: with class A<T> extends B<T> and class C extends A<String>, walking
                // from C first maps A.T to String, then from A maps B.T to A.T; toClass later
                // follows B.T to A.T to String.
                for (int i = 0; i < variables.length; i++)
                    next.put(variables[i], arguments[i]);
                if (raw == genericType) {
                    Class<?>[] classes = new Class<?>[arguments.length];
                    for (int i = 0; i < arguments.length; i++)
                        classes[i] = toClass(arguments[i], next);
                    return classes;
                }
            } else {
                raw = (Class<?>) supertype;
                // A supertype written without type arguments has no bindings, so only the declared
                // bounds are left to report.
                if (raw == genericType) { // a raw supertype: each parameter is the erasure of its bound
                    TypeVariable<?>[] variables = raw.getTypeParameters();
                    Class<?>[] classes = new Class<?>[variables.length];
                    for (int i = 0; i < variables.length; i++)
                        classes[i] = toClass(variables[i].getBounds()[0], next);
                    return classes;
                }
            }
            // Not the target yet, so the search continues from this supertype's raw class with the
            // bindings gathered so far.
            Class<?>[] result = resolve(genericType, raw, next);
            if (result != null)
                return result;
        }
        return null;
    }

    /**
     * Reduces a generic type to the Class a caller can use: a class is itself, a parameterized
     * type its raw class, a variable whatever it is bound to or else its first bound.
     */
    private static Class<?> toClass(Type type, Map<TypeVariable<?>, Type> bindings) {
        if (type instanceof Class)
            return (Class<?>) type;
        if (type instanceof ParameterizedType)
            return (Class<?>) ((ParameterizedType) type).getRawType();
        if (type instanceof TypeVariable) {
            Type bound = bindings.get(type);
            // The bound != type check stops a variable that is mapped to itself from recursing
            // forever; it then falls back to the variable's first declared bound.
            return bound != null && bound != type ? toClass(bound, bindings) : toClass(((TypeVariable<?>) type).getBounds()[0], bindings);
        }
        if (type instanceof GenericArrayType)
            return Array.newInstance(toClass(((GenericArrayType) type).getGenericComponentType(), bindings), 0).getClass();
        if (type instanceof WildcardType)
            return toClass(((WildcardType) type).getUpperBounds()[0], bindings);
        // Any other Type implementation is reported as Object.
        return Object.class;
    }

    /**
     * The superclass goes last, so interfaces are searched before the superclass chain; it may be
     * null, which resolve skips.
     */
    private static Type[] concat(Type[] interfaces, Type superclass) {
        Type[] all = new Type[interfaces.length + 1];
        System.arraycopy(interfaces, 0, all, 0, interfaces.length);
        all[interfaces.length] = superclass;
        return all;
    }
}
