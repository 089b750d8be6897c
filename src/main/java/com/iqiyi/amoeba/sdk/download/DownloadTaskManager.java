/*
 * Runs downloads one at a time. addTask builds a task for the resource's protocol, starts it if
 * nothing is running, and otherwise queues it. Tasks are kept per resource id in a deque where
 * push puts the newest at the front, so getLast() returns the oldest; chain lists the resource ids
 * waiting their turn, in order of arrival. When the running task is removed, removeTask starts the
 * oldest task of the first chained resource, and stopByDevice does the same after dropping a
 * device's resources. The manager can also pause or clear tasks, swap Bluetooth tasks for other
 * protocols, and drive the HMS connect retry.
 */
package com.iqiyi.amoeba.sdk.download;

import android.content.Context;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.sdk.config.AppConfig;
import com.iqiyi.amoeba.sdk.device.MediaItem;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DownloadTaskManager {

    /**
     * Passed to each new task as its tag, and compared against in clearAll.
     */
    private String owner;

    /**
     * Read by addTask and changeBtToWifi to choose between the two Octopus task variants.
     */
    private int flags = 0;

    private DownloadTask currentTask = null;
    private HashMap<String, Deque<DownloadTask>> tasks = new HashMap<>();
    private Deque<String> chain = new ArrayDeque<>();

    /**
     * Takes effect only for tasks added afterwards. The preference is written only when a Context
     * is available.
     */
    public void setFlags(String owner, int flags) {
        this.owner = owner;
        this.flags = flags;
        String str = "1";
        // Bit 8 of flags, with octopus enabled, selects compressed mode. The choice is stored
        // in shared preferences as "3"; otherwise "1" is stored.
        if ((flags & 8) != 0 && AppConfig.octopusEnabled) {
            str = "3";
        }

        Context ctx = AmoebaService.getContext();
        if (ctx != null) {
            ctx.getSharedPreferences("TransInfo", Context.MODE_PRIVATE)
                    .edit().putString(TrackingKeys.wifiFb, str).apply();
        }
    }

    public void addTask(ResourceData p, ResourceData.FileNode f) {
        DownloadTask task = null;
        AlogLogger.info("AMB_SDK_DownloadTaskManager", "add download protocol: " + p.protocol);
        MediaItem.Protocol protocol = p.protocol;
        // Without relay, KCP requests are downloaded over HTTP instead.
        if (!AppConfig.relayEnabled && protocol == MediaItem.Protocol.KCP) {
            protocol = MediaItem.Protocol.HTTP;
        }
        switch (protocol) {
            case HTTP:
                // With octopus enabled, HTTP always uses an Octopus task and the flag only sets
                // its last argument; otherwise OkHttp is used.
                if ((flags & 8) != 0 && AppConfig.octopusEnabled) {
                    task = new OctopusDownloadTask(p, f, owner, this, true);
                } else if (AppConfig.octopusEnabled) {
                    task = new OctopusDownloadTask(p, f, owner, this, false);
                } else {
                    task = new OkHttpDownloadTask(p, f, owner, this);
                }
                break;
            case BLUETOOTH:
                task = new BluetoothDownloadTask(p, f, owner, this);
                break;
            case KCP:
                task = new KcpDownloadTask(p, f, owner, this);
                break;
            case HMS_NEARBY:
                task = new HmsDownloadTask(p, f, owner, this);
                break;
            default:
                break;
        }

        // Only the first task starts right away. A later task adds its resource id to chain unless
        // that id is already the last entry, so nodes added back to back share one entry.
        if (currentTask == null) {
            currentTask = task;
            task.start();
        } else if (chain.isEmpty() || !chain.getLast().equals(p.resourceId)) {
            chain.add(p.resourceId);
        }

        // Example: while another download runs, adding nodes n1 and n2 of resource R gives chain
        // [R] and queue [n2, n1]. When the running task is removed, n1 starts and R stays in
        // chain; when n1 is removed, n2 starts and R is popped.
        Deque<DownloadTask> queue = tasks.get(p.resourceId);
        if (queue == null) {
            Deque<DownloadTask> as = new ArrayDeque<>();
            as.push(task);
            tasks.put(p.resourceId, as);
        } else {
            queue.push(task);
            tasks.put(p.resourceId, queue);
        }
    }

    /**
     * Stopping saves or discards each task's progress. removeTask also advances the queue when the
     * current task is removed.
     */
    public void pauseResource(String resourceId) {
        Deque<DownloadTask> as = tasks.get(resourceId);
        if (as != null) {
            for (DownloadTask dt : as) {
                dt.stop();
                removeTask(resourceId, dt);
            }
        }
    }

    /**
     * Stops every resource whose first task targets deviceId, and drops it from both tasks and
     * chain. If the current task was dropped, the oldest task of the next queued resource starts.
     */
    public void stopByDevice(String deviceId) {
        boolean changed = false;
        Iterator<Map.Entry<String, Deque<DownloadTask>>> it = tasks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Deque<DownloadTask>> en = it.next();
            Deque<DownloadTask> as = en.getValue();
            if (as.size() > 0) {
                DownloadTask first = as.getFirst();
                // The device comes from the newest task's clientId, since getFirst reads the front
                // of the deque.
                if (first.request.clientId.equals(deviceId)) {
                    for (DownloadTask dt : as) {
                        dt.stop();
                        if (dt == currentTask) {
                            changed = true;
                        }
                    }
                    chain.remove(first.request.resourceId);
                    // Removing through the iterator lets entries be dropped while looping over the
                    // map.
                    it.remove();
                }
            }
        }
        if (changed) {
            currentTask = null;
            if (chain.size() > 0) {
                String id = chain.getFirst();
                Deque<DownloadTask> as = tasks.get(id);
                if (as != null) {
                    DownloadTask dt = as.getLast();
                    dt.start();
                    // A resource leaves chain only when its last task starts; until then it stays
                    // in chain to supply the next task.
                    if (as.size() <= 1) {
                        chain.pop();
                    }
                    currentTask = dt;
                } else {
                    AlogLogger.info("AMB_SDK_DownloadTaskManager", "stopClientDownload: task map fatal");
                    chain.pop();
                }
            }
        }
    }

    public void clearAll(String owner) {
        // A null owner clears everything; any other owner that doesn't match leaves the manager
        // untouched.
        if (owner != null && !owner.equals(this.owner)) {
            return;
        }

        for (Map.Entry<String, Deque<DownloadTask>> en : tasks.entrySet()) {
            Deque<DownloadTask> as = en.getValue();
            for (DownloadTask dt : as) {
                dt.stop();
            }
        }
        // The shared Bluetooth client is closed even if no Bluetooth task was queued, so the next
        // Bluetooth task connects again.
        BluetoothDownloadTask.closeBluetoothClient();
        tasks.clear();
        chain.clear();
        currentTask = null;
    }

    /**
     * Drops one task; if it was the current one, starts the next queued resource. If a queued id has no tasks, it is
     * popped and the call repeats to try the following id.
     */
    public void removeTask(String resourceId, DownloadTask task) {
        Deque<DownloadTask> queue = tasks.get(resourceId);
        if (queue != null) {
            // Compared by identity, so only this instance is removed.
            for (DownloadTask dt : queue) {
                if (dt == task) {
                    queue.remove(task);
                    break;
                }
            }
            if (queue.isEmpty()) {
                tasks.remove(resourceId);
            } else {
                tasks.put(resourceId, queue);
            }
        }

        // Removing a task that is only queued leaves the running task alone.
        if (task != currentTask) {
            return;
        }
        // start the next queued resource
        if (chain.size() > 0) {
            String id = chain.getFirst();
            Deque<DownloadTask> as = tasks.get(id);
            if (as != null) {
                DownloadTask dt = as.getLast();
                dt.start();
                if (as.size() <= 1) {
                    chain.pop();
                }
                currentTask = dt;
            } else {
                AlogLogger.info("AMB_SDK_DownloadTaskManager",  "task map fatal");
                chain.pop();
                // The task is still currentTask, so the repeated call goes straight to the next
                // chained id.
                removeTask(resourceId, task);
            }
        } else {
            currentTask = null;
        }
    }

    /**
     * Rebuilds each queue in its current order. Each Bluetooth task is replaced by a new HTTP or
     * KCP task for the same request and node, chosen by the request's protocol; Bluetooth tasks
     * whose protocol is neither are dropped. Tasks of any other type are kept as they are.
     */
    public void changeBtToWifi(String newClient) {
        DownloadTask next = null;
        // Loops over a copy because the loop both puts entries into tasks and removes them.
        Map<String, Deque<DownloadTask>> tmp = new HashMap<>(tasks);
        for (Map.Entry<String, Deque<DownloadTask>> en : tmp.entrySet()) {
            Deque<DownloadTask> newQueue = new ArrayDeque<>();
            Deque<DownloadTask> as = en.getValue();
            for (DownloadTask dt : as) {
                if (!(dt instanceof BluetoothDownloadTask)) {
                    newQueue.add(dt);
                    continue;
                }
                BluetoothDownloadTask old = (BluetoothDownloadTask)dt;
                ResourceData p = old.request;
                // Each old task only cancels the shared client; the client itself is closed once,
                // after the loop.
                old.disconnectClient();
                AlogLogger.info("AMB_SDK_DownloadTaskManager",  "change bt download " + dt.targetPath
                        + " progress: " + dt.downloaded + " protocol: " + p.protocol);
                DownloadTask created = null;
                switch (p.protocol) {
                    case HTTP:
                        if ((flags & 8) != 0 && AppConfig.octopusEnabled) {
                            created = new OctopusDownloadTask(old.request, old.segment, owner, this, true);
                        } else if (AppConfig.octopusEnabled) {
                            created = new OctopusDownloadTask(old.request, old.segment, owner, this, false);
                        } else {
                            created = new OkHttpDownloadTask(old.request, old.segment, owner, this);
                        }
                        break;
                    case KCP:
                        created = new KcpDownloadTask(old.request, old.segment, owner, this);
                        break;
                }
                if (created == null) {
                    continue;
                }
                // Progress carries over, so the replacement keeps the byte count the Bluetooth
                // task reached.
                created.downloaded = dt.downloaded;
                created.savedProgress = dt.savedProgress;
                newQueue.add(created);
                // Only the replacement of the running task is started, after the client is closed;
                // the other replacements wait in their queues.
                if (old == currentTask)
                    next = created;
            }
            if (newQueue.isEmpty()) {
                tasks.remove(en.getKey());
            } else {
                tasks.put(en.getValue().getFirst().request.resourceId, newQueue);
            }
        }
        BluetoothDownloadTask.closeBluetoothClient();
        if (next != null) {
            AlogLogger.debug("AMB_SDK_DownloadTaskManager", "contunue download " + next.targetPath);
            currentTask = next;
            next.start();
        } else {
            AlogLogger.info("AMB_SDK_DownloadTaskManager",  "changeBtToWifi: no current task");
        }
    }

    /**
     * Called from the delayed HMS retry. The request is repeated only while the task is still held
     * in some queue, so once a task is removed or cleared the retry loop ends.
     */
    void retryHms(HmsDownloadTask task) {
        boolean found = false;
        Iterator<Map.Entry<String, Deque<DownloadTask>>> it = tasks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Deque<DownloadTask>> en = it.next();
            Deque<DownloadTask> as = en.getValue();
            for (DownloadTask dt : as) {
                if (dt == task) {
                    found = true;
                    task.requestDownload();
                    break;
                }
            }
            if (found)
                break;
        }
        if (!found) {
            AlogLogger.info("AMB_SDK_DownloadTaskManager",  "RetryHmsDownload: task end");
        }
    }
}
