/*
 * Counts bursts of non-accumulated pingbacks whose add times follow one another closely. onAdd
 * stamps each such pingback with the current time, and onHandlePingback later compares that stamp
 * with the previously handled one. When a gap larger than the threshold ends a run,
 * reportFrequency logs the run and may raise a business exception. The run state lives in fields,
 * so reset must be called to start counting afresh.
 */
package org.velreren.android.pingback.internal.monitor;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.velreren.android.pingback.PbSendPolicy;
import org.velreren.android.pingback.PbTrigger;
import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.internal.logger.PingbackLog;
import org.velreren.android.pingback.internal.utils.PingbackBizExceptionUtils;

/**
 * 这个监视器用于检测Pingback添加的时间间隔<br/>
 * 短时间内大量添加表示可能出现了大量Pingback发送。<br/>
 * <p>
 * 超过阈值时会输出Log并上报；{@link PingbackLog#isDebug()}为<code>false</code>时只按一定比例上报。<br/>
 */
class PingbackFrequencyMonitor extends AbstractPingbackMonitor {
    private static final long INTERVAL_THRESHOLD = 200;
    private static final int ACCEPTABLE_COUNT_PER_INTERVAL = 15;
    private static final int DEBUG_LOG_COUNT = 10;
    /**
     * -1 means no pingback has been handled yet; the first stamped pingback only seeds this value.
     */
    private long mPrevAddedTimestamp = -1;
    private long mSeqStartTimestamp = -1;
    /**
     * Counts close gaps, not pingbacks: a run of 16 pingbacks 100 ms apart leaves mCounter at 15.
     */
    private int mCounter = 0;
    private final List<String> mUrlRecords = new LinkedList<>();

    @Override
    public String getName() {
        return "PingbackFrequencyMonitor";
    }
    
    @Override
    public void onAdd(Pingback pingback) {
        if (pingback != null && pingback.getSendPolicy() != PbSendPolicy.ACCUMULATE) {
            pingback.setAddTimestamp(System.currentTimeMillis());
        }
    }

    @Override
    public void onHandlePingback(Pingback pingback, PbTrigger trigger) {
        if (pingback == null || pingback.getSendPolicy() == PbSendPolicy.ACCUMULATE) {
            return;
        }

        long addTs = pingback.getAddTimestamp();
        // Pingbacks that onAdd never stamped carry no usable time and are skipped without touching
        // the run state.
        if (addTs <= 0) {
            return;
        }

        if (mPrevAddedTimestamp > 0) {
            if (addTs - mPrevAddedTimestamp <= INTERVAL_THRESHOLD) {
                // The run is dated from the previous pingback, but only the pingback closing each
                // gap is added to mUrlRecords.
                if (mCounter == 0) {
                    mSeqStartTimestamp = mPrevAddedTimestamp;
                }

                Map<String, String> params = pingback.getParams();
                String urlRecord = pingback.getUrl() + "; [params]: " + params.toString();
                
                synchronized (mUrlRecords) {
                    mUrlRecords.add(urlRecord);
                }
                mCounter++;
            } else {
                // E.g. 15 gaps of 100 ms followed by a 500 ms gap reports 1500 ms as a business
                // exception; a run of 10 to 14 gaps is only logged, and only in debug mode.
                if (mCounter >= ACCEPTABLE_COUNT_PER_INTERVAL) {
                    reportFrequency(mPrevAddedTimestamp - mSeqStartTimestamp, mCounter, true);
                } else if (PingbackLog.isDebug() && mCounter >= DEBUG_LOG_COUNT) {
                    reportFrequency(mPrevAddedTimestamp - mSeqStartTimestamp, mCounter, false);
                }
                
                // Reset
                mSeqStartTimestamp = -1;
                mCounter = 0;
                mUrlRecords.clear();
            }
        }
        
        // Set on both branches, so each gap is measured from the last handled pingback, not from
        // the start of the run.
        mPrevAddedTimestamp = pingback.getAddTimestamp();
    }
    
    private void reportFrequency(long durationMs, int totalCounter, boolean forBizException) {
        if (!PingbackLog.isDebug() && !forBizException) {
            return;
        }

        // Outside debug mode only a small sample is reported
        boolean ignore = false;
        // dice is in 0..99999 and the report is kept only for values 1 to 10, i.e. 10 runs in
        // 100000 outside debug mode.
        if (!PingbackLog.isDebug()) {
            Random random = new Random();
            int dice = random.nextInt(100000);
            ignore = dice <= 0 || dice > 10;
        }
        
        if (ignore) {
            return;
        }

        // Callers pass at least 10, so the divisor is never zero.
        long avg = durationMs / (totalCounter - 1);

        StringBuilder b = new StringBuilder();
        b.append(totalCounter).append(" Pingbacks ").append(durationMs).append(" ms, average ")
                .append(avg).append(" ms.");

        if (!mUrlRecords.isEmpty()) {
            b.append('\n');
            
            synchronized (mUrlRecords) {
                for (String r : mUrlRecords) {
                    b.append(r).append('\n');
                }
            }
        }

        PingbackLog.v(getName(), b.toString());

        if (forBizException) {
            PingbackBizExceptionUtils.report("PM_frequency_too_high", b.toString(), 100);
        }
    }

    @Override
    public void reset() {
        mPrevAddedTimestamp = -1;
        mSeqStartTimestamp = -1;
        mCounter = 0;
        mUrlRecords.clear();
    }
}
