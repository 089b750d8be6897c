/*
 * Static entry point for looking up modules and posting events across processes. init stores the
 * context and the resolved process name and prepares the DispatcherReceiver actions. If broadcast
 * is enabled, it also registers the receiver and requests a sync. initCable then makes Cable take
 * module objects from ModuleCenter and convert between Callback and ResultListener. getModule
 * returns a module registered in this process, or else a Cable module for the process that
 * ModuleCenter names.
 */
package org.velreren.video.module.v2;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.iqiyi.cable.CableConfig;
import com.iqiyi.cable.CableManager;
import com.iqiyi.cable.ResultListener;

import java.util.List;

import org.velreren.basecore.eventbus.EventBusWrapper;
import org.velreren.video.module.api.download.IDownloadApi;
import org.velreren.video.module.api.download.IDownloadServiceApi;
import org.velreren.video.module.api.message.IMessageDispatchApi;
import org.velreren.video.module.api.qynavigation.INavigationApi;
import org.velreren.video.module.api.qypage.IQYPageApi;
import org.velreren.video.module.icommunication.Callback;
import org.velreren.video.module.icommunication.EmptyModuleFactory;
import org.velreren.video.module.icommunication.ICommunication;
import org.velreren.video.module.icommunication.ModuleBean;
import org.velreren.video.module.icommunication.ipc.ProcessUtils;
import org.velreren.video.module.message.exbean.BaseEventBusMessageEvent;
import org.velreren.video.module.utils.APMUtils;
import org.velreren.video.module.utils.LogUtils;
import org.velreren.video.module.v2.internal.ModuleCenter;
import org.velreren.video.module.v2.receiver.DispatcherReceiver;

/**
 * 模块管理
 */
@Keep
public class ModuleManager {
    public static final String TAG = "MMV2_ModuleManager";

    /**
     * These fields are written only by init and stay null or false until it runs; a second init
     * call overwrites them.
     */
    private static Context sContext;
    private static String sCurrentProcessName;
    private static boolean sEnableBroadcast;

    @Deprecated
    public static ModuleLogger sLogger = new DefaultModuleLogger();

    private ModuleManager() {
    }

    /**
     * If the given name is empty, ProcessUtils supplies it. If that is also empty, the failure is
     * logged and reported, but init continues and stores the empty name.
     */
    public static void init(Context context, String processName, boolean enableBroadcast) {
        sContext = context;
        if (TextUtils.isEmpty(processName)) {
            processName = ProcessUtils.getCurrentProcessName();
        }
        if (TextUtils.isEmpty(processName)) {
            LogUtils.e(TAG, "init, current process name is empty !");
            APMUtils.reportBizException(new IllegalArgumentException("Invalid process name"), "init failed");
        }
        sCurrentProcessName = processName;
        sEnableBroadcast = enableBroadcast;
        // 初始化Action
        DispatcherReceiver.initAction(context.getPackageName());
        // The sync request follows the registration attempt. In release builds a failed
        // registration is only logged, so the sync request is sent anyway.
        if (enableBroadcast) {
            // 注册
            registerReceiver(context);
            // 开始同步
            DispatcherReceiver.notifyToSync();
        }
    }

