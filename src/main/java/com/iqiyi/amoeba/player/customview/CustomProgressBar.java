/*
 * Progress bar that draws its progress as a white percentage label centered over the bar.
 * setProgress updates the label before the bar, and onDraw measures the label and draws it; both
 * lock the view, so the label never changes mid-draw.
 */
package com.iqiyi.amoeba.player.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CustomProgressBar extends ProgressBar {

    String text;
    Paint paint;


    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    @Override
    public synchronized void setProgress(int progress) {
        setText(progress);
        super.setProgress(progress);  // this will trigger another onDraw

    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = new Rect();
        paint.getTextBounds(this.text, 0, this.text.length(), rect);
        // Subtracting the text bounds' center centers the glyphs: with width 300 and bounds
        // centered at 20, x is 130.
        int x = (getWidth() / 2) - rect.centerX();
        int y = (getHeight() / 2) - rect.centerY();

        canvas.drawText(this.text, x, y, this.paint);

    }

    private void initPaint(){
        this.paint = new Paint();
        this.paint.setColor(Color.WHITE);
        this.paint.setTextSize(23);
    }

    private void setText(int progress){
        // Integer math truncates: progress 37 of max 200 gives 3700 / 200 = 18, shown as "18%".
        int i = (int) ((progress * 100) / this.getMax());
        this.text = String.valueOf(i) + "%";
    }
}
