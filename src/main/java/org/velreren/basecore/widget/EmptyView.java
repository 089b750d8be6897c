/*
 * Shows a placeholder page for no-data or error states, made of an animation or image, a message
 * and an optional button. The constructor builds the child views in code through createLayout,
 * adds them to this layout, then looks each one up by id and keeps it in a field. When XML
 * attributes are given, initViews applies them over the built-in defaults: image or Lottie
 * animation settings, message text and colour, and the button's visibility, background, text and
 * colour. The getters expose the three children so callers can change them later, and
 * SafeLottieView is the view type used for the image.
 */
package org.velreren.basecore.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import org.velreren.android.core.debug.DebugLog;
import org.velreren.widget.R;

/**
 * 空视图，当需要显示无数据、错误视图时可以使用
 */
public class EmptyView extends RelativeLayout {

    /**
     * The SafeLottieView created in createLayout and found by the empty_image id; getImageView and
     * getLottieView both return it.
     */
    private LottieAnimationView lottieView;
    private TextView textView;
    private Button button;

    /**
     * The only constructor; attrs may be null, and then only the defaults from createLayout apply.
     */
    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    // Builds the page layout in code instead of inflating it from XML
    private View createLayout(Context context) {
        // In debug mode this logs which layout is being built; the format string has no arguments,
        // so the text is logged as written.
        if (DebugLog.isDebug()) {DebugLog.log(
                "X2C", String.format("===> use X2C inflate layout : R.layout.empty_view_page"));
        }
        Resources resources = context.getResources();
        RelativeLayout container = new RelativeLayout(context);
    container.setId(R.id.empty_page_container);
    SafeLottieView lottieImage = new SafeLottieView(context);
    // A 180dp square converted to pixels with the current display density; at density 2.0, for
    // example, each side is 360 px.
    RelativeLayout.LayoutParams lottieImageLp = new RelativeLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, resources.getDisplayMetrics()),(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, resources.getDisplayMetrics()));
lottieImage.setId(R.id.empty_image);
lottieImageLp.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
lottieImageLp.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, resources.getDisplayMetrics());
lottieImage.setLayoutParams(lottieImageLp);
container.addView(lottieImage);
    TextView messageText = new TextView(context);
    RelativeLayout.LayoutParams messageTextLp = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
messageText.setId(R.id.empty_text);
// The message sits below the image and the button below the message, so each referenced id must be
// set on its view before these rules are resolved at layout.
messageTextLp.addRule(BELOW, R.id.empty_image);
messageTextLp.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
messageText.setGravity(Gravity.CENTER);
messageText.setText(R.string.empty_nothing);
messageText.setTextColor(Color.parseColor("#666666"));
messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
messageText.setLayoutParams(messageTextLp);
container.addView(messageText);
    Button messageButton = new Button(context);
    RelativeLayout.LayoutParams messageButtonLp = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