    /**
     * Subscribes one new DispatcherReceiver to the register, batch-register and sync actions. A
     * failure is rethrown while LogUtils reports debug, and is only logged otherwise.
     */
    private static void registerReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(DispatcherReceiver.ACTION_MM_REGISTER);
            filter.addAction(DispatcherReceiver.ACTION_MM_REGISTER_BATCH);
            filter.addAction(DispatcherReceiver.ACTION_MM_SYNC);
            context.registerReceiver(new DispatcherReceiver(), filter);
        } catch (Exception e) {
            LogUtils.e(TAG, "init, registerReceiver failed, error=", e);
            // 调试时抛出异常
            if (LogUtils.isDebug()) {
                throw e;
            }
        }
    }

    /**
     * Called by MMInitializer right after init. Cable's lookups by name return whatever
     * ModuleCenter holds under that name in this process.
     */
    static void initCable() {
        // 由ModuleCenter提供模块对象
        CableConfig.setObjectProvider(new CableConfig.ObjectProvider() {
            @Override
            public Object provideInstance(String name) {
                return ModuleCenter.getInstance().getModule(name);
            }
        });
        // Callback与Cable回调互相转换
        CableConfig.setCallbackWrapper(new CableConfig.CallbackWrapper() {
            @Override
            public Object wrapCallback(ResultListener resultListener) {
                return toCallback(resultListener);
            }

            @Override
            public ResultListener unwrapCallback(Object callback) {
                // Only framework Callback objects are converted; any other object, including null,
                // gives null back to Cable.
                if (callback instanceof Callback) {
                    final Callback mmCallback = (Callback) callback;
                    return new ResultListener() {
                        @Override
                        public void onSuccess(Object o) {
                            mmCallback.onSuccess(o);
                        }

                        @Override
                        public void onFail(Object o) {
                            mmCallback.onFail(o);
                        }
                    };
                }
                return null;
            }

            public Callback toCallback(final ResultListener resultListener) {
                return new Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        resultListener.onSuccess(result);
                    }

                    @Override
                    public void onFail(Object result) {
                        resultListener.onFail(result);
                    }
                };
            }
        });
    }

    /**
     * Broadcast sync is always enabled on this path.
     */
    public static void init(Context context, String processName) {
        init(context, processName, true);
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean isBroadcastEnabled() {
        return sEnableBroadcast;
    }

    public static String getCurrentProcessName() {
        return sCurrentProcessName;
    }

    public static void registerModule(String moduleName, ICommunication<? extends ModuleBean> module) {
        ModuleCenter.getInstance().registerModule(moduleName, module);
    }

    public static void unregisterModule(String moduleName) {
        ModuleCenter.getInstance().unregisterModule(moduleName);
    }

    /**
     * @deprecated 请使用{{@link #registerEventSubscriber(Object)}}
     */
    @Deprecated
    public static void registerEvent(Object subscriber) {
        EventBusWrapper.getInstance().register(subscriber);
    }

    public static void registerEventSubscriber(Object subscriber) {
        EventBusWrapper.getInstance().register(subscriber);
    }

    /**
     * @deprecated 请使用{{@link #unregisterEventSubscriber}}
     */
    @Deprecated
    public static void unregisterEvent(Object subscriber) {
        EventBusWrapper.getInstance().unregister(subscriber);
    }

    public static void unregisterEventSubscriber(Object subscriber) {
        EventBusWrapper.getInstance().unregister(subscriber);
    }

    /**
     * 当前进程内发送事件
     */
    public static void postEvent(BaseEventBusMessageEvent event) {
        // The event is delivered only if a message_dispatch module is registered locally;
        // otherwise it is dropped silently.
        IMessageDispatchApi messageDispatchApi = ModuleManager.getLocalModule("message_dispatch");
        if (null != messageDispatchApi) {
            messageDispatchApi.sendMessage(event);
        }
    }

    /**
     * 全局进程发送事件，包括当前进程和已经启动的外部进程都会收到事件
     */
    public static void postGlobalEvent(BaseEventBusMessageEvent event) {
        // The local process receives the event first. Then each remote process that ModuleCenter
        // lists for message_dispatch gets its own Cable module. A null list means only local
        // delivery happens.
        postEvent(event);
        // 再下发到远程进程
        List<String> processes = ModuleCenter.getInstance().findAllRemoteProcesses("message_dispatch");
        if (null != processes) {
            for (String process : processes) {
                IMessageDispatchApi messageDispatchApi = ModuleManager.getRemoteModuleByCable("message_dispatch", IMessageDispatchApi.class, process);
                messageDispatchApi.sendMessage(event);
            }
        }
    }

    /**
     * The cast is unchecked, so a module of the wrong type fails with ClassCastException where the
     * caller assigns the result, not here. Returns null when no module is registered under the
     * name.
     */
    protected static <T> T getLocalModule(String name) {
        Object object = ModuleCenter.getInstance().getModule(name);
        if (null != object) {
            return (T) object;
        }
        return null;
    }

    /**
     * 通过Cable获取远程进程中的模块
     */
    private static <T> T getRemoteModuleByCable(String moduleName, Class<T> classz, String processName) {
        // An empty process name returns an EmptyModuleFactory object for the requested interface
        // instead of calling Cable.
        if (TextUtils.isEmpty(processName)) {
            LogUtils.e(TAG, "invalid process name is empty ! Class=", classz.getSimpleName());
            return EmptyModuleFactory.create(classz);
        }
        LogUtils.d(TAG, "getModule#Cable Class=", classz.getSimpleName());
        return CableManager.getModule(classz, moduleName, processName);
    }

    /**
     * 获取模块
     *
     * @param moduleName moduleName
     * @param classz     class
     * @param <T>        泛型动态接口类
     * @return 模块的动态代理
     */
    public static <T> T getModule(String moduleName, final Class<T> classz) {
        // A null or non-interface class is reported to APM and then rejected before any lookup.
        if (null == classz || !classz.isInterface()) {
            APMUtils.reportBizException(new IllegalArgumentException("Invalid module interface class"), "getModule failed");
            throw new IllegalArgumentException("Invalid module interface class !");
        }
        // The local module is preferred. For example, getModule("download", IDownloadApi.class)
        // returns the module registered in this process under download. If there is none, the
        // process ModuleCenter gives for download is used, and an empty name yields an empty
        // IDownloadApi.
        T t = getLocalModule(moduleName);
        if (null != t) {
            return t;
        }
        // cable进程通信
        String processName = ModuleCenter.getInstance().findRemoteProcess(moduleName);
        return getRemoteModuleByCable(moduleName, classz, processName);
    }

    /**
     * These deprecated getters call getModule with fixed names and interfaces, so they use the
     * same local-then-remote lookup.
     */
    @Deprecated
    public static IQYPageApi getQYPageModel() {
        return getModule("qypage", IQYPageApi.class);
    }

    /**
     * 下载模块定制接口
     */
    @Deprecated
    public static IDownloadApi getDownloadModule() {
        return getModule("download", IDownloadApi.class);
    }

    /**
     * 下载模块Service接口
     */
    @Deprecated
    public static IDownloadServiceApi getDownloadServiceModule() {
        return getModule("download_service", IDownloadServiceApi.class);
    }

    @Deprecated
    public static INavigationApi getNavigationModule() {
        return getModule("navigation", INavigationApi.class);
    }

}
