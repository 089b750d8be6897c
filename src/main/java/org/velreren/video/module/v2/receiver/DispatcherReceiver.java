package org.velreren.video.module.v2.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.velreren.video.module.utils.LogUtils;
import org.velreren.video.module.v2.ModuleManager;
import org.velreren.video.module.v2.internal.ModuleCenter;

/**
 * Tells the app's other processes which modules this process registers, and learns theirs:
 * REGISTER announces one module, REGISTER_BATCH all of a process, SYNC asks every process for its
 * batch. Broadcasts stay inside the app's package; a process ignores its own.
 */
public class DispatcherReceiver extends BroadcastReceiver {
    private static final String TAG = "MMV2_DispatcherReceiver";
    private static final String EXTRA_PROCESS = "mm_process";
    private static final String EXTRA_MODULE = "mm_module";
    private static final String EXTRA_MODULES = "mm_modules";

    public static String ACTION_MM_REGISTER = "org.velreren.video.module.action.REGISTER";
    public static String ACTION_MM_REGISTER_BATCH = "org.velreren.video.module.action.REGISTER_BATCH";
    public static String ACTION_MM_SYNC = "org.velreren.video.module.action.SYNC";

    /**
     * Makes the actions the app's own.
     */
    public static void initAction(String packageName) {
        ACTION_MM_REGISTER = packageName + ".mm.action.REGISTER";
        ACTION_MM_REGISTER_BATCH = packageName + ".mm.action.REGISTER_BATCH";
        ACTION_MM_SYNC = packageName + ".mm.action.SYNC";
    }

    /**
     * Announces a module registered in this process. Before ModuleManager.init there is no
     * context, and nothing is sent; nor when init turned broadcasts off.
     */
    public static void notifyRegister(String moduleName) {
        Context context = ModuleManager.getContext();
        if (context == null || !ModuleManager.isBroadcastEnabled()) {
            return;
        }
        send(context, newIntent(context, ACTION_MM_REGISTER).putExtra(EXTRA_MODULE, moduleName));
    }

    /**
     * Asks the other processes for their modules.
     */
    public static void notifyToSync() {
        Context context = ModuleManager.getContext();
        if (context == null) {
            return;
        }
        send(context, newIntent(context, ACTION_MM_SYNC));
    }

    private static void notifyRegisterBatch(Context context) {
        ArrayList<String> names = new ArrayList<>(ModuleCenter.getInstance().getModuleNames());
        send(context, newIntent(context, ACTION_MM_REGISTER_BATCH).putStringArrayListExtra(EXTRA_MODULES, names));
    }

    private static Intent newIntent(Context context, String action) {
        return new Intent(action).setPackage(context.getPackageName())
                .putExtra(EXTRA_PROCESS, ModuleManager.getCurrentProcessName());
    }

    private static void send(Context context, Intent intent) {
        try {
            context.sendBroadcast(intent);
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "sendBroadcast failed, action=", intent.getAction(), e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String process = intent.getStringExtra(EXTRA_PROCESS);
        if (TextUtils.isEmpty(process) || TextUtils.equals(process, ModuleManager.getCurrentProcessName())) {
            return;
        }
        String action = intent.getAction();
        LogUtils.d(TAG, "onReceive ", action, " from ", process);
        if (ACTION_MM_REGISTER.equals(action)) {
            ModuleCenter.getInstance().addRemoteModules(process,
                    Collections.singletonList(intent.getStringExtra(EXTRA_MODULE)));
        } else if (ACTION_MM_REGISTER_BATCH.equals(action)) {
            ModuleCenter.getInstance().addRemoteModules(process, intent.getStringArrayListExtra(EXTRA_MODULES));
        } else if (ACTION_MM_SYNC.equals(action)) {
            notifyRegisterBatch(context);
        }
    }
}
