/*
 * Shows one guide image loaded with Glide, picking a simplified-Chinese or an English image from
 * the device locale. The load listener switches between the image container and an error
 * container. The back button and system back both go through onBackPressed, which puts the image
 * container back in view before finishing.
 */
package com.iqiyi.amoeba.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.LocaleUtils;
import com.iqiyi.wlanplay.R;

public class TransferGuideActivity extends BaseActivity {

    private ImageView guideImage;
    private View imageContainer, errorContainer;
    /**
     * Set in onCreate before the Glide request starts, and used as the model of that request.
     */
    private String guideUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tansfer_guide);

        findViewById(R.id.button_back).setOnClickListener((view) -> TransferGuideActivity.this.onBackButtonClick(view));
        ((TextView) findViewById(R.id.tv_page_title)).setText(R.string.tip_newman_guide);

        guideImage = (ImageView) findViewById(R.id.guide);
        imageContainer = findViewById(R.id.image_container);
        errorContainer = findViewById(R.id.error_container);
        // Only simplified Chinese gets the Chinese image; every other locale gets the English one.
        if (LocaleUtils.isSimplifiedChinese()) {
            guideUrl = "http://dl.static.example/product/app/android/res/guide_zh_cn_v2.2.jpeg";
        } else {
            guideUrl = "http://dl.static.example/product/app/android/res/guide_en_us_v2.2.jpeg";
        }
        Glide.with(this).load(guideUrl).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // On failure only the error container stays visible, hiding the image area
                // entirely.
                imageContainer.setVisibility(View.GONE);
                errorContainer.setVisibility(View.VISIBLE);
                // Returning false lets Glide still run its normal failure handling on the target;
                // the visibility swap is done in addition.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                imageContainer.setVisibility(View.VISIBLE);
                errorContainer.setVisibility(View.GONE);
                // Returning false lets Glide put the drawable into guideImage itself; this
                // callback only fixes visibility.
                return false;
            }
        }).into(guideImage);
    }

    private void onBackButtonClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Visibility is reset before super.onBackPressed finishes the activity.
        imageContainer.setVisibility(View.VISIBLE);
        errorContainer.setVisibility(View.GONE);
        super.onBackPressed();
    }
}
