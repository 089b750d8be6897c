package com.iqiyi.cable;

import android.app.Application;

import com.iqiyi.cable.util.CableLog;
import com.iqiyi.cable.util.ProcessUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Entry point of Cable. A module is looked up by name through the configured object provider; for
 * another process the caller gets a proxy of the module interface whose calls are delivered to that
 * provider's object (all processes of this build share one runtime, so no binder is involved) and
 * whose ResultListener-type callbacks are converted with the configured callback wrapper.
 */
public class CableManager {
    private static Application application;

    public static void initWithConfig(Application app, CableConfig config) {
        application = app;
        CableConfig.setInstance(config);
        if (app != null) {
            ProcessWhitelist.add(app.getPackageName());
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getModule(Class<T> moduleClass, String moduleName, String processName) {
        CableConfig.ObjectProvider provider = CableConfig.getObjectProvider();
        if (provider == null) {
            CableLog.warn("Cable", "getModule " + moduleName + ": no object provider");
            return null;
        }
        Object target = provider.provideInstance(moduleName);
        if (target == null) {
            return null;
        }
        boolean local = processName == null || CableConfig.getInstance().isRemoteDisabled()
                || (application != null && processName.equals(ProcessUtils.getProcessName(application)));
        if (local || !moduleClass.isInterface()) {
            return moduleClass.isInstance(target) ? (T) target : null;
        }
        InvocationHandler handler = (proxy, method, args) -> invoke(target, method, args);
        return (T) Proxy.newProxyInstance(moduleClass.getClassLoader(), new Class<?>[]{moduleClass}, handler);
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(target, args);
        }
        CableConfig.CallbackWrapper wrapper = CableConfig.getCallbackWrapper();
        if (args != null && wrapper != null) {
            for (int i = 0; i < args.length; i++) {
                ResultListener listener = wrapper.unwrapCallback(args[i]);
                if (listener != null) {
                    args[i] = wrapper.wrapCallback(listener);
                }
            }
        }
        try {
            Method m = target.getClass().getMethod(method.getName(), method.getParameterTypes());
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