messageButton.setId(R.id.empty_btn);
messageButtonLp.addRule(BELOW, R.id.empty_text);
messageButtonLp.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
messageButtonLp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
messageButton.setText(R.string.empty_login);
messageButton.setTextColor(Color.parseColor("#0FD651"));
// The button starts hidden, and initViews shows it only when the showBtn attribute is true.
messageButton.setVisibility(View.GONE);
messageButton.setLayoutParams(messageButtonLp);
container.addView(messageButton);
        return container;
    }

    private void initViews(Context context, AttributeSet attrs) {
        View layout = createLayout(context);
        // The built container fills the width but only wraps its height.
        addView(layout, new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // These lookups succeed because createLayout set the ids before the container was added,
        // and the cast holds because the image child is a SafeLottieView.
        lottieView = (LottieAnimationView) findViewById(R.id.empty_image);
        // Registers an update listener that runs on each animation frame: when the view is not
        // VISIBLE and c() returns true, it calls d().
        lottieView.a(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (lottieView.getVisibility() != View.VISIBLE && lottieView.c()) {
                    lottieView.d();
                }
            }
        });
        textView = (TextView) findViewById(R.id.empty_text);
        button = (Button) findViewById(R.id.empty_btn);
        // Without attributes the createLayout defaults stay: no image, the built-in message text
        // in #666666, and a hidden button.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EmptyView);
            boolean hasValue = typedArray.hasValue(R.styleable.EmptyView_imgSrc);
            if (hasValue) {
                Drawable drawable = typedArray.getDrawable(R.styleable.EmptyView_imgSrc);
                lottieView.setImageDrawable(drawable);
            }
            hasValue = typedArray.hasValue(R.styleable.EmptyView_imgMarginTop);
            if (hasValue) {
                // This branch runs only when imgMarginTop is present, and getDimensionPixelSize
                // turns the dimension into whole pixels.
                int marginTop = typedArray.getDimensionPixelSize(R.styleable.EmptyView_imgMarginTop, 280);
                // The params were created as RelativeLayout params in createLayout, so the cast
                // holds, and the new top margin sits alongside the existing 7dp bottom margin.
                RelativeLayout.LayoutParams layoutParams = (LayoutParams) lottieView.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.topMargin = marginTop;
                    lottieView.setLayoutParams(layoutParams);
                }
            }

            hasValue = typedArray.hasValue(R.styleable.EmptyView_lottieFileName);
            // The asset folder, loop and auto-play attributes are read only inside this branch, so
            // without lottieFileName they are ignored.
            if (hasValue) {
                String fileName = typedArray.getString(R.styleable.EmptyView_lottieFileName);
                lottieView.setAnimation(fileName);
                hasValue = typedArray.hasValue(R.styleable.EmptyView_lottieImageAssetsFolder);
                if (hasValue) {
                    String assetsFolder = typedArray.getString(R.styleable.EmptyView_lottieImageAssetsFolder);
                    lottieView.setImageAssetsFolder(assetsFolder);
                }
                hasValue = typedArray.hasValue(R.styleable.EmptyView_lottieLoop);
                if (hasValue) {
                    // The loop flag falls back to true and is passed to b as it is.
                    Boolean loop = typedArray.getBoolean(R.styleable.EmptyView_lottieLoop, true);
                    lottieView.b(loop);
                }
                hasValue = typedArray.hasValue(R.styleable.EmptyView_lottieAutoPlay);
                if (hasValue) {
                    Boolean autoPlay = typedArray.getBoolean(R.styleable.EmptyView_lottieAutoPlay, false);
                    if (autoPlay) {
                        lottieView.b();
                    }
                }
            }


            hasValue = typedArray.hasValue(R.styleable.EmptyView_text);
            if (hasValue) {
                CharSequence text = typedArray.getText(R.styleable.EmptyView_text);
                textView.setText(text);
            }

            hasValue = typedArray.hasValue(R.styleable.EmptyView_textColor);
            if (hasValue) {
                // This runs only when textColor is set, so otherwise the #666666 from createLayout
                // stays in place.
                int defaultTextColor = Color.parseColor("#8b8b8b");
                int textColor = typedArray.getColor(R.styleable.EmptyView_textColor, defaultTextColor);
                textView.setTextColor(textColor);
            }

            hasValue = typedArray.hasValue(R.styleable.EmptyView_showBtn);
            // A missing showBtn counts as false, so whenever attributes are present the button
            // ends up GONE unless this flag is true.
            boolean showBtn = hasValue ? typedArray.getBoolean(R.styleable.EmptyView_showBtn, false) : false;
            button.setVisibility(showBtn ? VISIBLE : GONE);

            hasValue = typedArray.hasValue(R.styleable.EmptyView_btnBackground);
            if (hasValue) {
                Drawable btnDrawable = typedArray.getDrawable(R.styleable.EmptyView_btnBackground);
                // setBackground needs API 16 (JELLY_BEAN); older devices receive the same drawable
                // through setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    button.setBackground(btnDrawable);
                } else {
                    button.setBackgroundDrawable(btnDrawable);
                }
            }
            hasValue = typedArray.hasValue(R.styleable.EmptyView_btnText);
            if (hasValue) {
                CharSequence text = typedArray.getText(R.styleable.EmptyView_btnText);
                button.setText(text);
            }
            hasValue = typedArray.hasValue(R.styleable.EmptyView_btnTextColor);
            if (hasValue) {
                int defaultTextColor = Color.parseColor("#0FD651");
                int textColor = typedArray.getColor(R.styleable.EmptyView_btnTextColor, defaultTextColor);
                button.setTextColor(textColor);
            }
            // Recycling returns the TypedArray to the framework, so no attribute may be read from
            // it after this line.
            typedArray.recycle();
        }
    }

    /**
     * Throws IllegalStateException while the button field is still null; after the constructor has
     * run, the field is set from the built layout.
     */
    private void setOnButtonClickListener(OnClickListener listener) {
        if (button == null) {
            throw new IllegalStateException("empty button is not initial");
        }
        button.setOnClickListener(listener);
    }

    public Button getButton() {
        return button;
    }

    /**
     * Returns the same object as getLottieView, typed as ImageView.
     */
    public ImageView getImageView() {
        return lottieView;
    }

    public LottieAnimationView getLottieView() {
        return lottieView;
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * Changes only the image's top margin and does nothing when the image or its layout params are
     * null; setLayoutParams then requests a new layout.
     */
    public void setImageMarginTop(int margin) {
        if (lottieView == null) {
            return;
        }
        LayoutParams layoutParams = (LayoutParams) lottieView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.topMargin = margin;
            lottieView.setLayoutParams(layoutParams);
        }
    }

    /**
     * The image child of the page, so that outside debug mode an exception thrown while drawing
     * the animation does not escape onDraw.
     */
    public static class SafeLottieView extends LottieAnimationView {
        public SafeLottieView(Context context) {
            super(context);
        }

        public SafeLottieView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        // Draw errors are swallowed unless debugging
        @Override
        protected void onDraw(Canvas canvas) {
            try {
                super.onDraw(canvas);
            } catch (Exception e) {
                if (DebugLog.isDebug()) {
                    // Rethrowing compiles because the catch parameter is effectively final and
                    // super.onDraw declares no checked exceptions, so only unchecked ones reach
                    // here.
                    throw e;
                }
            }
        }
    }
}
