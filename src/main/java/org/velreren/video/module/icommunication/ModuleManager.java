/*
 * Process-wide registry through which modules find each other by name and receive int events.
 * getModule serves names from the local mModules cache. On a miss it asks ModuleCenter for a
 * provider and caches what comes back; failing that it falls back to PassportCommunication, an
 * EmptyCommunication, null or an exception, depending on the flags. registerEvent and
 * unregisterEvent maintain mEventPool, which maps each event number to listening module names and
 * their ModuleBean subclasses. notifyEvent reads that map to build a bean reflectively and deliver
 * it on the main thread. init records the process name, host flag, bind retry count and
 * application context, and the EventMetro methods delegate straight to that library's singleton.
 */
package org.velreren.video.module.icommunication;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eventmetro.core.EventMetro;
import org.eventmetro.core.index.EventIndex;
import org.velreren.video.module.api.download.IDownloadApi;
import org.velreren.video.module.api.qypage.IQYPageApi;
import org.velreren.video.module.icommunication.ipc.HostServiceConnector;
import org.velreren.video.module.icommunication.ipc.ProcessUtils;
import org.velreren.video.module.icommunication.passport.PassportCommunication;
import org.velreren.video.module.utils.LogUtils;
import org.velreren.video.module.v2.InitState;
import org.velreren.video.module.v2.ModuleProvider;
import org.velreren.video.module.v2.internal.ModuleCenter;

/**
 * 模块管理，用于注册模块和获取模块
 */
@Keep
public class ModuleManager {

    public static final String TAG = "ModuleManager";

    /**
     * Defaults to false until init or setIsHostProcess stores the caller's value.
     */
    private boolean isHostProcess;

    private boolean isUseEventMetroForBiz;

    // 当前进程名称
    private String mProcessName;
    /**
     * Null until init or setGlobalContext runs; init stores the application context rather than
     * the Application passed in.
     */
    private Context mGlobalContext;

    private ModuleManager() {
    }

    /**
     * Holder idiom: the JVM creates INSTANCE when getInstance first touches this class, and class
     * initialisation is thread-safe, so no locking is needed.
     */
    private static class ModuleManagerHolder {
        private static final ModuleManager INSTANCE = new ModuleManager();
    }

    public static ModuleManager getInstance() {
        return ModuleManagerHolder.INSTANCE;
    }

    /**
     * 模块配置
     */
    private ConcurrentHashMap<String, ICommunication> mModules = new ConcurrentHashMap<>(
            InitState.moduleCapacity);
    /**
     * 模块事件监听池
     */
    private ConcurrentHashMap<Integer, Map<String, Class<? extends ModuleBean>>> mEventPool = new ConcurrentHashMap<>();
    /**
     * 可用模块
     */
    private ConcurrentHashMap<String, ICommunication> availableModules = new ConcurrentHashMap<>();

    /**
     * Bound to the main Looper, so the deliveries notifyEvent posts run on the main thread later,
     * outside the lock notifyEvent holds.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The retry count is written before setGlobalContext, which may start binding to the host
     * service, so the count is already in place for that bind.
     */
    public void init(Application application, String currentProcessName, boolean isHost, int retryTime, boolean isBindServiceToHostProcess) {
        setProcessName(currentProcessName);
        setIsHostProcess(isHost);
        setBindServiceRetryTime(retryTime);
        setGlobalContext(application.getApplicationContext(), isBindServiceToHostProcess);
    }

    /**
     * 设置当前进程是否为主进程
     *
     * @param isHostProcess 是否为主进程
     */
    public void setIsHostProcess(boolean isHostProcess) {
        this.isHostProcess = isHostProcess;
    }

    /**
     * @return 当前进程是否为主进程
     */
    public boolean isHostProcess() {
        return isHostProcess;
    }

    /**
     * 获取当前进程名称
     *
     * @return 当前进程名称
     */
    public String getProcessName() {
        // Empty covers both null and "". The name resolved by ProcessUtils is cached, so it is
        // looked up at most once until setProcessName clears or replaces it.
        if (TextUtils.isEmpty(mProcessName)) {
            mProcessName = ProcessUtils.getCurrentProcessName();
        }
        return mProcessName;
    }

    /**
     * 设置当前模块所在进程
     *
     * @param processName 当前进程名称
     */
    public void setProcessName(String processName) {
        mProcessName = processName;
    }

