/*
 * Draws progress as a pie: a finished-color sector grows clockwise from the top, an
 * unfinished-color sector fills the rest, and optional centered text joins prefix, progress and
 * suffix. The constructor reads styled attributes through loadAttributes and then builds the
 * paints. Every setter stores its value and calls invalidate. invalidate is overridden to rebuild
 * the paints before redrawing, so a new text color or size takes effect. Progress, max, colors and
 * texts are written to a Bundle and read back across instance-state changes.
 */
package com.iqiyi.amoeba.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.iqiyi.amoeba.R;

/**
 * A progress view drawn as a filled circle sector.
 */

public class CircleProgressSector extends View {
    /**
     * The default progress color.
     */
    private final int defaultFinishedColor = Color.rgb(66, 145, 241);
    /**
     * The default progress background color.
     */
    private final int defaultUnfinishedColor = Color.rgb(205, 205, 205);

    /**
     * The drawable text color.
     */
    private int textColor;

    /**
     * The drawable text size.
     */
    private float textSize;

    /**
     * Holds the value set by setProgress; values above max are wrapped, but negative values are
     * kept as given.
     */
    private int progress = 0;
    /**
     * Stays 0 until setMax receives a positive value, because setMax ignores anything else.
     */
    private int max;
    /**
     * Minimum width and height in pixels (50dp), reported to View measuring through the
     * suggested-minimum overrides.
     */
    private final int minSize;
    private String prefixText = "";
    private String suffixText = "%";
    private int finishedColor;
    private int unfinishedColor;
    /**
     * Rectangle the sectors are drawn in; onMeasure sets it to the full measured size.
     */
    private RectF arcBounds;
    private Paint textPaint;
    private Paint arcPaint;

    /**
     * 16sp converted to pixels, used when no text size attribute is given.
     */
    private final float defaultTextSize;

    /**
     * When false, no text paint is created, no text is drawn, and the prefix and suffix attributes
     * are not read.
     */
    private boolean showText;

