/*
 * Text view with a moving light-gray shimmer. The first size change builds a horizontal gradient
 * across the measured width and puts it on the text paint. Every draw then shifts the gradient and
 * schedules another draw 100 ms later, so the animation keeps running.
 */
package com.iqiyi.amoeba.player.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import com.iqiyi.amoeba.common.log.AlogLogger;

@SuppressLint("AppCompatCustomView")
public class CustomTextView extends TextView {
    private Matrix matrix = null;
    private int offset = 0;
    private int textWidth = 0;
    private LinearGradient gradient;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPaint();
    }

    private void setupPaint() {
        Paint paint = new Paint();
        paint.setColor(this.getResources().getColor(android.R.color.holo_blue_dark));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs only while textWidth is 0, so the gradient is built once and later resizes keep the
        // first width; a measured width of 0 leaves it to retry on the next size change.
        if(textWidth ==0){
            AlogLogger.error("AMB_PLAY_CustomTextView","*********************");
            textWidth = getMeasuredWidth();
            Paint paint = getPaint();

            gradient = new LinearGradient(0, 0, textWidth, 0,
                    new int[]{Color.WHITE, Color.WHITE, Color.LTGRAY},
                    new float[]{0.3f, 0.5f, 1f}, Shader.TileMode.CLAMP);

            paint.setShader(gradient);
            matrix = new Matrix();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // moves the gradient across the text to create a shimmer effect
        if(matrix!=null){
            // Steps of a fifth of the width wrap once past twice the width: for width 200, offset
            // climbs 40, 80 and so on up to 400, and the next step, 440, resets it to -200.
            offset += textWidth / 5;
            if(offset > textWidth * 2){
                offset = -textWidth;
            }
            matrix.setTranslate(offset,0);
            gradient.setLocalMatrix(matrix);
        }

        postInvalidateDelayed(100);
    }

}
