/*
 * Draws a close mark, two diagonal lines from corner to corner, on top of whatever the ImageView
 * itself draws, optionally over a filled circle with an outline. initAttributes reads the
 * attributes once and then builds four Paint objects from those values. onLayout sizes the
 * circle's rectangle from the view's size, and onDraw draws with that rectangle and the paints.
 * The public setters change the stored values and, where noted, the paints, so later draws pick
 * them up.
 */
package org.velreren.basecore.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.velreren.widget.R;

/**
 * Suppresses the lint warning about extending the platform ImageView rather than its AppCompat
 * counterpart.
 */
@SuppressLint("AppCompatCustomView")
public class IconViewClose extends ImageView {

    /**
     * Inset in pixels of each line end from the view edges, read again on every draw.
     */
    private int iconPadding;
    private int firstLineColor;
    private int secondLineColor;
    private int circleColor;
    private int iconStrokeWidth;
    private int circleStrokeWidth;
    private int circleStrokeColor;
    private boolean circleBg;
    /**
     * Inset of the circle's rectangle from every edge, applied in onLayout.
     */
    private int circlePadding;

    private Paint firstLinePaint;
    private Paint secondLinePaint;
    private Paint circleFillPaint;
    private Paint circleStrokePaint;
    /**
     * The circle's rectangle, created in initAttributes and filled in by onLayout, so it stays
     * empty until the first layout.
     */
    private RectF bounds;

    public IconViewClose(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0, 0);
    }

    /**
     * Each paint builder creates its Paint only once, so a second call leaves an existing paint
     * and any later changes to it untouched.
     */
    private void initCircleStrokePaint() {
        if (circleStrokePaint == null) {
            circleStrokePaint = new Paint();
            circleStrokePaint.setAntiAlias(true);
            circleStrokePaint.setDither(true);
            circleStrokePaint.setColor(circleStrokeColor);
            circleStrokePaint.setStrokeWidth(circleStrokeWidth);
            circleStrokePaint.setStyle(Paint.Style.STROKE);
        }
    }

    private void initCircleFillPaint() {
        if (circleFillPaint == null) {
            circleFillPaint = new Paint();
            circleFillPaint.setAntiAlias(true);
            circleFillPaint.setDither(true);
            circleFillPaint.setColor(circleColor);
            circleFillPaint.setStrokeWidth(iconStrokeWidth);
            circleFillPaint.setStyle(Paint.Style.FILL);
        }
    }

    private void initSecondLinePaint() {
        if (secondLinePaint == null) {
            secondLinePaint = new Paint();
            secondLinePaint.setAntiAlias(true);
            secondLinePaint.setDither(true);
            secondLinePaint.setStrokeWidth(iconStrokeWidth);
            secondLinePaint.setStrokeCap(Paint.Cap.ROUND);
            secondLinePaint.setColor(secondLineColor);
        }
    }

    private void initFirstLinePaint() {
        if (firstLinePaint == null) {
            firstLinePaint = new Paint();
            firstLinePaint.setAntiAlias(true);
            firstLinePaint.setDither(true);
            firstLinePaint.setStrokeWidth(iconStrokeWidth);
            firstLinePaint.setStrokeCap(Paint.Cap.ROUND);
            firstLinePaint.setColor(firstLineColor);
        }
    }

    protected void initAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final Context context = getContext();
        // Both style arguments are 0 from the constructor, so no default style supplies values and
        // only the XML attributes and fallbacks below count.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IconViewClose, defStyleAttr, defStyleRes);
        if (typedArray != null) {
            final int defLineColor = 0xff333333;
            int lineColor = typedArray.getColor(R.styleable.IconViewClose_lineColor, defLineColor);
            // Colour fallback chain: lineColor1 and lineColor2 each default to lineColor, which
            // defaults to opaque dark grey 0xff333333, so setting only lineColor colours both
            // lines.
            firstLineColor = typedArray.getColor(R.styleable.IconViewClose_lineColor1, lineColor);
            secondLineColor = typedArray.getColor(R.styleable.IconViewClose_lineColor2, lineColor);
            iconStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.IconViewClose_iconStrokeWidth, -1);
            // -1 marks an unset width; for the circle outline it means no outline is drawn,
            // because onDraw draws it only when the width is positive.
            circleStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.IconViewClose_circleStrokeWidth, -1);
            circlePadding = typedArray.getDimensionPixelSize(R.styleable.IconViewClose_circlePadding, 0);
            iconPadding = typedArray.getDimensionPixelSize(R.styleable.IconViewClose_iconPadding, 0);
            circleColor = typedArray.getColor(R.styleable.IconViewClose_circleColor, defLineColor);
            int defCircleStrokeColor = defLineColor;
            circleStrokeColor = typedArray.getColor(R.styleable.IconViewClose_circleStrokeColor, defCircleStrokeColor);
            circleBg = typedArray.getBoolean(R.styleable.IconViewClose_circleBg, false);
            typedArray.recycle();
        }
        // The paints are built after the attributes are read so they take the resolved colours and
        // widths.
        initFirstLinePaint();
        initSecondLinePaint();
        initCircleFillPaint();
        initCircleStrokePaint();
        bounds = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The circle is drawn before the lines so the lines appear on top, and the outline uses
        // the same rectangle as the fill.
        if (circleBg) {
            canvas.drawOval(bounds, circleFillPaint);
            if (circleStrokeWidth > 0) {
                canvas.drawOval(bounds, circleStrokePaint);
            }
        }
        // The first line runs top-left to bottom-right and the second top-right to bottom-left; in
        // a 48x48 view with iconPadding 8 they go from (8,8) to (40,40) and from (40,8) to (8,40).
        canvas.drawLine(iconPadding, iconPadding, getWidth() - iconPadding, getHeight() - iconPadding, firstLinePaint);
        canvas.drawLine(getWidth() - iconPadding, iconPadding, iconPadding, getHeight() - iconPadding, secondLinePaint);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Recomputed on each layout so the circle follows size changes; a 48-pixel square with
        // circlePadding 4 gives the rectangle 4,4 to 44,44.
        bounds.set(circlePadding, circlePadding, getWidth() - circlePadding, getHeight() - circlePadding);
    }

    /**
     * Only stores the value, which takes effect the next time the view is drawn.
     */
    public void setIconPadding(int iconPadding) {
        this.iconPadding = iconPadding;
    }

    /**
     * Gives both lines one colour, replacing separate lineColor1 and lineColor2 values; the circle
     * paints keep their colours.
     */
    public void setLineColor(int color) {
        firstLineColor = color;
        if (firstLinePaint != null) {
            firstLinePaint.setColor(firstLineColor);
        }
        secondLineColor = color;
        if (secondLinePaint != null) {
            secondLinePaint.setColor(secondLineColor);
        }
    }

    /**
     * Applies to both line paints and to the fill paint, but not to the circle outline paint,
     * which keeps circleStrokeWidth.
     */
    public void setStrokeWidth(int width) {
        iconStrokeWidth = width;
        if (firstLinePaint != null) {
            firstLinePaint.setStrokeWidth(iconStrokeWidth);
        }
        if (secondLinePaint != null) {
            secondLinePaint.setStrokeWidth(iconStrokeWidth);
        }
        if (circleFillPaint != null) {
            circleFillPaint.setStrokeWidth(iconStrokeWidth);
        }
    }

}
