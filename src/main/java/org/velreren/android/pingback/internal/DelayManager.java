/*
 * Tracks the send times of delayed pingbacks and keeps one alarm that broadcasts a DELAY_TIME_UP
 * intent to PingbackReceiver. add merges each new time into a list, where a time within
 * MIN_INTERVAL of the first or last entry is folded into it, and re-arms the alarm only when the
 * first entry changes. stripAndReset, called directly or through findMaxToDelete, drops every time
 * that is not later than the given time or now, and arms the alarm for the next one left. Both
 * methods lock on this instance while they touch the list.
 */
package org.velreren.android.pingback.internal;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.velreren.android.pingback.PbSendPolicy;
import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.PingbackReceiver;
import org.velreren.android.pingback.internal.logger.PingbackLog;
import org.velreren.android.pingback.internal.utils.AlarmTools;

public class DelayManager {

    // Any two delay events that arrive within MIN_INTERVAL ms of each other should be merged into a single event.
    private static final long MIN_INTERVAL = 5000L;
    private static final String TAG = "PingbackManager.DelayManager";

    private Context mContext;
    private AlarmManager mAlarmManager;

    // This list holds the target times of DELAY events. The target times in this list will be updated if a new target
    // time with an earlier time arrives.
    private LinkedList<Long> mTargetTimeList;

    @SuppressLint("WrongConstant")
    public DelayManager(Context context) {
        mTargetTimeList = new LinkedList<>();
        mContext = context;
        mAlarmManager = AlarmTools.getAlarmManager(mContext);
    }

    /**
     * Android ignores intent extras when matching PendingIntents, so the -1 target time still
     * matches an alarm that was set with a real time.
     */
    private static void cancelAlarm(Context context) {
        PendingIntent sender = getPendingIntent(context, -1L, true);
        if (sender != null) {
            AlarmTools.cancel(context, sender);
        }
    }

    private static PendingIntent getPendingIntent(Context context, long targetTime, boolean createNew) {
        Intent intent = new Intent(context, PingbackReceiver.class);
        intent.setAction("org.velreren.android.pingback.action.DELAY_TIME_UP");
        intent.putExtra("pingback_target_time", targetTime);
        return AlarmTools.pendingBroadcastFromIntent(context, intent, createNew);
    }

    /**
     * Errors are logged and rethrown only when PingbackLog is in debug mode, so otherwise a failed
     * alarm does not reach the caller.
     */
    private static void startAlarm(Context context, AlarmManager alarmManager, long targetTime) {
        try {
            PingbackLog.v(TAG, "Starting new alarm: ", targetTime, "(", (targetTime - System.currentTimeMillis()), ")");
            PendingIntent sender = getPendingIntent(context, targetTime, false);
            AlarmTools.start(context, sender, targetTime);
            // RTC uses wall-clock time, matching targets taken from System.currentTimeMillis, and
            // does not wake the device.
            alarmManager.set(AlarmManager.RTC, targetTime, sender);
        } catch (Exception e) {
            PingbackLog.e(TAG, e);
            if (PingbackLog.isDebug()) {
                throw e;
            }
        }
    }

