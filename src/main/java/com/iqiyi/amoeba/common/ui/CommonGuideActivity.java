/*
 * Guide page that shows one remote image under a title. createIntent puts a type code in the
 * intent, and setupContent maps that code to a title and a locale-specific image URL. A system
 * property can swap the server, and the "title" and "url" extras override both. onCreate then
 * loads the URL with Glide and switches between the image, loading and error containers. Start and
 * pause are reported under TrackingKeys.yd.
 */
package com.iqiyi.amoeba.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.iqiyi.amoeba.common.R;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.LocaleUtils;

public class CommonGuideActivity extends BaseActivity {
  private String imageUrl;
  private ImageView guideImage;
  private View imageContainer;
  private View errorContainer;
  private View loadingContainer;
  private TextView titleView;

  public static Intent createIntent(Activity activity, int type) {
    Intent intent = new Intent(activity, CommonGuideActivity.class);
    // The handled type codes are 100, 101 and 102. Any other value, including the default 0,
    // leaves the image URL unset unless a "url" extra is given.
    intent.putExtra("type", type);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_common_guide);
    findViewById(R.id.button_back).setOnClickListener(this::onBackClicked);

    titleView = findViewById(R.id.title);
    guideImage = findViewById(R.id.guide);
    imageContainer = findViewById(R.id.image_container);
    errorContainer = findViewById(R.id.error_container);
    loadingContainer = findViewById(R.id.loading_container);

    // Must run after the views are found, because it sets titleView, and before the Glide call,
    // because it fills imageUrl.
    setupContent();

    Glide.with(this)
      .load(imageUrl)
      .listener(new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
          imageContainer.setVisibility(View.GONE);
          loadingContainer.setVisibility(View.GONE);
          errorContainer.setVisibility(View.VISIBLE);
          // Returning false lets Glide go on with its own handling, so on success it still sets
          // the drawable on guideImage.
          return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
          imageContainer.setVisibility(View.VISIBLE);
          loadingContainer.setVisibility(View.GONE);
          errorContainer.setVisibility(View.GONE);
          return false;
        }
      })
      .into(guideImage);
  }

  private void onBackClicked(View view) {
    onBackPressed();
  }

  @Override
  public void onBackPressed() {
    imageContainer.setVisibility(View.VISIBLE);
    errorContainer.setVisibility(View.GONE);

    super.onBackPressed();
  }

  private void setupContent() {
    // Default title: case 100 keeps it, while cases 101 and 102 replace it.
    titleView.setText(R.string.tip_newman_guide);
    int type = getIntent().getIntExtra("type", 0);
    switch (type) {
      case 100:
        if (LocaleUtils.isSimplifiedChinese()) {
          imageUrl = "http://dl.static.example/product/app/android/res/guide_zh_cn_v2.2.jpeg";
        } else {
          imageUrl = "http://dl.static.example/product/app/android/res/guide_en_us_v2.2.jpeg";
        }
        // Cases 100 and 101 set their guide red-shot preference to true when the page opens; case
        // 102 sets none.
        AppPreferences.getInstance().setTransferGuideRedShot(true);
        break;
      case 101:
        titleView.setText(R.string.tip_download_guide);
        if (LocaleUtils.isSimplifiedChinese()) {
          imageUrl = "http://dl.static.example/product/app/android/res/guide_dld_zh_cn_v4.0.jpeg";
        } else {
          imageUrl = "http://dl.static.example/product/app/android/res/guide_dld_en_us_v4.0.jpeg";
        }
        AppPreferences.getInstance().setDownloadGuideRedShot(true);
        break;
      case 102:
        titleView.setText(R.string.live_cast_help);
        if (LocaleUtils.isSimplifiedChinese()) {
          imageUrl = "http://dl.static.example/product/app/android/res/guide_livecast_zh_cn_v4.0.jpeg";
        } else {
          imageUrl = "http://dl.static.example/product/app/android/res/guide_livecast_en_us_v4.0.jpeg";
        }
        break;
      default:
        break;
    }
    // The system property "wlanplay.guide.url" (a folder url ending with "/") points the guide
    // images at another server (the local stand-in).
    String guideBase = System.getProperty("wlanplay.guide.url");
    if (guideBase != null && imageUrl != null) {
      // Only the file name after the last '/' is kept and appended to the base, so base "B/" and a
      // URL ending in "/guide_x.jpeg" give "B/guide_x.jpeg".
      imageUrl = guideBase + imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
    }

    String title = getIntent().getStringExtra("title");
    String url = getIntent().getStringExtra("url");
    // The extras are applied last, so a non-empty "url" wins over both the type URL and the
    // property base, and a non-empty "title" wins over the type title.
    if (!TextUtils.isEmpty(title)) {
      titleView.setText(title);
    }
    if (!TextUtils.isEmpty(url)) {
      imageUrl = url;
    }
  }

  @Override
  public void onStart() {
    QosReporter.getInstance().postPlayerStart(TrackingKeys.yd, TrackingKeys.yd, "", "");
    super.onStart();
  }

  @Override
  protected void onPause() {
    // The page key is stored through setS2 and setS3 before the time event is posted.
    PrefsHolder.getInstance().setS2(TrackingKeys.yd);
    PrefsHolder.getInstance().setS3(TrackingKeys.yd);
    QosReporter.getInstance().postTimeQos(TrackingKeys.yd, "");
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
}