    /**
     * 设置绑定宿主进程服务的重试次数
     *
     * @param maxRetryCount 重试次数
     */
    public void setBindServiceRetryTime(int maxRetryCount) {
        // Writes a static field on HostServiceConnector, so the value applies to the whole
        // process, not just this instance.
        HostServiceConnector.maxRetryCount = maxRetryCount;
    }

    /**
     * @return 当前的Application 上下文
     */
    public Context getGlobalContext() {
        return mGlobalContext;
    }

    public void setGlobalContext(Context context, boolean isBindServiceToHostProcess) {
        mGlobalContext = context;
        // When the flag is false no binding is attempted and only the context is stored; the
        // listener passed here just logs on success.
        if (isBindServiceToHostProcess) {
            // 调用建立ipc 通道
            HostServiceConnector.getInstance().bindIfNeeded(new HostServiceConnector.OnConnectedListener() {
                @Override
                public void onConnected() {
                    LogUtils.v("BaseCommunication", "setGlobalContext: ", mProcessName, " bind host Process Success！");
                }
            });
        }
    }

    /**
     * 注册指令发送相关组建
     *
     * @param moduleName 要注册的模块名
     */
    public void registerModule(String moduleName, ICommunication module) {
        // Empty names and null modules are ignored without error; registering a name again
        // replaces the earlier module.
        if (!TextUtils.isEmpty(moduleName) && module != null) {
            LogUtils.d(TAG, "ModuleManager->registerModule: ", moduleName);
            mModules.put(moduleName, module);
        }
    }

    public void initEventMetro(String currentProcess, String hostProcess) {
        // This and the following EventMetro methods only delegate to the EventMetro singleton;
        // that event path does not touch mEventPool or notifyEvent.
        EventMetro.getInstance().init(currentProcess, hostProcess);
    }

    public void registerLifecycle(Application application) {
        EventMetro.getInstance().registerLifecycle(application);
    }

    public void registerLifecycle(Application application, Application.ActivityLifecycleCallbacks callbacks) {
        EventMetro.getInstance().registerLifecycle(application, callbacks);
    }

    public void addEventIndex(EventIndex index) {
        EventMetro.getInstance().addIndex(index);
    }

    public void registerSubscriber(ICommunication subscriber) {
        EventMetro.getInstance().register(subscriber);
    }

    public void sendEvent(Object event) {
        EventMetro.getInstance().post(event);
    }

    /**
     * 禁用模块
     *
     * @param moduleName 要禁用的模块名
     */
    public void unregisterModule(String moduleName) {
        if (!TextUtils.isEmpty(moduleName)) {
            LogUtils.v(TAG, "ModuleManager->unregisterModule:", moduleName);
            // Only the local cache entry is dropped; a later getModule with this name asks
            // ModuleCenter again and may register the module anew.
            mModules.remove(moduleName);
        }
    }

    /**
     * 获取模块
     *
     * @param moduleName 模块名
     * @param isThrow    为true时找不到模块返回null，否则返回空实现
     * @return 模块
     */
    public <T extends ModuleBean> ICommunication<T> getModule(String moduleName, boolean isThrow) {
        ICommunication communication = null;
        if (!TextUtils.isEmpty(moduleName)) {
            LogUtils.d(TAG, "ModuleManager->getModule: ", moduleName);

            // 本地未注册时从模块中心获取，并注册到本地
            communication = mModules.get(moduleName);
            if (communication == null) {
                ModuleProvider provider = ModuleCenter.getInstance().getModuleProvider(moduleName);
                if (provider != null) {
                    // The cast throws ClassCastException if the provider hands back an object that
                    // is not an ICommunication.
                    communication = (ICommunication) provider.getModule(moduleName);
                }
                if (communication != null) {
                    registerModule(moduleName, communication);
                } else if (InitState.strictMode) {
                    // Strict mode throws even when isThrow is true, so the isThrow fallbacks below
                    // apply only with strict mode off.
                    throw new IllegalStateException(moduleName + " module not found !");
                } else {
                    // The passport fallback is returned straight away and never cached, so each
                    // miss repeats the ModuleCenter lookup.
                    if ("passport".equals(moduleName)) {
                        return (ICommunication<T>) PassportCommunication.getInstance();
                    } else if (isThrow) {
                        communication = null;
                    } else {
                        // A fresh EmptyCommunication is built on every miss and not cached. For
                        // example, getShareModule with no share provider and strict mode off
                        // returns one whose getDataFromModule logs and yields null.
                        communication = new EmptyCommunication();
                    }
                }
            }
        } else {
            // An empty name never consults the cache or ModuleCenter and never throws, even in
            // strict mode.
            LogUtils.e(TAG, "ModuleManager->getModule fail: ", moduleName);
            if (isThrow) {
                communication = null;
            } else {
                communication = new EmptyCommunication();
            }
        }

        return communication;
    }

