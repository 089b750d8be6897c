/*
 * Coordinates storing and sending pingbacks across two stores: a primary sqlite wrapper and a
 * secondary MMKV store, picked per pingback by PingbackListFilter.isInCustomList. Every delivery
 * path goes through dispatchTask with a numeric policy. The queued task queries one store through
 * queryPingbacks, and the filter methods mark guaranteed items as in flight. The batch then goes
 * to PingbackExecutorUtil.sendPingbacks, whose callback reaches onSendSuccess or onSendFailure.
 * Success deletes guaranteed items and triggers cleanup and periodic sweeps, while failure drops
 * stale items, re-stores retries and moves the alarm. Stores, monitor and scheduler are shared
 * through the PingbackContainer singleton.
 */
package org.velreren.android.pingback;

import android.content.Context;
import android.text.TextUtils;

import org.velreren.android.pingback.device.PingbackListFilter;
import org.velreren.android.pingback.internal.DedupRecord;
import org.velreren.android.pingback.internal.PingbackSettings;
import org.velreren.android.pingback.internal.PingbackMonitor;
import org.velreren.android.pingback.internal.db.PingbackStore;
import org.velreren.android.pingback.internal.db.PingbackStoreWrapper;
import org.velreren.android.pingback.internal.executor.PingbackExecutorUtil;
import org.velreren.android.pingback.internal.executor.PingbackTask;
import org.velreren.android.pingback.internal.log.PingbackLog;
import org.velreren.android.pingback.internal.qos.QosMonitor;
import org.velreren.android.pingback.internal.storage.MmkvInitializer;
import org.velreren.android.pingback.internal.storage.MmkvPingbackStore;
import org.velreren.android.pingback.internal.sender.PingbackSendCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Instances come only from getInstance, since the constructor is private, so every caller shares
 * one manager and its store fields.
 */
public final class PingbackManager {

    /**
     * Marked volatile so the double-checked locking in getInstance lets other threads see a fully
     * constructed manager.
     */
    private static volatile PingbackManager instance;

    /**
     * Passed to PingbackDedup.isDuplicate for single-pingback batches and returned as-is by
     * getDedupRecords. It is a plain HashSet with no locking of its own.
     */
    private HashSet<DedupRecord> dedupRecords;
    private ScheduleManager alarmScheduler;
    private PingbackStore sqliteDb;
    /**
     * Holds pingbacks on the custom list. Many methods recreate it with a new MmkvPingbackStore
     * when it is null, so most reads are preceded by that check.
     */
    private PingbackStore mmkvDb;

    /**
     * Taken from the container and told about each pingback as it is queued, sent, retried or
     * dropped.
     */
    private PingbackMonitor recorder;
    private long lastDbSweepTime = 0;
    private long lastMmkvSweepTime = 0;
    /**
     * Once set, this flag is never cleared in this class, so scheduleCleanup queues its cleanup at
     * most once per manager.
     */
    private boolean flushPending = false;
    private PingbackContainer store;

    private PingbackManager(Context context) {
        store = PingbackContainer.getInstance();
        PingbackStore db = store.getPrimaryStore();
        // Reuses a store already held by the container. A newly created store is registered with
        // both PingbackExecutorUtil and the container, so executor tasks and this manager work on
        // the same instance.
        if (db == null) {
            db = new PingbackStoreWrapper(context);
            PingbackExecutorUtil.setDatabase(db);
            store.setPrimaryStore(db);
        }
        PingbackStore mmkvStore = store.getSecondaryStore();
        if (mmkvStore == null) {
            // MMKV is initialised with the context before the first MmkvPingbackStore is built
            // here. The lazy fallbacks elsewhere create stores without that call.
            MmkvInitializer.initialize(context);
            mmkvStore = new MmkvPingbackStore();
            PingbackExecutorUtil.setFallbackDatabase(mmkvStore);
            store.setSecondaryStore(mmkvStore);
        }
        mmkvDb = mmkvStore;
        sqliteDb = db;

        recorder = store.getMonitor();

        alarmScheduler = store.getScheduleManager();
        dedupRecords = new HashSet<>();
    }

