/*
 * Sets up the module framework once per process from settings collected by the nested Builder. The
 * caller chains Builder setters, calls build(), then init(). init copies the settings into the
 * static InitState, LogUtils, APMUtils and ThreadUtils holders and sets up Cable if it is not
 * already set up. It then starts this package's ModuleManager and the icommunication ModuleManager
 * in a fixed order. If auto-registration is enabled, it registers modules and subscribers for the
 * application package and marks InitState as initialized.
 */
package org.velreren.video.module.v2;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.iqiyi.cable.CableConfig;
import com.iqiyi.cable.CableManager;

import org.velreren.video.module.GlobalModuleAutoRegister;
import org.velreren.video.module.GlobalSubscriberAutoRegister;
import org.velreren.video.module.utils.APMUtils;
import org.velreren.video.module.utils.LogUtils;
import org.velreren.video.module.utils.ThreadUtils;

/**
 * 模块管理器初始化
 */
@Keep
public class MMInitializer {
    /**
     * The builder is kept by reference, so setter calls made on it after build() are still seen by
     * a later init().
     */
    private Builder mBuilder;

    public MMInitializer(Builder builder) {
        mBuilder = builder;
    }

    /**
     * 初始化Cable对外配置
     * 初始化 {@link LogUtils} {@link APMUtils} {@link ThreadUtils}配置
     * 开启异步/同步初始化Module和Subscriber自动注册
     */
    public void init() {
        // The flag is set only as the last step, so a call that throws partway leaves it false and
        // a later call runs the whole sequence again.
        if (InitState.initialized) return;

        initConfig();

        // debug配置
        LogUtils.setDebug(mBuilder.mDebug);
        // The logger, monitor and thread pool are replaced only when the builder supplied one; a
        // null keeps whatever the utility already holds.
        if (mBuilder.mLogger != null) {
            LogUtils.setLogger(mBuilder.mLogger);
        }

        if (mBuilder.mMonitor != null) {
            APMUtils.setMonitor(mBuilder.mMonitor);
        }

        // 线程池配置
        if (mBuilder.mThreadPool != null) {
            ThreadUtils.setThreadPool(mBuilder.mThreadPool);
        }

        // Cable配置
        initCableIfNeed(mBuilder.mContext);

        // 核心配置
        Application application = mBuilder.mContext;
        org.velreren.video.module.icommunication.ModuleManager.getInstance().setUseEventMetroForBiz(mBuilder.mEnableEventMetro);
        // The two-argument overload always turns broadcast sync on. This call must come before the
        // isHostProcess check below, because getCurrentProcessName returns the name stored here;
        // an empty builder name falls back to the name from ProcessUtils.
        ModuleManager.init(application, mBuilder.mProcessName);
        ModuleManager.initCable();
        org.velreren.video.module.icommunication.ModuleManager.getInstance().initEventMetro(mBuilder.mSplashActivity, mBuilder.mMainActivity);
        // 注册activity生命周期管理
        org.velreren.video.module.icommunication.ModuleManager.getInstance().registerLifecycle(application, mBuilder.mLifecycleCallback);
        // The host test passes only when the resolved process name equals the package name: the
        // process a.b of package a.b passes, but a.b:remote does not.
        org.velreren.video.module.icommunication.ModuleManager.getInstance().init(application, mBuilder.mProcessName, isHostProcess(application, ModuleManager.getCurrentProcessName()), mBuilder.mRetryTimes, mBuilder.mBindToHost);

        // 自动注册
        if (mBuilder.mAutoRegister) {
            final String packageName = application.getPackageName();
            // The async path registers modules asynchronously; subscribers are registered
            // synchronously on both paths.
            if (mBuilder.mEnableAsyncRegister) {
                GlobalModuleAutoRegister.registerModulesAsync(application, packageName);
                GlobalSubscriberAutoRegister.registerSubscribers(application, packageName);
            } else {
                // Only the synchronous path sets this flag, and it does so just before modules
                // register on the calling thread.
                InitState.registerInProgress = true;
                GlobalModuleAutoRegister.registerModules(application, packageName);
                GlobalSubscriberAutoRegister.registerSubscribers(application, packageName);
            }
        }

        // 初始化完成
        InitState.initialized = true;
    }

    private void initConfig() {
        InitState.initCapacity = mBuilder.mInitCapacity;
        InitState.failFast = mBuilder.mFailFast;
    }

    /**
     * TextUtils.equals treats a null name as different from a non-null package name, so a null
     * process name never counts as the host.
     */
    private boolean isHostProcess(Context context, String processName) {
        // 包名=进程名则是宿主进程
        return TextUtils.equals(processName, context.getPackageName());
    }

