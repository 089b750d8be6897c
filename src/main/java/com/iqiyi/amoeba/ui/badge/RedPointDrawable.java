/*
 * Draws another drawable and, when enabled, a solid red anti-aliased dot on top of it. Sizing,
 * bounds, alpha, color filter and opacity are all passed through to the wrapped drawable, so the
 * dot is painted over whatever the wrapped one renders in the same rectangle. wrap() returns an
 * existing instance instead of nesting a second one.
 */
package com.iqiyi.amoeba.ui.badge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.iqiyi.wlanplay.R;

public class RedPointDrawable extends Drawable {
    private Drawable wrapped;
    private Paint paint;
    private boolean showBadge;
    /**
     * CENTER matches none of the LEFT, RIGHT, TOP or BOTTOM masks tested in draw(), so by default
     * the dot is centered exactly on the top-right corner of the bounds.
     */
    private int gravity = Gravity.CENTER;
    private int radius;

    public RedPointDrawable(Context context, Drawable wrapped) {
        super();

        this.wrapped = wrapped;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        this.paint.setColor(Color.RED);
        // Radius in pixels, taken from the small red-point dimension; it also sets how far gravity
        // shifts the dot on each axis.
        this.radius = context.getResources().getDimensionPixelSize(R.dimen.red_point_radius_small);
    }

    public void setShowBadge(boolean showBadge) {
        this.showBadge = showBadge;
        // Requests a redraw so the dot appears or disappears right away.
        invalidateSelf();
    }

    public boolean isShowBadge() {
        return this.showBadge;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        wrapped.draw(canvas);

        if (this.showBadge) {
            // The center starts at the top-right corner and moves one radius per axis. With radius
            // 8 and bounds right 48, top 0, TOP|RIGHT gives center (56, -8), so the dot sits
            // outside the corner.
            int x = getBounds().right;
            int y = getBounds().top;

            if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
                x -= this.radius;
            } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                x += this.radius;
            }

            if ((gravity & Gravity.TOP) == Gravity.TOP) {
                y -= this.radius;
            } else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                y += this.radius;
            }

            canvas.drawCircle(x, y, radius, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the wrapped drawable is faded or filtered; the dot's own paint stays full red.
        wrapped.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        wrapped.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return wrapped.getOpacity();
    }

    @Override
    public int getIntrinsicHeight() {
        return wrapped.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return wrapped.getIntrinsicWidth();
    }

    @Override
    public void setBounds(@NonNull Rect bounds) {
        super.setBounds(bounds);
        // Both overloads pass the bounds on, so the wrapped drawable paints into the same
        // rectangle the dot is placed against.
        wrapped.setBounds(bounds);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        wrapped.setBounds(left, top, right, bottom);
    }

    public static RedPointDrawable wrap(Context context, Drawable drawable) {
        if (drawable instanceof RedPointDrawable) {
            return (RedPointDrawable) drawable;
        } else {
            return new RedPointDrawable(context, drawable);
        }
    }
}