    /**
     * @return 下载模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getDownloadModule() {
        // Like every named getter below, passes isThrow false. A missing module therefore gives
        // the passport fallback or an EmptyCommunication rather than null, unless strict mode
        // makes getModule throw.
        return getModule("download", false);
    }

    /**
     * @return 下载模块Service
     */
    public <T extends ModuleBean> ICommunication<T> getDownloadServiceModule() {
        return getModule("download_service", false);
    }

    /**
     * @return 下载模块Api
     */
    @Deprecated public <T extends ModuleBean> IDownloadApi getDownloadApiModule() {
        // Bypasses the name registry and delegates to the v2 ModuleManager; the type parameter T
        // is not used.
        return org.velreren.video.module.v2.ModuleManager.getDownloadModule();
    }

    /**
     * @return deliver模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getDeliverModule() {
        return getModule("deliver", false);
    }

    /**
     * @return 登录模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getPassportModule() {
        return getModule("passport", false);
    }

    /**
     * @return 分享模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getShareModule() {
        return getModule("share", false);
    }

    /**
     * @return 初始化登录模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getInitLoginModule() {
        return getModule("initlogin", false);
    }

    /**
     * @return 播放模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getPlayerModule() {
        return getModule("player", false);
    }

    /**
     * @return 支付模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getPayModule() {
        return getModule("pay", false);
    }

    /**
     * @return 观看历史模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getPlayRecordModule() {
        return getModule("playrecord", false);
    }

    /**
     * @return 客户端模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getClientModule() {
        return getModule("qiyi_client", false);
    }

    /**
     * @return 数据收藏模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getCollectionModule() {
        return getModule("collection", false);
    }

    /**
     * @return 指纹模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getFingerPrintModule() {
        return getModule("fingerprint", false);
    }

    /**
     * @return 泡泡模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getPaoPaoModule() {
        return getModule("paopao", false);
    }

    /**
     * @return 插件模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getPluginModule() {
        return getModule("plugins", false);
    }

    /**
     * @return 插件中心模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getPluginCenterModule() {
        return getModule("plugincenter", false);
    }

    /**
     * @return message模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getMessageDispatchModule() {
        return getModule("message_dispatch", false);
    }

    /**
     * @return 流量选择模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getTrafficModule() {
        return getModule("traffic", false);
    }

    /**
     * @return 流量选择-插件兑换传送到宿主-模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getTrafficForPluginModule() {
        return getModule("traffic_for_plugin", false);
    }

    /**
     * @return 投屏组件模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getDlanModule() {
        return getModule("qy_dlan_module", false);
    }

    /**
     * @return 弹幕组件模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getDanmakuModule() {
        return getModule("danmaku", false);
    }

    /**
     * @return 我的页面组件模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getMyMainModule() {
        return getModule("mymain", false);
    }

    /**
     * @return 首页ICommunication模块实例，不建议使用
     */
    @Deprecated public <T extends ModuleBean> ICommunication<T> getQYPageModule() {
        return getModule("qypage", false);
    }

    /**
     * @return MM调试工具中心组件模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getDebugCenterModule() {
        return getModule("debug_center", false);
    }

    /**
     * @return AI 语音模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getAIVoiceModule() {
        return getModule("aivoice", false);
    }

    /**
     * @return 理财模块实例
     */
    public <T extends ModuleBean> ICommunication<T> getFinanceModule() {
        return getModule("finance", false);
    }

    /**
     * @return 首页IQYPageApi模块实例
     */
    @Deprecated public <T extends ModuleBean> IQYPageApi getQYPageApiModule() {
        // Delegates to the v2 ModuleManager like getDownloadApiModule, without touching mModules.
        return org.velreren.video.module.v2.ModuleManager.getQYPageModel();
    }

