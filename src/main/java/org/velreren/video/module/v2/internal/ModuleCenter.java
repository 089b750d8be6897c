package org.velreren.video.module.v2.internal;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.velreren.video.module.utils.LogUtils;
import org.velreren.video.module.v2.receiver.DispatcherReceiver;

/**
 * The modules registered in this process, by name, and the other processes that announced a
 * module of a name (learnt through DispatcherReceiver).
 */
public class ModuleCenter {
    private static final String TAG = "MMV2_ModuleCenter";
    private static final ModuleCenter INSTANCE = new ModuleCenter();

    private final ConcurrentHashMap<String, Object> modules = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, List<String>> remoteProcesses = new ConcurrentHashMap<>();

    private ModuleCenter() {
    }

    public static ModuleCenter getInstance() {
        return INSTANCE;
    }

    /**
     * An empty name or a null module is ignored; a second module of a name replaces the first.
     * The other processes are told of the name.
     */
    public void registerModule(String moduleName, Object module) {
        if (TextUtils.isEmpty(moduleName) || module == null) {
            LogUtils.e(TAG, "registerModule, invalid module ", moduleName);
            return;
        }
        modules.put(moduleName, module);
        DispatcherReceiver.notifyRegister(moduleName);
    }

    public void unregisterModule(String moduleName) {
        if (!TextUtils.isEmpty(moduleName)) {
            modules.remove(moduleName);
        }
    }

    /**
     * The module registered under the name in this process, or null.
     */
    public Object getModule(String moduleName) {
        return TextUtils.isEmpty(moduleName) ? null : modules.get(moduleName);
    }

    public List<String> getModuleNames() {
        return new ArrayList<>(modules.keySet());
    }

    /**
     * Records that the given process has modules of these names.
     */
    public void addRemoteModules(String processName, Collection<String> moduleNames) {
        if (TextUtils.isEmpty(processName) || moduleNames == null) {
            return;
        }
        for (String name : moduleNames) {
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            List<String> processes = remoteProcesses.get(name);
            if (processes == null) {
                remoteProcesses.putIfAbsent(name, new CopyOnWriteArrayList<String>());
                processes = remoteProcesses.get(name);
            }
            if (!processes.contains(processName)) {
                processes.add(processName);
            }
        }
    }

    /**
     * The first other process that announced the module, or null.
     */
    public String findRemoteProcess(String moduleName) {
        List<String> processes = findAllRemoteProcesses(moduleName);
        return processes == null || processes.isEmpty() ? null : processes.get(0);
    }

    /**
     * The other processes that announced the module, or null when none did.
     */
    public List<String> findAllRemoteProcesses(String moduleName) {
        if (TextUtils.isEmpty(moduleName)) {
            return null;
        }
        List<String> processes = remoteProcesses.get(moduleName);
        return processes == null || processes.isEmpty() ? null : new ArrayList<>(processes);
    }
}