    public CircleProgressSector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressSector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        arcBounds = new RectF();
        // arcPaint must exist before loadAttributes, because setMax and setProgress there call
        // invalidate, which runs initPaints and uses arcPaint.
        arcPaint = new Paint();
        // Both defaults are computed before the attributes are loaded, since loadAttributes falls
        // back to defaultTextSize.
        defaultTextSize = DensityUtils.spToPx(getResources(), 16);
        minSize = (int) DensityUtils.dpToPx(getResources(), 50);

        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable
            .CircleProgress, defStyle, 0);
        loadAttributes(attributes);
        // The TypedArray is recycled only after every value has been copied into fields.
        attributes.recycle();

        initPaints();
    }

    protected void loadAttributes(TypedArray attributes) {
        finishedColor = attributes.getColor(R.styleable.CircleProgress_finished_color, defaultFinishedColor);
        unfinishedColor = attributes.getColor(R.styleable.CircleProgress_unfinished_color, defaultUnfinishedColor);

        showText = attributes.getBoolean(R.styleable.CircleProgress_show_text, true);

        // -1 is the int form of opaque white, so text is white unless a color is given.
        textColor = attributes.getColor(R.styleable.CircleProgress_text_color, -1);
        textSize = attributes.getDimension(R.styleable.CircleProgress_text_size, defaultTextSize);

        // max is set before progress so that setProgress wraps against the loaded max rather than
        // the initial 0.
        setMax(attributes.getInt(R.styleable.CircleProgress_max, 100));
        setProgress(attributes.getInt(R.styleable.CircleProgress_progress, 0));

        if (showText) {
            // A missing prefix or suffix attribute leaves the defaults "" and "%".
            if (attributes.getString(R.styleable.CircleProgress_prefix_text) != null) {
                prefixText = attributes.getString(R.styleable.CircleProgress_prefix_text);
            }
            if (attributes.getString(R.styleable.CircleProgress_suffix_text) != null) {
                suffixText = attributes.getString(R.styleable.CircleProgress_suffix_text);
            }
        }
    }

    protected void initPaints() {
        if (showText) {
            // A new TextPaint is built on each call, so color and size changes from the setters
            // are picked up; with showText false it is never created.
            textPaint = new TextPaint();
            textPaint.setColor(textColor);
            textPaint.setTextSize(textSize);
            textPaint.setAntiAlias(true);
        }

        arcPaint.setAntiAlias(true);
    }

    /**
     * Rebuilding the paints here means every setter that calls invalidate also refreshes text
     * color and size.
     */
    @Override
    public void invalidate() {
        initPaints();
        super.invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Set the progress to a specific value
     */
    public void setProgress(int progress) {
        this.progress = progress;

        // Only values strictly above max wrap: with max 100, 130 becomes 30 while 100 stays 100.
        if (this.progress > getMax()) {
            this.progress %= getMax();
        }

        invalidate();
    }

    public int getMax() {
        return max;
    }

    /**
     * Set the max progress to a specific value
     */
    public void setMax(int max) {
        // Zero or negative values are ignored and the previous max is kept.
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidate();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public int getFinishedColor() {
        return finishedColor;
    }

    public void setFinishedColor(int finishedColor) {
        this.finishedColor = finishedColor;
        invalidate();
    }

    public int getUnfinishedColor() {
        return unfinishedColor;
    }

    public void setUnfinishedColor(int unfinishedColor) {
        this.unfinishedColor = unfinishedColor;
        invalidate();
    }

    public String getPrefixText() {
        return prefixText;
    }

    public void setPrefixText(String prefixText) {
        this.prefixText = prefixText;
        invalidate();
    }

    public String getSuffixText() {
        return suffixText;
    }

    public void setSuffixText(String suffixText) {
        this.suffixText = suffixText;
        invalidate();
    }

    /**
     * With the default prefix and suffix and progress 42 this returns "42%".
     */
    public String getDrawText() {
        return getPrefixText() + getProgress() + getSuffixText();
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return minSize;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return minSize;
    }

    /**
     * Fraction of max, e.g. 25 of 100 gives 0.25; onDraw does not use it.
     */
    public float getProgressPercentage() {
        return getProgress() / (float) getMax();
    }

    /**
     * The sector bounds take the spec sizes directly, so the pie fills whatever width and height
     * the parent offers.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the arc fills the whole measured area
        arcBounds.set(0, 0, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The sweep is progress times 3.6 degrees on a fixed 0 to 100 scale, independent of max:
     * progress 25 sweeps 90 degrees.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the arc

        float sweepAngle = getProgress() * (360f / 100f);

        arcPaint.setColor(getUnfinishedColor());
        // Canvas angles start at 3 o'clock and increase clockwise, so 270 is 12 o'clock. The
        // unfinished wedge begins where the finished one ends and covers the remaining 360 minus
        // sweep degrees. useCenter true closes both into pie slices.
        canvas.drawArc(arcBounds, 270 + sweepAngle, 360 - sweepAngle, true, arcPaint);

        canvas.save();

        arcPaint.setColor(getFinishedColor());
        // The finished wedge starts at 12 o'clock and runs clockwise for sweepAngle degrees.
        canvas.drawArc(arcBounds, 270, sweepAngle, true, arcPaint);

        // Draw the text (attribute to choose whether or not to show it)
        if (showText) {
            String text = getDrawText();
            if (!TextUtils.isEmpty(text)) {
                // ascent is negative, so this sum is usually negative; subtracting it lowers the
                // baseline so the glyphs sit centered.
                float textHeight = textPaint.descent() + textPaint.ascent();
                // x centers the measured text, and y uses the width in place of the height, which
                // fits a square view: width 100 with ascent -12 and descent 3 gives a baseline at
                // (100 + 9) / 2 = 54.5.
                canvas.drawText(text, (getWidth() - textPaint.measureText(text)) / 2.0f, (getWidth() - textHeight) / 2.0f, textPaint);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // showText is not saved, since it is fixed from attributes at construction.
        final Bundle bundle = new Bundle();
        bundle.putParcelable("saved_instance", super.onSaveInstanceState());
        bundle.putInt("text_color", getTextColor());
        bundle.putFloat("text_size", getTextSize());
        bundle.putInt("finished_stroke_color", getFinishedColor());

        bundle.putInt("unfinished_stroke_color", getUnfinishedColor());

        bundle.putInt("max", getMax());
        bundle.putInt("progress", getProgress());

        bundle.putString("suffix", getSuffixText());
        bundle.putString("prefix", getPrefixText());

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            textColor = bundle.getInt("text_color");
            textSize = bundle.getFloat("text_size");
            finishedColor = bundle.getInt("finished_stroke_color");
            unfinishedColor = bundle.getInt("unfinished_stroke_color");
            // Paints are rebuilt after text color and size are restored; setMax comes before
            // setProgress for the same wrapping reason as in loadAttributes.
            initPaints();
            setMax(bundle.getInt("max"));
            setProgress(bundle.getInt("progress"));
            // Prefix and suffix are assigned without invalidate; they appear on the next redraw,
            // such as the one setProgress has just requested.
            prefixText = bundle.getString("prefix");
            suffixText = bundle.getString("suffix");
            // The superclass state is unwrapped from the entry onSaveInstanceState stored it
            // under.
            super.onRestoreInstanceState(bundle.getParcelable("saved_instance"));
            return;
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

}
