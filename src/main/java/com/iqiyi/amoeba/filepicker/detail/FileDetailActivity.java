/*
 * Shows one file's details, read from the launching intent as a parcelable DownloadTask under
 * "info": its name and path, plus its formatted size and last-modified time when the file exists
 * on disk. Videos then get a duration line and a screenshot through MediaHelper, audio gets an
 * artist line, and images get a Glide-loaded preview. When the intent sets ENTER_BY_GESTURE,
 * onCreate builds a gesture detector and onTouchEvent feeds touches to it, so a downward fling
 * closes the page. readIntentExtras must run before the check at the end of onCreate that reads
 * that flag.
 */
package com.iqiyi.amoeba.filepicker.detail;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.DateUtil;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.launch.MediaHelper;

import java.io.File;

public class FileDetailActivity extends BaseActivity {

    private static final String TAG = FileDetailActivity.class.getSimpleName();

    ImageView coverImage;

    TextView infoText;

    TextView sizeText;

    private DownloadTask fileInfo;

    /**
     * Stays false unless readIntentExtras finds the extra. It decides both whether the detector is
     * built and whether onTouchEvent uses it.
     */
    private boolean enterByGesture = false;

    private GestureDetector gestureDetector ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_detail);
        // Must come before the enterByGesture check at the end of onCreate, which reads the flag
        // this sets.
        readIntentExtras();
        fileInfo = getIntent().getParcelableExtra("info");

        coverImage = findViewById(R.id.cover);
        infoText = findViewById(R.id.addtion2);
        sizeText = findViewById(R.id.addtion1);
        ((TextView)findViewById(R.id.name)).setText(fileInfo.getName());
        ((TextView)findViewById(R.id.path)).setText(getString(R.string.file_path, fileInfo.getPath()));

        File f = new File(fileInfo.getPath());
        // A missing file hides both secondary lines rather than showing a zero size or a stale
        // date.
        if (f.exists()) {
            String dateString =  DateUtil.formatDateTime(f.lastModified());

            // The formatted size is also stored back on the task object before it is shown.
            fileInfo.setSizeText(MediaFileUtils.formatFileSize(fileInfo.getSize()));

            sizeText.setText(getString(R.string.file_size, fileInfo.getSizeText()));
            infoText.setText(getString(R.string.file_last_modified, dateString));
        } else {
            infoText.setVisibility(View.GONE);
            sizeText.setVisibility(View.GONE);
        }
        // type 5: video, 4: audio, 3: image
        if (fileInfo.getType() == 5) {
            // For videos this replaces the last-modified text set above with the formatted
            // duration. normalizePath is given the duration text here.
            infoText.setText(getString(R.string.video_duration, MediaHelper.normalizePath(fileInfo.getDurationText())));
            MediaHelper.loadScreenshot(this, fileInfo.getPath(), coverImage);
        } else if (fileInfo.getType() == 4) {
            // MediaHelper's fill methods store the extracted artist in the task's url field, which
            // is why url is read here. A null url shows the unknown-singer string.
            infoText.setText(getString(R.string.music_artist, fileInfo.getUrl() == null ? getString(R.string.singer_unknown) : fileInfo.getUrl()));
        } else if (fileInfo.getType() == 3) {
            // fitCenter keeps the whole image visible, and the placeholder shows until Glide
            // finishes loading.
            RequestOptions options = new RequestOptions()
                    .fitCenter()
                    .placeholder(R.drawable.friends_sends_pictures_no);
            Glide.with(this)
                    .load(fileInfo.getPath())
                    .apply(options)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(coverImage);
        }
        findViewById(R.id.back).setOnClickListener(view -> onBackClicked(view));
        if (enterByGesture) {
            initGestureDetector();
        }
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            enterByGesture = intent.
                    getBooleanExtra(
                            "ENTER_BY_GESTURE",
                            false
                    );
        }
    }

    private void initGestureDetector() {
        gestureDetector  = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener(){
                    // These scratch fields are reused on each fling, and only disX and disY feed
                    // the decision.
                    float downX, downY, upX, upY;
                    float disX, disY;
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        downX = e1.getX();
                        downY = e1.getY();
                        upX = e2.getX();
                        upY = e2.getY();
                        disX = Math.abs(upX - downX);
                        disY = Math.abs(upY - downY);
                        AlogLogger.error(TAG ,"onFling disX: " + disX + "; disY: " + disY);
                        // a mostly vertical downward fling closes the page
                        if (upY - downY > 50 && disY > disX) {
                            finish();
                            // Called after finish so that the exit animation replaces the default
                            // transition; the 0 means no enter animation.
                            overridePendingTransition(0,
                                R.anim.activity_exit_top2bottom);
                        }
                        // The base listener returns false, so the fling is not reported as
                        // consumed even when it closes the page.
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }
                });
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // gestureDetector stays null unless enterByGesture was true in onCreate. Checking both
        // sends all other touches to the default handling.
        if (enterByGesture && gestureDetector != null) {
            return gestureDetector.onTouchEvent(event);
        } else {
            return super.onTouchEvent(event);
        }
    }
}