    /**
     * 注册模块被监听的事件
     *
     * @param event      要监听的类型
     * @param moduleName 被监听方模块名
     * @param clazz      被监听方模块对应class
     */
    synchronized void registerEvent(int event, String moduleName,
                                    Class<? extends ModuleBean> clazz) {
        // Synchronized with unregisterEvent and notifyEvent, so the get-then-put on mEventPool
        // cannot race another registration for the same event.
        if (TextUtils.isEmpty(moduleName)) {
            return;
        }
        Map<String, Class<? extends ModuleBean>> eventModuleMap = mEventPool.get(event);
        if (eventModuleMap != null) {// 有
            // The first class registered for a module on an event is kept; a repeat call with
            // another class is ignored.
            if (!eventModuleMap.containsKey(moduleName)) {
                eventModuleMap.put(moduleName, clazz);
                LogUtils.v(TAG, "ModuleManager->registerEvent->moduleName:", moduleName, ",event:", event, ",size:", eventModuleMap.size());
            }
        } else {
            eventModuleMap = new ConcurrentHashMap<>();
            eventModuleMap.put(moduleName, clazz);
            mEventPool.put(event, eventModuleMap);
            LogUtils.v(TAG, "ModuleManager->registerEvent->moduleName:", moduleName, ",event:", event, ",size:", 1);
        }
    }

    /**
     * 取消注册模块关注的事件
     *
     * @param event      要取消监听的类型
     * @param moduleName 要取消监听的模块名
     */
    synchronized void unregisterEvent(int event, String moduleName) {
        if (TextUtils.isEmpty(moduleName)) {
            return;
        }
        LogUtils.i(TAG, "ModuleManager->start unregisterEvetn...");
        // Removing the last listener leaves an empty map under the event, which notifyEvent then
        // iterates without sending anything.
        Map<String, Class<? extends ModuleBean>> eventModuleMap = mEventPool.get(event);
        if (eventModuleMap != null) {
            Iterator<?> iter = eventModuleMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                if (moduleName.equals(entry.getKey())) {
                    // Removes through the iterator and stops at the first match, since each module
                    // name appears at most once per event.
                    iter.remove();
                    LogUtils.v(TAG, "ModuleManager->unregister success!");
                    return;
                }
            }
        }
    }

    /**
     * 指定事件通知相关模块(无参数)
     *
     * @param event 触发类型
     */
    public synchronized void notifyEvent(int event) {
        // Same as the two-argument form with no data; the nested call re-enters the lock the
        // current thread already holds.
        notifyEvent(event, null);
    }

    /**
     * 指定事件通知相关模块(有参数)
     *
     * @param event 触发类型
     * @param data  通知事件数据(可为null)
     */
    public synchronized void notifyEvent(final int event, final Parcelable data) {
        // Runs under the lock, so registrations wait until the loop ends. In strict mode, a
        // listener whose module cannot be found makes getModule throw, which stops delivery to
        // listeners not yet reached.
        Map<String, Class<? extends ModuleBean>> eventMap = mEventPool.get(event);
        if (eventMap != null) {
            for (final Map.Entry<String, Class<? extends ModuleBean>> entry : eventMap.entrySet()) {
                String moduleName = entry.getKey();

                // This lookup can fetch and cache a module from ModuleCenter, exactly as a direct
                // getModule call would.
                final ICommunication communication = getModule(moduleName, false);

                if (communication != null) {
                    LogUtils.v(TAG, "ModuleManager->notifyEvent success! and moduleName is:",
                            moduleName);
                    // Only the posting happens here; building the bean and delivering it run later
                    // on the main thread.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Class<? extends ModuleBean> moduleBeanClass = entry.getValue();
                            try {
                                // The listener's ModuleBean subclass must declare a constructor
                                // taking one int; setAccessible lets that constructor be private.
                                Constructor<? extends ModuleBean> cs = moduleBeanClass.getDeclaredConstructor(int.class);
                                cs.setAccessible(true);
                                // The high bits 0xc00000 mark a notification: event 0x12 becomes
                                // action 0xc00012, whose getEventId is 0x12 and getEventType is
                                // 0xc00000. Event numbers at or above 0x400000 overlap these bits,
                                // so 0x400001 becomes 0xc00001 with id 1.
                                ModuleBean moduleBean = cs.newInstance(0xc00000 | event);
                                moduleBean.setEventData(data);
                                communication.sendDataToModule(moduleBean);
                            } catch (Exception e) {
                                // Any failure, such as a missing int constructor, is printed and
                                // skips just this listener; the other posted deliveries still run.
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }
        }
    }


    public boolean isUseEventMetroForBiz() {
        return isUseEventMetroForBiz;
    }

    public void setUseEventMetroForBiz(boolean useEventMetroForBiz) {
        // Only stored and read back here; defaults to false.
        isUseEventMetroForBiz = useEventMetroForBiz;
    }
}
