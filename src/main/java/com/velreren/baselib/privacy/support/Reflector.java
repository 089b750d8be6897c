/*
 * Reflection wrapper that holds either a Class or an object and reads field values from it,
 * turning reflective failures into the unchecked ReflectException. A caller picks the target with
 * one of the of overloads. getField then resolves the name against the target's class, first as a
 * public member and then through declared fields up the superclass chain. It reads the field from
 * the target and returns it cast to the caller's type; equals, hashCode and toString delegate to
 * the wrapped target.
 */
package com.velreren.baselib.privacy.support;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

public class Reflector {
    private final Class<?> targetClass;
    private final Object target;
    private final boolean fromClass;

    private Reflector(Class<?> clazz) {
        this.target = clazz;
        this.targetClass = clazz;
        this.fromClass = true;
    }

    private Reflector(Object instance) {
        this.target = instance;
        this.targetClass = instance != null ? instance.getClass() : null;
        this.fromClass = false;
    }

    public static Reflector of(String name) throws ReflectException {
        return of(loadClass(name));
    }


    public static Reflector of(Class<?> clazz) {
        return new Reflector(clazz);
    }


    /**
     * The overload is chosen by static type, so a Class held in an Object variable lands here and
     * is treated as an instance, making Class itself its target class.
     */
    public static Reflector of(Object instance) {
        return new Reflector(instance);
    }


    private static <T extends AccessibleObject> T makeAccessible(T ao) {
        if (!ao.isAccessible()) {
            ao.setAccessible(true);
        }

        if (ao instanceof Member) {
            Member member = (Member) ao;
            if (Modifier.isPublic(member.getModifiers()) && Modifier.isPublic(member.getDeclaringClass().getModifiers())) {
                return ao;
            }
        }

        return ao;
    }

    private static Class<?> loadClass(String name) throws ReflectException {
        try {
            return Class.forName(name);
        } catch (Exception e) {
            throw new ReflectException(e);
        }
    }

    public <T> T get() {
        return (T) target;
    }

    /**
     * The cast to T is unchecked, so a type mismatch surfaces as ClassCastException at the
     * caller's assignment, not here.
     */
    public <T> T getField(String name) throws ReflectException {
        return readField(name).get();
    }

    private Reflector readField(String name) throws ReflectException {
        try {
            Field field = findField(name);
            // For a Class target, field.get ignores its argument on static fields, so statics read
            // fine, while an instance field fails with IllegalArgumentException and is rethrown
            // wrapped.
            return of(field.get(target));
        } catch (Exception e) {
            throw new ReflectException(e);
        }
    }

    private Field findField(String name) throws ReflectException {
        Class<?> searchClass = getTargetClass();

        try {
            return makeAccessible(searchClass.getField(name));
        } catch (NoSuchFieldException e) {
            // Example: a private field declared in a superclass fails getField and is not among
            // the subclass's declared fields, so it is found on the next pass by getDeclaredField
            // on the superclass.
            do {
                try {
                    return makeAccessible(searchClass.getDeclaredField(name));
                } catch (NoSuchFieldException ignored) {
                }
                searchClass = searchClass.getSuperclass();
            }
            while (searchClass != null);

            // Reached only after the chain up to Object has been searched; the cause kept is the
            // first NoSuchFieldException, from getField.
            throw new ReflectException(e);
        }
    }

    @Override
    public int hashCode() {
        return target.hashCode();
    }


    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Reflector)
            return target.equals(((Reflector) obj).get());

        return false;
    }

    @Override
    public String toString() {
        return target.toString();
    }

    /**
     * Get the real class of {@link #target}
     */
    private Class<?> getTargetClass() {
        // Both constructors set targetClass, so the other branches run only when the wrapped value
        // was null.
        if (targetClass != null) {
            return targetClass;
        } else if (fromClass) {
            return (Class<?>) target;
        } else {
            return target.getClass();
        }
    }


    public static class ReflectException extends RuntimeException {

        public ReflectException(Throwable cause) {
            super(cause);
        }
    }
}
