/*
 * Takes pingbacks in, checks them, and on a background executor decides whether to send them now,
 * together with stored ones that are due, or to store them and schedule a later delivery. Each
 * send reports back through one shared callback: success recycles the batch and tells DelayManager
 * what was sent, while failure drops old or exhausted entries, stores retries and moves the
 * alarms. The static fields are replaced once by init, so calls made before init read and write
 * the dummy data source and skip every DelayManager step. In debug builds a pingback added before
 * init is logged as an error, and startPingback throws.
 */
package org.velreren.android.pingback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.velreren.android.pingback.config.PingbackConfiguration;
import org.velreren.android.pingback.context.PingbackContext;
import org.velreren.android.pingback.context.PingbackContextEmptyImpl;
import org.velreren.android.pingback.context.PingbackContextHolder;
import org.velreren.android.pingback.exception.PingbackRuntimeException;
import org.velreren.android.pingback.interceptor.PingbackInterceptor;
import org.velreren.android.pingback.internal.DelayManager;
import org.velreren.android.pingback.internal.PingbackMonitor;
import org.velreren.android.pingback.internal.db.DummyPingbackDataSource;
import org.velreren.android.pingback.internal.db.PingbackDataSource;
import org.velreren.android.pingback.internal.db.PingbackRepository;
import org.velreren.android.pingback.internal.executor.PingbackExecutorUtil;
import org.velreren.android.pingback.internal.executor.PingbackRunnable;
import org.velreren.android.pingback.internal.logger.PingbackLog;
import org.velreren.android.pingback.internal.qos.QosMonitor;
import org.velreren.android.pingback.internal.sender.SenderCallback;
import org.velreren.android.pingback.internal.utils.AlarmTools;
import org.velreren.android.pingback.internal.utils.PingbackNetworkUtils;
import org.velreren.android.pingback.internal.utils.StringUtils;

