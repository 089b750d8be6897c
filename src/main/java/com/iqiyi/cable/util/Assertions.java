/*
 * Validation helpers that throw on bad input: one rejects a null reference with
 * IllegalStateException, the other checks that an implementation class can stand for an interface
 * type and throws IllegalArgumentException naming the offending class.
 */
package com.iqiyi.cable.util;

import java.lang.reflect.Modifier;

public class Assertions {
    public static void checkNotNull(Object instance, String msg) {
        if (instance == null) {
            throw new IllegalStateException(msg);
        }
    }


    public static void checkValidImplementation(Class<?> api,
                                                Class<?> implementation) {
        if (!api.isInterface()) {
            throw new IllegalArgumentException(api.getName() + " should be interface");
        }

        if (implementation.isInterface()) {
            throw new IllegalArgumentException(implementation.getName() + " should not be interface");
        }

        if ((implementation.getModifiers() & Modifier.PUBLIC) == 0) {
            throw new IllegalArgumentException(implementation.getName() + " should be public");
        }

        // Top-level classes skip this check; nested, anonymous and local classes pass only if
        // their modifiers include STATIC.
        if (implementation.isAnonymousClass() || implementation.isMemberClass() || implementation.isLocalClass()) {
            if ((implementation.getModifiers() & Modifier.STATIC) == 0) {
                throw new IllegalArgumentException(implementation.getName() + " should be static");
            }
        }
    }
}
