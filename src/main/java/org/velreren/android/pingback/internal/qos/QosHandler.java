/*
 * Runs on a background looper and folds QoS messages into the current QosSession. Message 2 adds a
 * counter delta, 4 a size and time sample, 6 an elapsed and delay record, and 5 sets the initial
 * count. Message 3 refreshes a non-empty session, and 1 is the auto dump tick. Payloads arrive as
 * pooled CountEvent, CountSample and TimeRecord objects that senders obtain and this handler
 * recycles after applying them. Because handleMessage runs on the one looper thread, the session
 * and its stats are changed without locking. The dump tick hands control back to
 * QosMonitor.onDumpTick, which decides whether the next tick is posted.
 */
package org.velreren.android.pingback.internal.qos;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.util.Pools;

class QosHandler extends Handler {
    /**
     * Accumulates stats until a dump tick swaps it for a new one; only handleMessage on the looper
     * thread reads or replaces it.
     */
    private QosSession session = new QosSession();

    QosHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // count event
            case 2:
                handleCount((CountEvent) msg.obj);
                break;
            // auto dump tick
            case 1:
                // An empty session is kept as is, so a tick with no activity neither flushes nor
                // allocates a new session.
                if (!session.isEmpty()) {
                    session.flush();
                    session = new QosSession();
                }
                // Called on every tick, even an empty one, because onDumpTick decides whether to
                // post the next tick or stop after idleness.
                QosMonitor.getInstance().onDumpTick();
                break;
            // start
            case 3:
                if (!session.isEmpty()) {
                    session.refresh();
                }
                break;
            // size and time sample
            case 4:
                handleSample((CountSample) msg.obj);
                break;
            // initial count
            case 5:
                // The initial count lives in the type-0 stats and is written only while it is
                // still zero or negative, so the first positive value in a session wins;
                // updateRetry(3) followed by updateRetry(7) leaves 3.
                QosStats qosStats = session.getStats(0);
                if (qosStats.initCount <= 0) {
                    qosStats.initCount = msg.arg1;
                }
                break;
            // delay record
            case 6:
                if (msg.obj instanceof TimeRecord) {
                    handleTimer((TimeRecord) msg.obj);
                }
                break;
            default:
                break;
        }
    }

    private void handleCount(CountEvent event) {
        // Counts are kept per pingback type, so the event's type picks the stats bucket before
        // applyCount picks the field by index.
        QosStats stats = session.getStats(event.type);
        applyCount(stats, event.index, event.count);
        // Returned to the pool only after its fields are read; a sender must not touch the event
        // after posting it.
        event.recycle();
    }

    private void handleTimer(TimeRecord tr) {
        // Only positive elapsed times are counted, and the delay sum and count grow only for a
        // positive delay, so delayCount can be lower than elapsedCount.
        if (tr.elapsed > 0) {
            QosStats stats = session.getStats(0);
            stats.elapsedTotal += tr.elapsed;
            stats.elapsedCount++;
            if (tr.delay > 0) {
                stats.delayTotal += tr.delay;
                stats.delayCount++;
            }
            tr.recycle();
        }
    }

    private void handleSample(CountSample sample) {
        // A zero or negative count skips the whole sample, which also keeps the division below
        // from dividing by zero.
        if (sample.count > 0) {
            QosStats stats = session.getStats(0);
            stats.sampleTime += sample.time;
            stats.sampleSize += sample.size;
            // Lowers cmRatio whenever a sample's maxTime is below it, so it tracks the smallest
            // maxTime seen.
            if (stats.cmRatio > sample.maxTime) {
                stats.cmRatio = sample.maxTime;
            }
            // Per-sample mean by integer division, e.g. totalTime 950 over count 3 gives 316;
            // cmTime keeps the largest such mean.
            int bTime = sample.totalTime / sample.count;
            if (stats.cmTime < bTime) {
                stats.cmTime = bTime;
            }
            stats.sampleCount += sample.count;
            stats.totalTime += sample.totalTime;
            sample.recycle();
        }
    }

    /**
     * Maps an index code to the counter it bumps; codes without a case, such as 0, 11 or 12,
     * change nothing.
     */
    private static void applyCount(QosStats stats, int index, int count) {
        switch (index) {
            case 1:
                stats.total += count;
                break;
            case 2:
                stats.instant += count;
                break;
            case 3:
                stats.delay += count;
                break;
            case 4:
                stats.success += count;
                break;
            case 5:
                stats.retry += count;
                break;
            case 6:
                stats.fail += count;
                break;
            // A discard is also added to fail, so fail includes discards.
            case 7:
                stats.discard += count;
                stats.fail += count;
                break;
            case 8:
                stats.send += count;
                break;
            case 9:
                stats.handled += count;
                break;
            case 10:
                stats.request += count;
                break;
            case 13:
                stats.reqSuccess += count;
                break;
            case 14:
                stats.reqFail += count;
                break;
            default:
                break;
        }
    }

    /**
     * Pooled carrier for one counter delta: type selects the stats bucket, index the counter and
     * count the amount added.
     */
    static class CountEvent {
        /**
         * Keeps at most five idle instances; obtain allocates when the pool is empty, and
         * instances released to a full pool are dropped.
         */
        private static final Pools.Pool<CountEvent> POOL = new Pools.SynchronizedPool<>(5);

        int type;
        int index;
        int count;

        public static CountEvent obtain(int type, int index, int count) {
            CountEvent ce = POOL.acquire();
            if (ce == null) {
                ce = new CountEvent(type, index, count);
            } else {
                ce.setValues(type, index, count);
            }
            return ce;
        }

        private CountEvent(int type, int index, int count) {
            setValues(type, index, count);
        }

        /**
         * Fields are reset before release; SynchronizedPool.release throws IllegalStateException
         * when the instance is already pooled, and that double release is swallowed so it does
         * nothing.
         */
        void recycle() {
            try {
                reset();
                POOL.release(this);
            } catch (IllegalStateException ignored) {
            }
        }

        /**
         * An index of -1 matches no case in applyCount, so a reset event adds nothing.
         */
        private void reset() {
            this.type = 0;
            this.index = -1;
            this.count = -1;
        }

        private void setValues(int type, int index, int count) {
            this.type = type;
            this.index = index;
            this.count = count;
        }
    }

    /**
     * Pooled sample from sendSample: time and size are added to sampleTime and sampleSize,
     * totalTime over count gives the mean for cmTime, and maxTime feeds cmRatio.
     */
    static class CountSample {
        private static final Pools.Pool<CountSample> POOL = new Pools.SynchronizedPool<>(5);

        private int count;

        private int time;

        private int size;

        private int totalTime;
        private int maxTime;

        public static CountSample obtain(int count, int time, int size, int totalTime, int maxTime) {
            CountSample sample = POOL.acquire();
            if (sample == null) {
                sample = new CountSample(count, time, size, totalTime, maxTime);
            } else {
                sample.setValues(count, time, size, totalTime, maxTime);
            }
            return sample;
        }

        private CountSample(int count, int time, int size, int totalTime, int maxTime) {
            setValues(count, time, size, totalTime, maxTime);
        }

        void recycle() {
            try {
                reset();
                POOL.release(this);
            } catch (IllegalStateException ignored) {
            }
        }

        private void reset() {
            this.count = 0;
            this.time = 0;
            this.size = 0;
            this.totalTime = 0;
            this.maxTime = 0;
        }

        private void setValues(int count, int time, int size, int totalTime, int maxTime) {
            this.count = count;
            this.time = time;
            this.size = size;
            this.totalTime = totalTime;
            this.maxTime = maxTime;
        }
    }

    /**
     * Pooled pair of millisecond durations from QosMonitor.recordDelay: time since a pingback was
     * created, and that same value as delay, or 0 when it is not counted as delayed.
     */
    static class TimeRecord {
        private static final Pools.Pool<TimeRecord> POOL = new Pools.SynchronizedPool<>(5);
        long elapsed;
        long delay;

        public static TimeRecord obtain(long elapsed, long delay) {
            TimeRecord tr = POOL.acquire();
            if (tr == null) {
                tr = new TimeRecord(elapsed, delay);
            } else {
                tr.setValues(elapsed, delay);
            }
            return tr;
        }

        private TimeRecord(long elapsed, long delay) {
            setValues(elapsed, delay);
        }

        void recycle() {
            try {
                reset();
                POOL.release(this);
            } catch (IllegalStateException ignored) {
            }
        }

        private void reset() {
            this.elapsed = 0L;
            this.delay = 0L;
        }

        private void setValues(long elapsed, long delay) {
            this.elapsed = elapsed;
            this.delay = delay;
        }
    }
}