    /**
     * Does nothing if CableConfig is already initialized. It runs after LogUtils.setDebug, so
     * isRemoteDisabled reads the builder's debug value and returns true while debug is on.
     */
    private void initCableIfNeed(Application application) {
        if (!CableConfig.initialized) {
            CableManager.initWithConfig(application, new CableConfig() {
                @Override
                public boolean isRemoteDisabled() {
                    return LogUtils.isDebug();
                }

                @Override
                public Logger getLogger() {
                    // Each getLogger call creates a new adapter that maps info, warn and error to
                    // LogUtils.d, w and e.
                    return new Logger() {
                        @Override
                        public void info(String tag, String msg) {
                            LogUtils.d(tag, msg);
                        }

                        @Override
                        public void warn(String tag, String msg) {
                            LogUtils.w(tag, msg);
                        }

                        @Override
                        public void error(String tag, String msg) {
                            LogUtils.e(tag, msg);
                        }
                    };
                }

                @Override
                public int getProxyStrategy() {
                    // The Cable proxy strategy is fixed here and does not depend on any builder
                    // setting.
                    return 1;
                }
            });
        }

    }

    /**
     * Setters return this so calls can chain. context must be set before init, because
     * ModuleManager.init calls getPackageName on it. Defaults are: event metro on, debug off, 5
     * retries, not bound to host, no auto-registration, synchronous registration, capacity 16 and
     * no fail-fast.
     */
    @Keep
    public static class Builder {
        private Application mContext;
        private String mProcessName;
        private boolean mEnableEventMetro = true;
        private boolean mDebug = false;
        private LogUtils.ILog mLogger;
        private APMUtils.IMonitor mMonitor;
        private ThreadUtils.IThreadPool mThreadPool;
        private int mRetryTimes = 5;
        private boolean mBindToHost = false;
        private String mSplashActivity;
        private String mMainActivity;
        private boolean mAutoRegister = false;
        private boolean mEnableAsyncRegister = false;
        private Application.ActivityLifecycleCallbacks mLifecycleCallback;

        private int mInitCapacity = 16;
        private boolean mFailFast = false;

        public Builder context(Application context) {
            mContext = context;
            return this;
        }

        public Builder processName(String processName) {
            mProcessName = processName;
            return this;
        }

        /**
         * 是否启用EventMetro通信
         */
        public Builder enableEventMetro(boolean enableEventMetro) {
            mEnableEventMetro = enableEventMetro;
            return this;
        }

        /**
         * 是否启用cable通信，该配置已无效
         */
        @Deprecated
        public Builder enableCable(boolean enableCable) {
            // The argument is ignored and no field changes.
            return this;
        }

        public Builder isDebug(boolean debug) {
            mDebug = debug;
            return this;
        }

        public Builder initLogger(LogUtils.ILog logger) {
            mLogger = logger;
            return this;
        }

        public Builder initMonitor(APMUtils.IMonitor monitor) {
            mMonitor = monitor;
            return this;
        }

        public Builder initThreadPool(ThreadUtils.IThreadPool threadPool) {
            mThreadPool = threadPool;
            return this;
        }

        public Builder retryTimes(int retryTimes) {
            mRetryTimes = retryTimes;
            return this;
        }

        public Builder bindToHost(boolean bindToHost) {
            mBindToHost = bindToHost;
            return this;
        }

        /**
         * 宿主进程中SplashActivity的全限定类名
         */
        public Builder splashActivity(String splashActivity) {
            mSplashActivity = splashActivity;
            return this;
        }

        /**
         * 宿主进程中首页MainActivity的全限定类名
         */
        public Builder postSplashActivity(String mainActivity) {
            mMainActivity = mainActivity;
            return this;
        }

        /**
         * When this is false, init skips module and subscriber registration, and
         * enableAsyncRegister has no effect.
         */
        public Builder autoRegister(boolean enable) {
            mAutoRegister = enable;
            return this;
        }

        public Builder enableAsyncRegister(boolean enable) {
            mEnableAsyncRegister = enable;
            return this;
        }

        public Builder lifecycleCallback(Application.ActivityLifecycleCallbacks callbacks) {
            mLifecycleCallback = callbacks;
            return this;
        }

        /**
         * 设置初始容量, 默认16
         */
        public Builder initCapacity(int capacity) {
            mInitCapacity = capacity;
            return this;
        }

        /**
         * 快速失败
         */
        public Builder failFast(boolean fast) {
            mFailFast = fast;
            return this;
        }

        public MMInitializer build() {
            return new MMInitializer(this);
        }

    }
}
