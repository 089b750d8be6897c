/*
 * Keeps a list of wall-clock target times, earliest first, together with a background handler
 * thread that fires delivery alarms and periodic sweeps. add merges a new target into the list and
 * re-arms a single alarm message (what 1) for the earliest upcoming time. When the alarm fires,
 * the handler asks the default PingbackManagerImpl to schedule delivery for that target. The what
 * 2 and what 3 sweep messages are queued with the configured sweep interval and both call
 * sweepIfDue. Every handler path returns early when there is no network.
 */
package org.velreren.android.pingback;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.velreren.android.pingback.context.ContextHolder;
import org.velreren.android.pingback.internal.PingbackSettings;
import org.velreren.android.pingback.internal.utils.PingbackNetworkUtils;
import org.velreren.android.pingback.internal.log.PingbackLog;

/**
 * 目标时间节点调度管理器<br>
 * 处理定时任务相关性，比如延迟提交，定时清理等
 */
class ScheduleManager {
    /**
     * Target times in milliseconds since the epoch, earliest first. add and rescheduleTo are
     * synchronized and change the list; nextTargetTime also changes it, but only when called from
     * add under the same lock.
     */
    private LinkedList<Long> targetTimes;
    private Handler handler;

    ScheduleManager() {
        targetTimes = new LinkedList<>();
        // A dedicated looper thread at background priority, started here, runs every scheduled
        // message.
        HandlerThread thread = new HandlerThread("pb-delay-handler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new DelayHandler(thread.getLooper());
    }

    private static final class DelayHandler extends Handler {
        private DelayHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // 1 is the delivery alarm carrying its target time; 2 and 3 are the two sweep
            // messages. Any other code is ignored.
            if (msg.what == 1) {
                handleAlarm(msg);
            } else if (msg.what == 2) {
                handleDbSweep();
            } else if (msg.what == 3) {
                handleMmkvSweep();
            }
        }

        /**
         * Returns null when the default manager is some other PingbackApi implementation, and the
         * message is then ignored.
         */
        private PingbackManagerImpl getManagerImpl() {
            PingbackApi manager = PingbackManager2.getDefaultManager();

            if (manager instanceof PingbackManagerImpl) {
                return (PingbackManagerImpl) manager;
            }

            return null;
        }

        private void handleDbSweep() {
            if (!PingbackNetworkUtils.isNetAvailable(ContextHolder.getContext())) {
                return;
            }

            PingbackManagerImpl manager = getManagerImpl();

            if (manager != null) {
                manager.sweepIfDue();
            }
        }

        private void handleMmkvSweep() {
            if (!PingbackNetworkUtils.isNetAvailable(ContextHolder.getContext())) {
                return;
            }

            PingbackManagerImpl manager = getManagerImpl();

            if (manager != null) {
                manager.sweepIfDue();
            }
        }

        private void handleAlarm(Message msg) {
            if (!PingbackNetworkUtils.isNetAvailable(ContextHolder.getContext())) {
                return;
            }
            Long target;
            target = (Long) msg.obj;
            // A message without a target time uses the current time.
            if (target == null) {
                target = System.currentTimeMillis();
            }

            PingbackManagerImpl pm = getManagerImpl();

            if (pm != null) {
                pm.scheduleDelivery(target);
            }
        }
    }

    /**
     * Converts the wall-clock target into an uptime deadline. For example, a target 10 s ahead
     * posts at uptimeMillis() + 10000, while a past target gives a negative delay and the message
     * runs at once.
     */
    private void scheduleAlarm(long targetTime) {
        long now = System.currentTimeMillis();
        long delay = (targetTime - now);
        if (PingbackLog.isLocalEnabled()) {
            PingbackLog.verbose("PingbackManager.ScheduleManager", "Schedule next alarm: ",
                    targetTime, "(", delay, ")");
        }
        handler.sendMessageAtTime(handler.obtainMessage(1, targetTime),
                SystemClock.uptimeMillis() + delay);
    }

    private void cancelScheduled() {
        if (PingbackLog.isLocalEnabled()) {
            PingbackLog.verbose("PingbackManager.ScheduleManager", "Removing previous messages...");
        }
        // Each scheduleAlarm call in this class is preceded by this removal, so at most one alarm
        // message is queued at a time.
        handler.removeMessages(1);
    }