    /**
     * The context is used only by the call that creates the manager; later calls ignore it and
     * return the existing instance.
     */
    public static PingbackManager getInstance(Context context) {
        if (instance == null) {
            synchronized(PingbackManager.class) {
                if (instance == null) {
                    instance = new PingbackManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 客户端启动时执行
     */
    void scheduleStartupFlush() {
        // Policies 1 and 7 are the client-start flushes for the sqlite and MMKV stores. Both are
        // stamped with the current time.
        dispatchTask(1, null, System.currentTimeMillis());
        dispatchTask(7, null, System.currentTimeMillis());
    }

    PingbackContainer getStore() {
        return store;
    }

    /**
     * schedule delivery of stored pingbacks
     */
    void scheduleDelivery(final long time) {
        // A time of zero or less means "now", so callers can pass 0 to check the stores
        // immediately.
        final long alarmTime = time <= 0 ? System.currentTimeMillis() : time;
        // Each store is checked in its own send task. A store holding no timing-policy-0 items
        // moves the alarm to alarmTime instead of dispatching a batch.
        PingbackExecutorUtil.executeSend(new Runnable() {
            @Override
            public void run() {
                if (sqliteDb != null && sqliteDb.countByType(0) > 0) {
                    dispatchTask(0, null, alarmTime);
                    PingbackLog.verbose("PingbackManager.", "handlePingbackScheduled, has task, from ", alarmTime);
                } else {
                    if (alarmScheduler != null) alarmScheduler.rescheduleTo(alarmTime);
                    PingbackLog.verbose("PingbackManager.", "reset alarm handlePingbackScheduled, not fit duration from ", alarmTime);
                }
            }
        });
        // The MMKV counterpart uses policy 6, whose query reads from the MMKV store.
        PingbackExecutorUtil.executeSend(new Runnable() {
            @Override
            public void run() {
                if (mmkvDb != null && mmkvDb.countByType(0) > 0) {
                    dispatchTask(6, null, alarmTime);
                    PingbackLog.verbose("PingbackManager.", "handlePingbackScheduled, has task, from ", alarmTime);
                } else {
                    if (alarmScheduler != null) alarmScheduler.rescheduleTo(alarmTime);
                    PingbackLog.verbose("PingbackManager.", "reset alarm handlePingbackScheduled, not fit duration from ", alarmTime);
                }
            }
        });
    }

    /**
     * Only the sqlite sweep alarm is re-armed here; the MMKV sweep is re-armed by
     * scheduleMmkvSweep.
     */
    void rescheduleAlarm() {
        alarmScheduler.scheduleDbSweep();
    }

    /**
     * periodical sweeping and polling
     */
    void sweepIfDue() {
        // lastDbSweepTime and lastMmkvSweepTime start at 0, so the first call always sweeps both
        // stores. After that, each store sweeps at most once per
        // PingbackSettings.getSweepInterval() interval on its own timer.
        if (System.currentTimeMillis() - lastDbSweepTime >= PingbackSettings.getSweepInterval()) {
            // The timestamp is set before the sweep is queued, so a second call in the same
            // interval returns without queuing another.
            lastDbSweepTime = System.currentTimeMillis();
            scheduleSqliteSweep(sqliteDb);
        }
        if (System.currentTimeMillis() - lastMmkvSweepTime >= PingbackSettings.getSweepInterval()) {
            lastMmkvSweepTime = System.currentTimeMillis();
            scheduleMmkvSweep(mmkvDb);
        }

    }

    private void scheduleSqliteSweep(final PingbackStore db) {
        // The count is checked on the caller's thread to avoid queuing a useless task. The sweep
        // alarm is re-armed on every path, so periodic sweeping keeps recurring even when nothing
        // is stored.
        if (db == null || db.countAll() <= 0) {
            PingbackLog.debug("PingbackManager.", "Sqlite常规清理:无需清理");
            PingbackLog.debug("PingbackManager.", "scheduleDbSweepingDelivery - Next");
            alarmScheduler.scheduleDbSweep();
            return;
        }
        PingbackLog.debug("PingbackManager.", "Perform a DB sweeping delivery.");
        PingbackExecutorUtil.executeSend(new Runnable() {
            @Override
            public void run() {
                // The check is repeated inside the task because the store may have been emptied or
                // filled between queuing and running.
                if (db == null || db.countAll() <= 0) {
                    PingbackLog.debug("PingbackManager.", "Sqlite常规清理:无需清理");
                } else {
                    dispatchTask(4, null, System.currentTimeMillis());
                }
                alarmScheduler.scheduleDbSweep();
            }
        });
    }

    /**
     * Mirrors scheduleSqliteSweep for the MMKV store, dispatching policy 5 and re-arming the MMKV
     * sweep alarm instead.
     */
    private void scheduleMmkvSweep(final PingbackStore db) {
        if (db == null || db.countAll() <= 0) {
            PingbackLog.debug("PingbackManager.", "MMKV常规清理:无需清理");
            PingbackLog.debug("PingbackManager.", "scheduleDbSweepingDelivery - Next");
            alarmScheduler.scheduleMmkvSweep();
            return;
        }
        PingbackLog.debug("PingbackManager.", "Perform a DB sweeping delivery.");
        PingbackExecutorUtil.executeSend(new Runnable() {
            @Override
            public void run() {
                if (db == null || db.countAll() <= 0) {
                    PingbackLog.debug("PingbackManager.", "MMKV常规清理:无需清理");
                } else {
                    dispatchTask(5, null, System.currentTimeMillis());
                }
                alarmScheduler.scheduleMmkvSweep();
            }
        });
    }

    /**
     * add scheduling task to piper
     */
    void dispatchTask(int policy, Pingback pingback, long time) {
        // The task runs at raised priority only for a non-null, locked pingback. Batch policies
        // pass null, so they always run at normal priority.
        PingbackExecutorUtil.executeWithPriority(new PingbackTask(pingback) {
            @Override
            public void run() {
                // The recorder learns of the pingback before the query, even when it is null for
                // batch policies.
                recorder.addWithPriority(pingback, policy);

                List<Pingback> queried = queryPingbacks(policy, pingback, time);
                if (PingbackLog.isLocalEnabled()) {
                    PingbackLog.verbose("PingbackManager.", "Pingbacks ready to send: ", queried.size(), " ", queried);
                }
                // An empty query result does not mean "nothing to do". For policy 3 it means
                // "store instead of send", which handleQueryResult performs, unless dedup emptied
                // the list, in which case the duplicate is neither sent nor stored.
                if (!queried.isEmpty()) {
                    PingbackExecutorUtil.sendPingbacks(queried, sendCallback);
                } else if (policy != 3 || queried == Collections.<Pingback>emptyList()) {
                    handleQueryResult(policy, pingback, time);
                }
            }

        }, pingback != null && pingback.isLocked());
    }

    /**
     * Sends a caller-built list directly, skipping query and filtering. Results still reach
     * sendCallback.
     */
    void sendPingbacks(List<Pingback> data) {
        PingbackExecutorUtil.sendPingbacks(data, sendCallback);
    }

    /**
     * Runs only when a query yields nothing to send. For batch policies it only logs or moves the
     * alarm; for policy 3 it stores the single pingback.
     */
    private void handleQueryResult(int policy, Pingback pingback, long time) {
        switch (policy) {
            // client start and routine clearance
            case 1:
            case 4:
            case 5:
            case 7:
                PingbackLog.verbose("PingbackManager.", "CLIENT_START or CLEARANCE query nothing by time:", time);
                break;
            // delay time up (sqlite / mmkv)
            case 0:
            case 6:
                PingbackLog.verbose("PingbackManager.", "DELAY_TIME_UP query nothing by time: ", time,
                        " and resetAlarm");
                // The alarm moves to the time that found nothing, so the next delay check starts
                // from there.
                if (alarmScheduler != null) alarmScheduler.rescheduleTo(time);
                break;
            // a single pingback to store or send
            case 3:
                if (pingback != null) {
                    // Timing policy 0 gets its delay target computed before the insert. The alarm
                    // registered below uses that target.
                    int customType = pingback.getTimingPolicy();
                    if (customType == 0) {
                        pingback.computeDelayTarget();
                    }
                    long effected = -1L;
                    if (PingbackListFilter.isInCustomList(pingback)) {
                        if (mmkvDb == null) mmkvDb = new MmkvPingbackStore();
                        effected = mmkvDb.insert(pingback);
                    } else {
                        effected = sqliteDb.insert(pingback);
                    }
                    // An insert result of zero or less means the pingback was not stored. It is
                    // then sent at once with delay 0 instead of being held.
                    if (effected <= 0) {
                        pingback.setDelay(0);
                        PingbackExecutorUtil.sendPingbacks(Collections.singletonList(pingback), sendCallback);
                    } else {
                        // After a successful store, policy 0 registers an alarm at its delay
                        // target. Policies 0 and 2 recycle the object, while policy 1 and any
                        // other value keep it.
                        if (customType == 0) {
                            if (alarmScheduler != null)
                                alarmScheduler.add(pingback.getDelayTargetTime());
                            pingback.recycle();
                        } else if (customType == 2) {
                            pingback.recycle();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void onSendSuccess(List<Pingback> sent) {
        // The recorder is updated before the null and empty check, so it also receives a null or
        // empty list.
        recorder.removeAll(sent);

        if (sent == null || sent.isEmpty()) return;

        if (alarmScheduler != null) alarmScheduler.updateAlarmFromPingbacks(sent);

        PingbackLog.verbose("PingbackManager.", "===== Success: ", sent.size(), " pingbacks sent.");
        // Each guaranteed item is deleted from the store its custom-list membership selects, the
        // same store the filter methods wrote it to. Every item is recycled afterwards, so the
        // sent list must not be read after this method.
        for (Pingback p : sent) {
            if (p.isGuaranteed()) {
                if (PingbackListFilter.isInCustomList(p)) {
                    if (mmkvDb == null) mmkvDb = new MmkvPingbackStore();
                    mmkvDb.delete(p);
                } else {
                    sqliteDb.delete(p);
                }
            }
            p.recycle();
        }

        // A successful send also triggers the one-time cleanup and a sweep of each store whose
        // interval has passed.
        scheduleCleanup();
        sweepIfDue();
    }

    /**
     * Every send started by this manager reports here, and the callback forwards to the matching
     * handler.
     */
    private PingbackSendCallback sendCallback = new PingbackSendCallback() {
        @Override
        public void onSuccess(List<Pingback> sent) {
            onSendSuccess(sent);
        }

        @Override
        public void onFailure(List<Pingback> failures, Exception e) {
            onSendFailure(failures, e);
        }
    };

    private void onSendFailure(List<Pingback> failures, Exception e) {
        // As on success, the recorder sees the list before the null and empty check.
        recorder.updateAll(failures);

        if (failures == null || failures.isEmpty()) return;

        List<Pingback> retrying = new ArrayList<>();
        // pingback.cacheTime 过大时，忽略 .
        long oldTime = System.currentTimeMillis() - PingbackSettings.getMaxCacheAge();
        // maxDelayTime gathers the latest new target among items scheduled for retry.
        // schedulingTime gathers the latest target that the surviving items carried from the
        // failed attempt.
        long maxDelayTime = 0;
        long schedulingTime = 0;
        for (Pingback p : failures) {
            long createdAt = p.getCreateTime();
            // For example, with a max cache age of 3,600,000 ms and now at 10,000,000, oldTime is
            // 6,400,000. An item created at 6,000,000 is dropped, one created at 7,000,000
            // continues, and a create time of 0 is never treated as old.
            if (createdAt > 0 && createdAt < oldTime) {
                if (PingbackLog.isLocalEnabled()) {
                    PingbackLog.verbose("PingbackManager.", "This Pingback is old enough, dropping.", p);
                }
                if (p.isGuaranteed()) {
                    if (PingbackListFilter.isInCustomList(p)) {
                        if (mmkvDb == null) mmkvDb = new MmkvPingbackStore();
                        mmkvDb.delete(p);
                    } else {
                        sqliteDb.delete(p);
                    }
                }
                // Each drop path reports its own code to the recorder: 5000 here, 1001 for an
                // exhausted retry and 1000 for an item without retry.
                recorder.removeWithPriority(p, 5000);
                continue;
            }
            // This is read before computeDelayTarget below, so it reflects the target from the
            // attempt that just failed.
            if (p.getDelayTargetTime() > schedulingTime) {
                schedulingTime = p.getDelayTargetTime();
            }
            if (p.hasRetry()) {
                if (p.retryIfNeeded()) {
                    recorder.updateWithPriority(p, p.getRetryCount());
                    if (PingbackLog.isLocalEnabled()) {
                        PingbackLog.verbose("PingbackManager.", "Scheduling retry No.", p.getRetryCount(), " ", p);
                    }

                    // Guaranteed retries are rewritten with attempt 0 so the store no longer marks
                    // them as in flight. The filter methods set it back to 1 when the item is
                    // picked up again.
                    if (p.isGuaranteed()) {
                        p.setRetryAttempt(0);
                        if (PingbackListFilter.isInCustomList(p)) {
                            if (mmkvDb == null) mmkvDb = new MmkvPingbackStore();
                            mmkvDb.insert(p);
                        } else {
                            sqliteDb.insert(p);
                        }
                    }
                    // computeDelayTarget returns the new target; the largest one across all
                    // retries becomes a single added alarm.
                    long target = p.computeDelayTarget();
                    maxDelayTime = Math.max(maxDelayTime, target);
                    retrying.add(p);
                } else {
                    recorder.removeWithPriority(p, 1001);
                    if (PingbackLog.isLocalEnabled()) {
                        PingbackLog.debug("PingbackManager.", "Drop pingback after retry ", p, ", ",
                                (e != null ? e.getMessage() : ""));
                    }
                }
            } else {
                recorder.removeWithPriority(p, 1000);
                if (PingbackLog.isLocalEnabled()) {
                    PingbackLog.debug("PingbackManager.", "Drop pingback due to request failure. ", p, ", ",
                            (e != null ? e.getMessage() : ""));
                }
            }
        }
        if (alarmScheduler != null) {
            // The alarm is first moved to the latest old target, then the latest new retry target
            // is added.
            if (schedulingTime > 0) alarmScheduler.rescheduleTo(schedulingTime);
            if (maxDelayTime > 0) alarmScheduler.add(maxDelayTime);
        }

        // mmkvDb is ensured once before the loop. Each retry is saved to the store that its
        // custom-list membership selects.
        if (!retrying.isEmpty()) {
            if (mmkvDb == null) mmkvDb = new MmkvPingbackStore();
            for (Pingback pingback : retrying) {
                if (PingbackListFilter.isInCustomList(pingback)) {
                    PingbackExecutorUtil.savePingback(pingback, mmkvDb);
                } else {
                    PingbackExecutorUtil.savePingback(pingback, sqliteDb);
                }
            }
        }

        scheduleCleanup();
    }

    private void scheduleCleanup() {
        // 做一次清理库的操作
        if (flushPending) return;

        flushPending = true;
        // The cutoff is fixed when the task is queued, not when it runs. Both stores drop rows
        // older than the maximum cache age.
        final long cacheTime = System.currentTimeMillis() - PingbackSettings.getMaxCacheAge();
        PingbackExecutorUtil.executeMisc(new Runnable() {
            @Override
            public void run() {
                sqliteDb.deleteOlderThan(cacheTime);
                if (mmkvDb == null) mmkvDb = new MmkvPingbackStore();
                mmkvDb.deleteOlderThan(cacheTime);
            }
        });
    }

    /**
     * Builds the batch for a policy and never returns null. Policies 6, 5 and 7 return early
     * through the MMKV filter, while the rest fall through to the shared tail, which chooses a
     * filter.
     */
    private List<Pingback> queryPingbacks(int policy, Pingback pingback, long time) {
        boolean append = true;
        List<Pingback> list = null;
        switch (policy) {
            // delay time up: sqlite
            case 0: {
                // Pending items due within 60,000 ms after the alarm are included. An alarm at
                // 1,000,000 fetches everything due up to 1,060,000, so items about to come due go
                // out with this batch.
                long alarmTime = time <= 0 ? System.currentTimeMillis() : time;
                list = sqliteDb.queryPending(alarmTime + 60000L);
                break;
            }
            // a single pingback to store or send
            case 3: {
                // With a null or empty URL the list stays null, so the caller sees the shared
                // empty list. handleQueryResult then stores a non-null pingback.
                if (pingback == null || TextUtils.isEmpty(pingback.getUrl())) {
                    PingbackLog.debug("PingbackManager.", "Pingback with empty url: ", pingback);
                    break;
                }
                int timingPolicy = pingback.getTimingPolicy();
                switch (timingPolicy) {
                    case 0:
                        // The batch is sent once stored items reach queryLimit - 1, so the stored
                        // items plus the new one total at most queryLimit. For example, queryLimit
                        // 10 means 9 stored plus 1 new. Below that, append=false leaves the list
                        // empty and the pingback gets stored.
                        int maxInsertionCount = PingbackSettings.getQueryLimit() - 1;
                        // The store that the new pingback would join is the one counted and
                        // queried.
                        if (PingbackListFilter.isInCustomList(pingback)) {
                            if (mmkvDb == null) mmkvDb = new MmkvPingbackStore();
                            int total = mmkvDb.countByType(timingPolicy);
                            if (total >= maxInsertionCount) {
                                // The time bound is the new pingback's delay added to now. For
                                // example, a delay of 30,000 at a time of 1,000,000 gives
                                // 1,030,000.
                                list = mmkvDb.queryBefore(0, maxInsertionCount,
                                        pingback.getDelay() + System.currentTimeMillis());
                            } else {
                                append = false;
                            }
                        } else {
                            int total = sqliteDb.countByType(timingPolicy);
                            if (total >= maxInsertionCount) {
                                list = sqliteDb.queryBefore(0, maxInsertionCount,
                                        pingback.getDelay() + System.currentTimeMillis());
                            } else {
                                append = false;
                            }
                        }
                        break;
                    case 1:
                        // Policy 1 always appends the new pingback, with up to threshold minus 1
                        // stored ones. A threshold of 5 gives at most 4 stored plus 1 new. With no
                        // MMKV store, the new one goes alone.
                        int pendingMaxCount = PingbackSettings.getThreshold() - 1;
                        if (PingbackListFilter.isInCustomList(pingback)) {
                            if (mmkvDb != null) {
                                list = mmkvDb.queryBefore(1, pendingMaxCount,
                                        System.currentTimeMillis());
                            }
                        } else {
                            list = sqliteDb.queryBefore(1, pendingMaxCount,
                                    System.currentTimeMillis());
                        }
                        break;
                    case 2:
                        // Policy 2 batches only once the stored count reaches threshold minus 1,
                        // taking that many through queryFirst. Below that count, append is false
                        // and the pingback is stored instead.
                        maxInsertionCount = PingbackSettings.getThreshold() - 1;
                        if (PingbackListFilter.isInCustomList(pingback)) {
                            int total = mmkvDb.countByType(timingPolicy);
                            if (total >= maxInsertionCount) {
                                list = mmkvDb.queryFirst(timingPolicy, maxInsertionCount);
                            } else {
                                append = false;
                            }
                        } else {
                            int total = sqliteDb.countByType(timingPolicy);
                            if (total >= maxInsertionCount) {
                                list = sqliteDb.queryFirst(timingPolicy, maxInsertionCount);
                            } else {
                                append = false;
                            }
                        }
                        break;
                    // Unknown timing policies neither query nor append, so the list stays null and
                    // the pingback is stored.
                    default:
                        append = false;
                        break;
                }
                // append is true for policy 1 always, and for policies 0 and 2 only when the
                // stored count reached the limit.
                if (append) {
                    if (list == null) {
                        list = new LinkedList<>();
                    }
                    list.add(pingback);
                }
                try {
                    if (list != null && !list.isEmpty()) {
                        // The loop runs over a copy so that removing items from list cannot throw
                        // ConcurrentModificationException.
                        List<Pingback> dedup = new ArrayList<>(list);
                        for (Pingback p : dedup) {
                            if (PingbackDedup.isDuplicate(dedupRecords, p)) {
                                list.remove(p);
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any Throwable from dedup is only printed. The list keeps the removals made
                    // before the failure and is still returned.
                    e.printStackTrace();
                }
                break;
            }
            // client start: sqlite
            case 1: {
                PingbackLog.debug("PingbackManager.", "启动补投开始:Sqlite");
                // count() covers the whole sqlite store. It is reported to QosMonitor only when
                // positive, so an empty store leaves the last reported value in place.
                int total = sqliteDb.count();
                if (total > 0) {
                    QosMonitor.getInstance().updateRetry(total);
                }
                // Up to the query limit of stored items older than now are replayed at client
                // start.
                list = sqliteDb.queryOlderThan(System.currentTimeMillis(), PingbackSettings.getQueryLimit());
                PingbackLog.debug("PingbackManager.", "启动补投：Sqlite库存总数为：" + total);
                if (PingbackLog.isEnabled()) {
                    if (list == null || list.isEmpty()) {
                        PingbackLog.debug("PingbackManager.", "启动补投：sqlite此次无投递");
                    } else {
                        PingbackLog.debug("PingbackManager.", "启动补投：sqlite此次投递数为：" + list.size());
                    }
                }
                break;
            }
            // delay time up: mmkv
            case 6: {
                // poll from the MMKV store
                long alarmTime = time <= 0 ? System.currentTimeMillis() : time;
                // Policy 6 returns through the MMKV filter here, skipping the shared tail below.
                if (mmkvDb == null) mmkvDb = new MmkvPingbackStore();
                list = mmkvDb.queryPending(alarmTime + 60000L);
                if (list != null) {
                    return filterMmkvPingbacks(list);
                } else {
                    return Collections.emptyList();
                }
            }
            // routine clearance: sqlite
            case 4: {
                // time is the dispatch time passed by scheduleSqliteSweep, and -1 is given as the
                // type argument of queryBefore.
                list = sqliteDb.queryBefore(-1, PingbackSettings.getQueryLimit(), time);
                if (PingbackLog.isEnabled()) {
                    PingbackLog.debug("PingbackManager.", "Sqlite常规清理（success之后）");
                    if (list == null || list.isEmpty()) {
                        PingbackLog.debug("PingbackManager.", "Sqlite常规清理:没有要投递的pingback");
                    } else {
                        PingbackLog.debug("PingbackManager.", "Sqlite常规清理:投递的Pingback数：" + list.size());
                    }
                }
                break;
            }
            // routine clearance: mmkv
            case 5: {
                if (mmkvDb == null) mmkvDb = new MmkvPingbackStore();
                // Same clearance query against the MMKV store, filtered and returned directly.
                List<Pingback> clearance = mmkvDb.queryBefore(-1,
                        PingbackSettings.getQueryLimit(), time);
                if (PingbackLog.isEnabled()) {
                    PingbackLog.debug("PingbackManager.", "MMKV常规清理（success之后）");
                    if (clearance == null || clearance.isEmpty()) {
                        PingbackLog.debug("PingbackManager.", "MMKV常规清理:没有要投递的pingback");
                    } else {
                        PingbackLog.debug("PingbackManager.", "MMKV常规清理:投递的Pingback数：" + clearance.size());
                    }
                }
                if (clearance != null) {
                    return filterMmkvPingbacks(clearance);
                } else {
                    return Collections.emptyList();
                }
            }
            // client start: mmkv
            case 7: {
                PingbackLog.debug("PingbackManager.", "启动补投开始:MMKV");
                // 客户端重启 or client起来 补投请求
                if (mmkvDb == null) mmkvDb = new MmkvPingbackStore();
                int total = mmkvDb.count();
                if (total > 0) {
                    // 如果没有库存数据 则这个值不会被更新
                    QosMonitor.getInstance().updateRetry(total);
                }
                PingbackLog.debug("PingbackManager.", "启动补投：mmkv库存总数为：" + total);
                List<Pingback> mmkvItems = mmkvDb.queryOlderThan(System.currentTimeMillis(), PingbackSettings.getQueryLimit());
                if (mmkvItems == null || mmkvItems.isEmpty()) {
                    PingbackLog.debug("PingbackManager.", "启动补投：mmkv此次无投递");
                } else {
                    PingbackLog.debug("PingbackManager.", "启动补投：mmkv此次投递数为" + mmkvItems.size());
                }
                if (mmkvItems != null) {
                    return filterMmkvPingbacks(mmkvItems);
                } else {
                    return Collections.emptyList();
                }
            }
            default:
                break;
        }

        if (list != null) {
            // A policy-3 custom-list batch came from the MMKV store, or holds only the new
            // pingback, so it is filtered there. Every other list goes through the sqlite filter,
            // which still sends guaranteed custom-list items to MMKV.
            if (policy == 3 && PingbackListFilter.isInCustomList(pingback)) {
                return filterMmkvPingbacks(list);
            }
            return filterSqlitePingbacks(list);
        } else {
            return Collections.emptyList();
        }
        
    }

    /**
     * Modifies the given list in place and returns it: guaranteed items are marked in flight and
     * rewritten, and non-guaranteed stored items are deleted before sending.
     */
    private List<Pingback> filterMmkvPingbacks(List<Pingback> items) {
        List<Pingback> toDelete = new ArrayList<>();
        List<Pingback> failures = new ArrayList<>();
        for (Pingback p : items) {
            if (p.isGuaranteed()) {
                // 未投递->投递中
                if (p.getRetryAttempt() == 1) p.incrementRetry();
                // An item still marked 1 was picked in an earlier pass and neither deleted on
                // success nor reset by onSendFailure, so its retry count rises before it is marked
                // again. Attempt 0 becomes 1 with the count unchanged, while attempt 1 stays 1 and
                // the count goes up by one.
                p.setRetryAttempt(1);

                if (mmkvDb == null) mmkvDb = new MmkvPingbackStore();
                // A failed rewrite of an already-stored item removes it from the batch. A
                // successful first insert assigns the new id, so delete can find the row after
                // success.
                long result = mmkvDb.insert(p);
                if (result <= 0) {
                    // A stored item whose rewrite fails is dropped from the batch. A new item
                    // without an id whose insert fails stays in the batch and is still sent.
                    if (p.hasId()) {
                        failures.add(p);
                    }
                } else if (!p.hasId()) {
                    p.setId(result);
                }
            } else {
                // Non-guaranteed items that were already stored are removed from storage before
                // sending. Ones without an id were never stored and pass through unchanged.
                if (p.hasId()) {
                    toDelete.add(p);
                }
            }
        }
        // delete non-guaranteed
        if (!toDelete.isEmpty()) {
            long deleted = mmkvDb.deleteAll(toDelete);
            // A partial delete drops the whole group from the batch. For example, 3 to delete with
            // 2 deleted removes all 3 from this send.
            if (deleted != toDelete.size()) {
                items.removeAll(toDelete);
            }
        }
        if (!failures.isEmpty()) {
            items.removeAll(failures);
        }

        return items;
    }

    /**
     * Same contract as filterMmkvPingbacks, but deletes and non-custom writes go to the sqlite
     * store.
     */
    private List<Pingback> filterSqlitePingbacks(List<Pingback> items) {
        List<Pingback> toDelete = new ArrayList<>();
        List<Pingback> failures = new ArrayList<>();
        for (Pingback p : items) {
            if (p.isGuaranteed()) {
                // 未投递->投递中
                if (p.getRetryAttempt() == 1) p.incrementRetry();
                p.setRetryAttempt(1);

                long result = -1;
                // Guaranteed custom-list items are written to the MMKV store even when they were
                // read from sqlite. This matches where delete looks for them on success.
                if (PingbackListFilter.isInCustomList(p)) {
                    if (mmkvDb == null) mmkvDb = new MmkvPingbackStore();
                    result = mmkvDb.insert(p);
                } else {
                    result = sqliteDb.insert(p);
                }

                if (result <= 0) {
                    if (p.hasId()) {
                        failures.add(p);
                    }
                } else if (!p.hasId()) {
                    p.setId(result);
                }
            } else {
                if (p.hasId()) {
                    toDelete.add(p);
                }
            }
        }
        // delete non-guaranteed
        if (!toDelete.isEmpty()) {
            // Non-guaranteed items are deleted from sqlite here whatever their custom-list
            // membership, unlike guaranteed writes above.
            long deleted = sqliteDb.deleteAll(toDelete);
            if (deleted != toDelete.size()) {
                items.removeAll(toDelete);
            }
        }
        if (!failures.isEmpty()) {
            items.removeAll(failures);
        }

        return items;
    }

    /**
     * Returns the live set rather than a copy, so changes by callers affect later dedup checks.
     */
    public HashSet<DedupRecord> getDedupRecords() {
        return dedupRecords;
    }

    /**
     * Never creates the manager. Returns null until getInstance has run.
     */
    public static PingbackManager getExistingInstance() {
        return instance;
    }

}