/* package */ final class PingbackManagerInternal {
    private static final String TAG = "PingbackManager.PingbackManagerTag";

    /**
     * Set only inside the synchronized init, but read without a lock by check and startPingback.
     */
    private static boolean isInitialized = false;
    @SuppressLint("StaticFieldLeak")
    private static volatile PingbackManagerInternal mInstance;
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;
    /**
     * Both defaults stay in place until init finds a Context; until then, every count, query, save
     * and delete goes to the dummy data source.
     */
    private static PingbackContext mPingbackContext = PingbackContextEmptyImpl.getInstance();
    private static PingbackDataSource mPingbackDataSource = DummyPingbackDataSource.getInstance();
    /**
     * Stays null until init has a Context, which is why every use below checks for null first.
     */
    @SuppressLint("StaticFieldLeak")
    private static DelayManager mDelayManager;
    private static PingbackMonitor mPingbackMonitor = PingbackMonitor.getInstance();

    /**
     * Passed to every sendPingbacks call in this class, so every send outcome ends in handleError
     * or handleSuccess.
     */
    private SenderCallback mCallback = new SenderCallback() {
        @Override
        public void onFailure(List<Pingback> failedPingbackList, Exception e) {
            handleError(failedPingbackList, e);
        }

        @Override
        public void onSuccess(List<Pingback> pingbackList) {
            handleSuccess(pingbackList);
        }
    };
    /**
     * Interceptors are consulted in the order they were added.
     */
    private ArrayList<PingbackInterceptor> mInterceptors = new ArrayList<>(5);

    private PingbackManagerInternal() {
        /* do nothing */
        /* prohibit */
    }

    /**
     * Returns false to stop the pingback before any background work is posted. A null pingback is
     * rejected only for ADD, because the scheduled and startup triggers pass null on purpose. In
     * debug builds a null ADD or an empty URL throws instead of returning false.
     */
    private boolean check(PbTrigger caller, Pingback pingback) {
        // debug 阶段提前发现
        if (!isInitialized && PingbackLog.isDebug()) {
            PingbackLog.e(TAG, "Do pingback before initialized.");
            PingbackLog.e(TAG, new RuntimeException(String.valueOf(pingback)));
        }

        if (caller == PbTrigger.ADD && pingback == null) {
            PingbackLog.d(TAG, "Added a null Pingback!");
            // Pingback 无必要不允许传空
            if (PingbackLog.isDebug()) {
                throw new PingbackRuntimeException("Added a null pingback!");
            }
            return false;
        }

        // A rejected pingback is recycled here, so the caller must not use it after a false
        // result.
        if (!PingbackConfiguration.canSend(mContext)) {
            PingbackLog.d(TAG, "Pingback Switch is OFF.");
            if (pingback != null) {
                pingback.recycle();
            }
            return false;
        }

        if (pingback != null && StringUtils.isEmpty(pingback.getUrl())) {
            PingbackLog.d(TAG, "Pingback with empty url: ", pingback);
            // Recycled before the debug throw, so the object is released in both build types.
            pingback.recycle();
            if (PingbackLog.isDebug()) {
                // XXX: every pingback should have url
                throw new IllegalArgumentException("PM_empty_url_pingback");
            }
            return false;
        }

        return true;
    }

    /**
     * 删除不需要的，过滤
     *
     * @param pingbacks 离线的pingback
     * @return 新的待发送列表
     */
    private List<Pingback> deleteAndFilter(List<Pingback> pingbacks) {
        // Collects the entries that carry a valid id and deletes them from storage before the
        // batch is sent. If the number of deleted rows differs from the number collected, every
        // one of them is removed from the list, and only the entries without an id are sent.
        // Example: three stored entries plus one new one, delete returns 2, and the list shrinks
        // to the new one alone. The list passed in is changed in place and returned.
        List<Pingback> deleted = new ArrayList<>();
        for (Pingback pingback : pingbacks) {
            if (pingback.hasValidId()) {
                deleted.add(pingback);
            }
        }
        if (!deleted.isEmpty()) {
            int rows = mPingbackDataSource.deletePingbacks(deleted);
            if (rows != deleted.size()) {
                pingbacks.removeAll(deleted);
            }
        }
        return pingbacks;
    }

    /**
     * Returns true when no interceptor is registered. The first interceptor that returns false
     * stops the loop, so later interceptors never see that pingback.
     */
    private boolean doInterceptPingback(Pingback pingback) {
        if (mInterceptors.isEmpty()) {
            return true;
        }
        int size = mInterceptors.size();
        for (int i = 0; i < size; i++) {
            PingbackInterceptor interceptor = mInterceptors.get(i);
            if (!interceptor.intercept(pingback)) {
                PingbackLog.d(TAG, "Interceptor returned false!");
                return false;
            }
        }
        return true;
    }

    /**
     * Double-checked locking. The volatile field makes a second thread see the fully built
     * instance.
     */
    public static PingbackManagerInternal getInstance() {
        if (mInstance == null) {
            synchronized (PingbackManagerInternal.class) {
                if (mInstance == null) {
                    mInstance = new PingbackManagerInternal();
                }
            }
        }
        return mInstance;
    }

    /**
     * 处理时间是否满足
     */
    private List<Pingback> getPendingPingbacks(PbTrigger caller, Pingback pingback, long targetTime) {
        // Returns an empty list when nothing should go out now, and the caller then stores the
        // pingback. For ADD the send policy decides. IMMEDIATELY always sends the current pingback
        // plus stored entries of the same policy that are due now, up to the limit. DELAY and
        // ACCUMULATE send only once the stored count plus the current one reaches the limit.
        // Example: with a limit of 10 and 9 stored ACCUMULATE entries, the count reaches 10, so up
        // to 10 stored entries plus the new one go out together.
        List<Pingback> pendings = null;
        int ordinal;
        int limit;
        switch (caller) {
            case ADD:
                if (pingback == null || TextUtils.isEmpty(pingback.getUrl())) {
                    PingbackLog.d(TAG, "Pingback with empty url: ", pingback);
                    break;
                }
                PbSendPolicy policy = pingback.getSendPolicy();
                boolean addCurrent = false;
                ordinal = policy.ordinal();
                limit = PingbackConfiguration.getPingbackLimitNum(mContext);
                switch (policy) {
                    case IMMEDIATELY:
                        addCurrent = true;
                        pendings = mPingbackDataSource.getPingbacks(ordinal, limit, System.currentTimeMillis());
                        break;
                    case DELAY:
                        // Adds 1 because the current pingback is not stored yet.
                        int currentCount = mPingbackDataSource.getPingbackCount(ordinal) + 1;
                        if (currentCount >= limit) {
                            addCurrent = true;
                            long end = pingback.getDelayTimeMillis() + System.currentTimeMillis();
                            // The window reaches as far as this pingback's own delay, so entries
                            // due before it are sent in the same batch.
                            pendings = mPingbackDataSource.getAllDelayed(end);
                        }
                        break;
                    case ACCUMULATE:
                        currentCount = mPingbackDataSource.getPingbackCount(ordinal) + 1;
                        if (currentCount >= limit) {
                            addCurrent = true;
                            pendings = mPingbackDataSource.getPingbacks(ordinal, limit);
                        }
                        break;
                }
                if (addCurrent) {
                    // A null result from the data source still lets the current pingback go out,
                    // in a new list that holds only it.
                    if (pendings == null) {
                        pendings = new LinkedList<>();
                    }
                    pendings.add(pingback);
                }
                break;
            // Both triggers come without a pingback. A non-positive target time falls back to now.
            case DELAY_TIME_UP:
            case CLIENT_START:
                if (targetTime <= 0) {
                    targetTime = System.currentTimeMillis();
                }
                // include everything due within the next minute
                long end = targetTime + 60000L;
                pendings = mPingbackDataSource.getAllDelayed(end);
                break;
        }

        // Any trigger not handled above, such as RETRY, leaves pendings null and gets an empty
        // list.
        if (pendings != null) {
            pendings = deleteAndFilter(pendings);
            return pendings;
        }
        return Collections.emptyList();
    }

    static PingbackContext getPingbackContext() {
        return mPingbackContext;
    }

    /**
     * 发送失败的pingback,判断能否重试<br>
     * 若重试超过次数和时长，则删除<br>
     */
    private void handleError(List<Pingback> failedPingbackList, Exception e) {
        // The monitor is told before the empty check, so an empty or null failure is still
        // reported.
        mPingbackMonitor.onFailure(failedPingbackList);
        if (failedPingbackList == null || failedPingbackList.isEmpty()) {
            return;
        }

        List<Pingback> savedForFailure = new ArrayList<>();
        // pingbacks created more than 7 days ago are dropped
        long retryDead = System.currentTimeMillis() - 604800000L;
        // Despite their names, both values end up as the largest time seen in the loop. A value of
        // 0 means no failed pingback supplied one.
        long earliestSendTargetTime = 0L;
        long earliestRetryTargetTime = 0L;
        for (Pingback pingback : failedPingbackList) {
            long createTime = pingback.getCreateAt();
            // A create time of 0 or less never triggers the age drop.
            if (createTime > 0 && createTime < retryDead) {
                PingbackLog.v(TAG, "This Pingback is old enough, dropping.", pingback);
                mPingbackMonitor.onDiscard(pingback, 5000);
                continue;
            }

            if (pingback.getSendTargetTimeMillis() > earliestSendTargetTime) {
                earliestSendTargetTime = pingback.getSendTargetTimeMillis();
            }

            // Only retry pingbacks can survive a failure. All others are discarded immediately
            // below.
            if (pingback.isRetryPingback()) {
                // handleRetry decides whether this pingback gets another attempt. If it returns
                // false, the pingback is discarded.
                if (pingback.handleRetry()) {
                    // retry callback
                    mPingbackMonitor.onRetry(pingback, pingback.getRetryCount());
                    PingbackLog.v(TAG, "Scheduling retry No.", pingback.getRetryCount(), " ", pingback);
                    savedForFailure.add(pingback);
                    // The new send time is stored in the pingback before it is saved, and it also
                    // feeds the retry alarm computed below.
                    long retryTargetTime = pingback.updateSendTargetTime();
                    if (retryTargetTime > earliestRetryTargetTime) {
                        earliestRetryTargetTime = retryTargetTime;
                    }
                } else {
                    mPingbackMonitor.onDiscard(pingback, 1001);
                    PingbackLog.d(TAG, "Drop pingback after retry ", pingback, ", ", e != null ? e.getMessage() : "");
                }
                continue;
            }
            mPingbackMonitor.onDiscard(pingback, 1000);
            PingbackLog.d(TAG, "Drop pingback due to request failure. ", pingback, ", ", e != null ? e.getMessage() : "");
        }

        // retry then delay all other pending pingbacks
        if (mDelayManager != null) {
            // The reset with the send time runs before the retry time is added, so the retry alarm
            // is registered after the reset.
            if (earliestSendTargetTime > 0) {
                mDelayManager.stripAndReset(earliestSendTargetTime);
            }
            if (earliestRetryTargetTime > 0) {
                mDelayManager.add(earliestRetryTargetTime);
            }
        }

        if (!savedForFailure.isEmpty()) {
            // Saved through the executor utility, so a later scheduled trigger can load these
            // retries again.
            PingbackExecutorUtil.savePingbacks(savedForFailure, mPingbackDataSource);
        }
    }

    /**
     * 异步发送，若不需要则存储
     *
     * @param caller     调用来源
     * @param pingback   待添加
     * @param targetTime 触发时间
     */
    private void handlePingbackInBackground(final PbTrigger caller, final Pingback pingback, final long targetTime) {
        // Runs on the calling thread before the post, so the debug exceptions thrown by check
        // reach the caller.
        if (!check(caller, pingback)) {
            return;
        }

        PingbackExecutorUtil.post(new PingbackRunnable(pingback) {
            @Override
            public void run() {
                mPingbackMonitor.onHandlePingback(pingback, caller);
                PingbackLog.d(TAG, "handlePingbacks from: ", caller, " Pingback: ", pingback, " targetTime: ", targetTime);
                if (pingback != null) {
                    // An interceptor that returns false ends the task without saving or recycling
                    // the pingback.
                    if (!doInterceptPingback(pingback)) {
                        return;
                    }
                    pingback.resetId();
                }

                // Without network, a new pingback is stored and waits for a later trigger.
                // Scheduled and startup runs just return, and stored entries stay where they are.
                // If there is no Context, the network test is skipped.
                if (mContext != null && !PingbackNetworkUtils.isNetAvailable(mContext)) {
                    if (pingback != null) {
                        PingbackLog.v(TAG, "No network, save ", pingback);
                        mPingbackDataSource.saveOrUpdateOne(pingback);
                        pingback.recycle();
                    }
                    return;
                }

                List<Pingback> pendings = preparePingbacks(caller, pingback, targetTime);
                if (PingbackLog.isDebug()) {
                    PingbackLog.v(TAG, "Pingbacks ready to send: ", pendings.size(), " ", pendings);
                } else {
                    PingbackLog.d(TAG, "Pingbacks ready to send: ", pendings.size(), " Pingbacks.");
                }
                // Nothing due now, so the pingback is stored or the alarm is reset, depending on
                // the trigger.
                if (!pendings.isEmpty()) {
                    PingbackExecutorUtil.sendPingbacks(pendings, mCallback);
                } else {
                    storePingbackForScheduling(caller, pingback, targetTime);
                }
            }
        });
    }

    /**
     * The monitor is told first, even about an empty list. A non-empty batch is handed to
     * DelayManager and then recycled one entry at a time, so these objects must not be used after
     * this call.
     */
    private void handleSuccess(List<Pingback> pingbackList) {
        mPingbackMonitor.onSuccess(pingbackList);
        if (pingbackList == null || pingbackList.isEmpty()) {
            return;
        }

        if (mDelayManager != null) {
            mDelayManager.findMaxToDelete(pingbackList);
        }
        PingbackLog.v(TAG, "===== ", pingbackList.size(), " pingbacks sent.");
        for (Pingback pingback : pingbackList) {
            PingbackLog.d(TAG, "Pingback success ", pingback);
            pingback.recycle();
        }
        PingbackLog.v(TAG, "============");
    }

    /**
     * Only the first call has any effect. The application Context comes from the argument, or else
     * from the PingbackContext. If neither yields one, the data source stays the dummy and
     * DelayManager stays null, but the class is still marked initialized.
     */
    static synchronized void init(Context context, PingbackContext pingbackContext) {
        if (isInitialized) {
            return;
        }
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
        mPingbackContext = pingbackContext;
        if (mContext == null) {
            mContext = mPingbackContext.getContext().getApplicationContext();
        }
        if (mContext != null) {
            mPingbackDataSource = new PingbackRepository(mContext);
            mDelayManager = new DelayManager(mContext);
            // Turns on the receiver that stop later turns off.
            AlarmTools.updatePingbackReceiverEnableState(mContext, true);
            PingbackExecutorUtil.setDataSource(mPingbackDataSource);
        }
        mPingbackMonitor.start();
        isInitialized = true;
    }

    private List<Pingback> preparePingbacks(PbTrigger current, Pingback pingback, long targetTime) {
        return getPendingPingbacks(current, pingback, targetTime);
    }

    /**
     * 没有待发送的pingback时，存储并安排之后的发送
     */
    private void storePingbackForScheduling(PbTrigger caller, Pingback pingback, long targetTime) {
        // RETRY and ADD save the pingback. A DELAY pingback gets its target time recomputed first,
        // so the stored row holds its due time. When the save returns an id of 0 or less, the
        // pingback is sent at once with its delay set to zero. After a successful save, a DELAY
        // pingback gets an alarm, an ACCUMULATE pingback waits for the count to reach the limit,
        // and any other policy takes the break below.
        switch (caller) {
            case RETRY:
            case ADD:
                if (pingback != null) {
                    PbSendPolicy policy = pingback.getSendPolicy();
                    if (policy == PbSendPolicy.DELAY) {
                        pingback.updateSendTargetTime();
                    }
                    long id = mPingbackDataSource.saveOrUpdateOne(pingback);
                    if (id > 0) {
                        PingbackLog.v(TAG, "persist pingback from add id: ", String.valueOf(id));
                    }
                    if (id <= 0) {
                        // 保存失败立即发送
                        pingback.setDelayTimeMillis(0L);
                        PingbackExecutorUtil.sendPingbacks(Collections.singletonList(pingback), mCallback);
                    } else {
                        // 保存成功
                        if (policy == PbSendPolicy.DELAY) {
                            if (mDelayManager != null) {
                                mDelayManager.add(pingback.getSendTargetTimeMillis());
                            }
                        } else if (policy == PbSendPolicy.ACCUMULATE) {
                            // persisted, sent once enough have accumulated
                        } else {
                            // This break leaves the switch, so pingbacks with other policies are
                            // not recycled here.
                            break;
                        }
                        pingback.recycle();
                    }
                }
                break;
            // A scheduled run found nothing due, so the alarm is reset from the target time.
            case DELAY_TIME_UP:
                PingbackLog.v(TAG, "DELAY_TIME_UP query nothing by time: ", targetTime, " and resetAlarm");
                if (mDelayManager != null) {
                    mDelayManager.stripAndReset(targetTime);
                }
                break;
            case CLIENT_START:
                PingbackLog.v(TAG, "CLIENT_START query nothing by time:", targetTime);
                break;
        }
    }

    /**
     * A null interceptor is ignored. The same interceptor added twice is consulted twice.
     */
    void addInterceptor(PingbackInterceptor interceptor) {
        if (interceptor == null) {
            return;
        }
        mInterceptors.add(interceptor);
    }

    void addPingback(final Pingback pingback) {
        // The monitor counts the pingback before check runs, so rejected pingbacks are counted
        // too.
        mPingbackMonitor.onAdd(pingback);
        handlePingbackInBackground(PbTrigger.ADD, pingback, 0L);
    }

    /**
     * A non-positive target time becomes now. The background task counts stored DELAY entries. If
     * there are none, or the data source is null, it only resets the alarm. Otherwise it starts a
     * DELAY_TIME_UP run, which check and the executor handle as a second step.
     */
    void handlePingbackScheduled(final long targetTime) {
        final long finalTargetTime;
        if (targetTime <= 0) {
            finalTargetTime = System.currentTimeMillis();
        } else {
            finalTargetTime = targetTime;
        }
        PingbackExecutorUtil.post(new Runnable() {
            @Override
            public void run() {
                if (mPingbackDataSource == null || mPingbackDataSource.getPingbackCount(PbSendPolicy.DELAY.ordinal()) <= 0) {
                    if (mDelayManager != null) {
                        mDelayManager.stripAndReset(finalTargetTime);
                    }
                    PingbackLog.v(TAG, "reset alarm handlePingbackScheduled, not fit duration from ", finalTargetTime);
                } else {
                    handlePingbackInBackground(PbTrigger.DELAY_TIME_UP, null, finalTargetTime);
                    PingbackLog.v(TAG, "handlePingbackScheduled, has task, from ", finalTargetTime);
                }

            }
        });
    }

    /**
     * 启动并立马发送
     */
    void startPingback() {
        // Release builds go on without init, and then run against the dummy data source with no
        // DelayManager.
        if (!isInitialized && PingbackLog.isDebug()) {
            throw new PingbackRuntimeException("PingbackManager should be initialized first");
        }
        mPingbackMonitor.start();
        // Uses the Context from PingbackContextHolder rather than the one stored by init.
        AlarmTools.updatePingbackReceiverEnableState(PingbackContextHolder.getContext(), true);
        QosMonitor.getInstance().sendPingback();
        handlePingbackInBackground(PbTrigger.CLIENT_START, null, System.currentTimeMillis());
    }

    /**
     * Cancels the alarms, turns off the receiver and resets the monitor. Stored pingbacks and the
     * initialized flag are kept, so startPingback can turn delivery back on without another init.
     */
    public void stop() {
        if (mDelayManager != null) {
            mDelayManager.cancelAll();
        }
        AlarmTools.updatePingbackReceiverEnableState(mContext, false);
        mPingbackMonitor.reset();
    }

}