    /**
     * 增加一个新的目标时间
     */
    public synchronized void add(long targetTime) {
        // Compares the new time with the head using a 5 s window. With head 100000, the value
        // 93000 becomes the new head and 103000 replaces the head. Values from 95000 to 100000
        // inclusive, such as 96000 or 100000 itself, match no branch and are not stored. Later
        // times are merged against the tail the same way.
        long newFirstTime = -1;
        if (targetTimes.isEmpty()) {
            targetTimes.addFirst(targetTime);
            newFirstTime = targetTime;
        } else {
            long first = targetTimes.getFirst();
            final int delta = 5 * 1000;
            if (targetTime < first - delta) {
                newFirstTime = targetTime;
                targetTimes.addFirst(targetTime);
            } else if (targetTime <= first + delta && targetTime > first) {
                targetTimes.removeFirst();
                newFirstTime = targetTime;
                targetTimes.addFirst(targetTime);
            } else if (targetTime > first + delta) {
                // With a single entry, the new time goes after it. With more entries it is
                // compared with the tail.
                if (targetTimes.size() == 1) {
                    targetTimes.addLast(targetTime);
                } else {
                    long last = targetTimes.getLast();
                    // A time more than 5 s before the tail is added and the list re-sorted, so it
                    // may land between existing entries.
                    if (targetTime < last - delta) {
                        targetTimes.addLast(targetTime);
                        Collections.sort(targetTimes);
                    } else if (targetTime <= last + delta && targetTime > last) {
                        targetTimes.removeLast();
                        targetTimes.addLast(targetTime);
                    } else if (targetTime > last + delta) {
                        targetTimes.addLast(targetTime);
                        // This branch and the one before the tail sort; the others insert at an end.
                        Collections.sort(targetTimes);
                    }
                }
            }
        }

        // newFirstTime stays -1 unless the head changed. A non-positive target also takes the else
        // branch.
        if (newFirstTime > 0) {
            if (PingbackLog.isLocalEnabled()) {
                PingbackLog.verbose("PingbackManager.ScheduleManager", "New targetTime added.");
            }
            cancelScheduled();

            scheduleAlarm(newFirstTime);
        } else {
            if (PingbackLog.isLocalEnabled()) {
                PingbackLog.verbose("PingbackManager.ScheduleManager", "No need to update alarm.");
            }
            // 没有增加延迟，但时刻表可能已经包含过期的时刻点，所以需要更新下当前闹钟
            long t = nextTargetTime();
            // nextTargetTime removes expired heads first. It returns 0 only when the list is
            // empty.
            if (t > 0) {
                cancelScheduled();

                scheduleAlarm(t);
            }
        }

        if (PingbackLog.isEnabled()) {
            PingbackLog.verbose("PingbackManager.ScheduleManager", "[AFTER ADD] Current mTargetTimeList: ",
                    String.valueOf(targetTimes));
        }
    }

    /**
     * 这里留个缓冲空间
     */
    private long nextTargetTime() {
        // Times within 500 ms of now count as expired and are removed. If that empties the list,
        // the method returns a fallback 2.5 s from now (now already includes the 500 ms), and that
        // fallback is not added to the list.
        long fix = 500;
        long now = System.currentTimeMillis() + fix;
        long target = 0;
        while (!targetTimes.isEmpty()) {
            Long queuedTime = targetTimes.getFirst();
            if (queuedTime > now) {
                target = queuedTime;
                break;
            } else {
                targetTimes.removeFirst();
                if (targetTimes.isEmpty()) {
                    target = now + 2 * 1000;
                }
            }
        }

        return target;
    }

    /**
     * 延迟任务不才刷新alarm(先删除目标点，然后再检查）
     */
    void updateAlarmFromPingbacks(List<Pingback> pingbacks) {
        // Only delayed pingbacks count, and the largest delay target decides. A list with no
        // delayed pingback leaves the alarm untouched.
        long max = 0;
        for (Pingback p : pingbacks) {
            if (p.isDelayed() && p.getDelayTargetTime() > max) max = p.getDelayTargetTime();
        }
        if (max > 0) {
            PingbackLog.verbose("PingbackManager.ScheduleManager", "Update alarm to match the max targetTime: ", max);
            rescheduleTo(max);
        }
    }

    /**
     * Cancels the alarm, drops every queued time at or before the later of targetTime and now,
     * then arms for the first later time. If no time is later, the list ends empty and no alarm is
     * set. Example: [5, 12, 20] s with target 12 drops 5 and 12 and arms 20.
     */
    synchronized void rescheduleTo(long targetTime) {
        cancelScheduled();

        if (targetTimes.isEmpty()) {
            return;
        } else {
            long now = System.currentTimeMillis();
            if(targetTime < now) targetTime = now;
            for (Iterator<Long> it = targetTimes.iterator(); it.hasNext(); ) {
                long queuedTime = it.next();
                if (queuedTime > targetTime) {
                    scheduleAlarm(queuedTime);
                    break;
                } else {
                    it.remove();
                }
            }
        }

        if (PingbackLog.isEnabled()) {
            PingbackLog.verbose("PingbackManager.ScheduleManager", "Current queued timestamp: ", String.valueOf(targetTimes));
        }
    }

    public Handler getHandler(){
        return handler;
    }

    /**
     * Removing pending what 2 messages keeps one sweep queued, and each call restarts the interval
     * from now.
     */
    public void scheduleDbSweep(){
        handler.removeMessages(2);
        long sweepInterval = PingbackSettings.getSweepInterval();
        handler.sendEmptyMessageDelayed(2, sweepInterval);
    }

    /**
     * Same as scheduleDbSweep, but for what 3, which leads to the same sweepIfDue call.
     */
    public void scheduleMmkvSweep() {
        handler.removeMessages(3);
        long sweepInterval = PingbackSettings.getSweepInterval();
        handler.sendEmptyMessageDelayed(3, sweepInterval);
    }
}
