/*
 * Image view that, while held after a long press, calls a RepeatListener repeatedly. A long click
 * starts a RepeatRunnable thread that polls isPressed(), sleeping a fifth of repeatInterval per
 * tick and sending a message to RepeatHandler on every fifth tick. The handler then calls
 * repeatAction on the looper of the thread that constructed the view. With the default 100 ms from
 * setLongClickRepeatListener, each tick sleeps 20 ms, so the action fires about every 100 ms until
 * the press ends.
 */
package com.iqiyi.amoeba.setting;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class LongClickImageView extends ImageView {
    //重复周期
    private long repeatInterval;
    //重复监听者
    private RepeatListener repeatListener;

    public LongClickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLongClick();
    }

    private void setupLongClick() {
        mHandler = new RepeatHandler(this);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new Thread(new RepeatRunnable()).start();
                return true;
            }
        });
    }

    //重复监听者
    public interface RepeatListener {
        void repeatAction();
    }

    private RepeatHandler mHandler;

    /**
     * Holds the view weakly, so queued messages do not keep it alive; once it is collected,
     * messages are ignored.
     */
    private static class RepeatHandler extends Handler {
        private WeakReference<LongClickImageView> mViewRef;

        RepeatHandler(LongClickImageView view) {
            mViewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LongClickImageView view = mViewRef.get();
            if (view != null && view.repeatListener != null) {
                view.repeatListener.repeatAction();
            }
        }
    }

    /**
     * The interval is in milliseconds and is read by the polling thread on each tick.
     */
    public void setRepeatListener(RepeatListener listener, long interval) {
        repeatListener = listener;
        repeatInterval = interval;
    }

    public void setLongClickRepeatListener(RepeatListener repeatListener) {
        setRepeatListener(repeatListener, 100);
    }

    //线程
    private class RepeatRunnable implements Runnable {
        private int repeatCount;

        @Override
        public void run() {
            while (isPressed()) {
                repeatCount++;
                // Because the counter starts at zero, the first action fires only after four full
                // sleeps, e.g. 80 ms at the default interval.
                if (repeatCount % 5 == 0 && mHandler != null) {
                    mHandler.sendEmptyMessage(1);
                }
                SystemClock.sleep(repeatInterval / 5);
            }
        }
    }
}
