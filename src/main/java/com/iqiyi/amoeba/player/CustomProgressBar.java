/*
 * Draws the bar's progress as a white whole-number percentage, centered on top of the standard
 * progress bar. setProgress and setMax recompute the text before it is drawn, and onDraw measures
 * the text to center it.
 */
package com.iqiyi.amoeba.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CustomProgressBar extends ProgressBar {

    Paint textPaint;
    String progressText;


    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initPaint();
    }

    private void initPaint() {
        this.textPaint = new Paint();
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTextSize(23.0f);
    }

    private void setText(int progress) {
        int pdNow = progress;
        int pdMax = getMax();
        // Integer division truncates, so progress 37 of max 200 gives 3700/200 = 18, shown as
        // "18%".
        this.progressText = String.valueOf((pdNow*100)/pdMax) + "%";
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect r = new Rect();
        this.textPaint.getTextBounds(progressText, 0, progressText.length(), r);

        // center the percentage text in the bar
        int x = getWidth() / 2 - r.centerX();
        // Text bounds are measured from the baseline, so centerY is negative; with height 40 and
        // bounds top -16, bottom 0, y = 20 + 8 = 28.
        int y = getHeight() / 2 - r.centerY();

        canvas.drawText(this.progressText, x, y, this.textPaint);
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        // Recompute the percentage for the new maximum; a maximum of 0 keeps the previous text.
        if (getMax() > 0) {
            this.setText(getProgress());
        }
    }

    @Override
    public synchronized void setProgress(int progress) {
        this.setText(progress);
        super.setProgress(progress);
    }
}
