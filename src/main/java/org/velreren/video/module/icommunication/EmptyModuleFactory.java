/*
 * Builds, via java.lang.reflect.Proxy, an object that implements a given module interface and does
 * nothing. Each interface call is logged as a warning and returns the zero value of its return
 * type. Object methods are answered by the proxy itself, so it behaves sensibly as a map key and
 * in logs.
 */
package org.velreren.video.module.icommunication;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.velreren.video.module.utils.LogUtils;

/**
 * Gives the stand-in for a module that is not found: an implementation of the module interface
 * whose calls are logged and answer the default value of their return type (null, false, 0).
 */
public class EmptyModuleFactory {
    private static final String TAG = "MMV2_EmptyModuleFactory";

    private EmptyModuleFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(final Class<T> moduleClass) {
        // moduleClass must be an interface, or newProxyInstance throws IllegalArgumentException.
        // The proxy is defined in the interface's own class loader, so the interface is visible
        // from it.
        return (T) Proxy.newProxyInstance(moduleClass.getClassLoader(), new Class<?>[]{moduleClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Proxy routes only equals, hashCode and toString from Object here. equals
                        // compares identity and hashCode is the identity hash, so the two stay
                        // consistent. toString falls to the default branch, giving e.g.
                        // "EmptyModule(org.velreren.video.module.api.download.IDownloadApi)".
                        if (method.getDeclaringClass() == Object.class) {
                            switch (method.getName()) {
                                case "equals":
                                    return proxy == args[0];
                                case "hashCode":
                                    return System.identityHashCode(proxy);
                                default:
                                    return "EmptyModule(" + moduleClass.getName() + ")";
                            }
                        }
                        LogUtils.w(TAG, "empty module ", moduleClass.getSimpleName(), "#", method.getName());
                        // A null returned for a primitive return type would make the proxy call
                        // throw NullPointerException, so primitives get their zero value instead.
                        return defaultValue(method.getReturnType());
                    }
                });
    }

    private static Object defaultValue(Class<?> type) {
        // Reference types and void get null; boxed types such as Integer are not primitive, so
        // they also get null.
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return '\0';
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        // Only int is left at this point. Each branch returns the exact wrapper type, because a
        // mismatched wrapper, such as a Long for an int method, would fail with ClassCastException
        // when the proxy unboxes it.
        return 0;
    }
}