    /**
     * Example with list [10000]: 4000 becomes the new head and the alarm moves to it; 7000 falls
     * inside the 5000 window and is dropped; 12000 replaces 10000 and the alarm moves to 12000;
     * 20000 is appended and the alarm stays.
     */
    public void add(long targetTime) {
        synchronized (this) {
            if (mTargetTimeList.isEmpty()) {
                mTargetTimeList.addFirst(targetTime);
            } else {
                long firstTargetTime = mTargetTimeList.getFirst();
                if (targetTime < firstTargetTime - MIN_INTERVAL) {
                    mTargetTimeList.addFirst(targetTime);
                } else if (targetTime <= firstTargetTime) {
                    // Same targetTime or new targetTime is earlier but in range, do nothing
                    targetTime = -1L;
                } else if (targetTime <= firstTargetTime + MIN_INTERVAL) {
                    mTargetTimeList.removeFirst();
                    mTargetTimeList.addFirst(targetTime); // Replace old the earliest alarm with this one
                } else {
                    // Later times are checked only against the last entry: with [10000, 30000],
                    // 22000 is added and the list sorted, 27000 is dropped, 33000 replaces 30000
                    // and 40000 is appended.
                    if (mTargetTimeList.size() == 1) {
                        mTargetTimeList.addLast(targetTime);
                    } else {
                        long lasetTargetTime = mTargetTimeList.getLast();
                        if (targetTime < lasetTargetTime - MIN_INTERVAL) {
                            mTargetTimeList.addLast(targetTime);
                            Collections.sort(mTargetTimeList);
                        } else if (targetTime <= lasetTargetTime) {
                            // Same targetTime or new targetTime is earlier but in range, do nothing
                        } else if (targetTime > lasetTargetTime + MIN_INTERVAL) {
                            mTargetTimeList.addLast(targetTime);
                            Collections.sort(mTargetTimeList);
                        } else {
                            mTargetTimeList.removeLast();
                            mTargetTimeList.addLast(targetTime);
                        }
                    }
                    // The earliest alarm is unchanged, so the current alarm stays
                    targetTime = -1L;
                }
            }

            // -1 marks that the head did not change, so the running alarm is left alone.
            if (targetTime > 0) {
                PingbackLog.v(TAG, "A new targetTime is added, updating alarm");
                cancelAlarm(mContext);
                startAlarm(mContext, mAlarmManager, targetTime);
            } else {
                PingbackLog.v(TAG, "New targetTime is later than current alarm, no need to update");
            }
            if (PingbackLog.isDebug()) {
                PingbackLog.v(TAG, "[AFTER ADD] Current mTargetTimeList: ", String.valueOf(mTargetTimeList));
            }
        }
    }

    public void cancelAll() {
        cancelAlarm(mContext);
    }


    /**
     * Only DELAY pingbacks count; if there are none, or all their target times are zero or below,
     * nothing is stripped and the alarm is untouched.
     */
    public void findMaxToDelete(List<Pingback> pingbacks) {
        long latestTime = 0L;
        for (Pingback pingback : pingbacks) {
            if (pingback.getSendPolicy() == PbSendPolicy.DELAY) {
                if (pingback.getSendTargetTimeMillis() > latestTime) {
                    latestTime = pingback.getSendTargetTimeMillis();
                }
            }
        }
        if (latestTime > 0) {
            PingbackLog.v(TAG, "Update alarm to match the max targetTime: ", latestTime);
            stripAndReset(latestTime);
        }
    }

    public void stripAndReset(long targetTime) {
        synchronized (this) {
            // The alarm is cancelled first, so if every entry is stripped no alarm stays armed.
            cancelAlarm(mContext);
            if (!mTargetTimeList.isEmpty()) {
                long timeNow = System.currentTimeMillis();
                // Clamping to now means times already in the past are dropped even when the given
                // targetTime is older.
                if (targetTime < timeNow) {
                    targetTime = timeNow;
                }
                // Entries are removed from the front until one later than targetTime appears; that
                // one gets the alarm and the loop stops. Example: [10000, 20000, 30000] with now
                // 15000 drops 10000, arms 20000 and keeps 20000 and 30000.
                for (Iterator<Long> iterator = mTargetTimeList.iterator(); iterator.hasNext(); ) {
                    long time = iterator.next().longValue();
                    if (time > targetTime) {
                        startAlarm(mContext, mAlarmManager, time);
                        break;
                    } else {
                        iterator.remove();
                    }
                }

                if (PingbackLog.isDebug()) {
                    PingbackLog.v(TAG, "[AFTER STRIPE] Current mTargetTimeList: ", String.valueOf(mTargetTimeList));
                }
            }
        }
    }
}
