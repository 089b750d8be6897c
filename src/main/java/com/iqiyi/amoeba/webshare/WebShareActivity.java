/*
 * Hosts a WebShareFragment as the web-share page and closes at once, with a toast, if
 * LiveCastService is running. When opened with the systemShare or homeShare extra, the shown count
 * is fixed from the "count" extra. Otherwise the action text opens SharedFilePickActivity, and the
 * count is read from the DownloadManager task map. onResume refreshes the label and folder icon,
 * so they update after the user returns from the picker.
 */
package com.iqiyi.amoeba.webshare;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.iqiyi.amoeba.base.SingleFragmentActivity;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.livecast.LiveCastService;
import com.iqiyi.wlanplay.R;

public class WebShareActivity extends SingleFragmentActivity {
    private WebShareFragment webShareFragment;
    boolean systemShare;
    boolean homeShare;
    int shareCount;
    TextView actionView;
    ImageView directoryIcon;

    @Override
    protected Fragment createFragment() {
        // A reference is kept so notifyReceives can reach the fragment.
        webShareFragment = new WebShareFragment();
        return webShareFragment;
    }

    @Override
    protected String getPageTitle2() {
        return getString(R.string.webshare);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() does not end onCreate, so the rest of this method still runs before the
        // activity closes.
        if (LiveCastService.isRunning()) {
            ToastUtil.showLongToast(getBaseContext(), getString(R.string.tip_live_casting));
            finish();
        }

        Intent intent = getIntent();
        systemShare = intent.getBooleanExtra("systemShare", false);
        homeShare = intent.getBooleanExtra("homeShare", false);

        actionView = findViewById(R.id.tv_action);
        directoryIcon = findViewById(R.id.directory_icon);
        directoryIcon.setVisibility(View.VISIBLE);
        // For system or home share the add button stays visible and the action text gets no click
        // listener. In every other case the add button is hidden and the text opens the picker.
        if (systemShare || homeShare) {
            shareCount = intent.getIntExtra("count", 0);
        } else {
            View addButton = findViewById(R.id.iv_add_btn);
            addButton.setVisibility(View.GONE);
            actionView.setOnClickListener(v -> openFilePicker(v));
        }
    }

    private void openFilePicker(View v) {
        QosReporter.getInstance().postItemClick(TrackingKeys.wyc, "", TrackingKeys.wyc, TrackingKeys.wycTjfx);
        startActivity(new Intent(this, SharedFilePickActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        TextView titleView = findViewById(R.id.tv_page_title);
        titleView.setText(R.string.webshare);
        // This local shadows the field. With 3 selected tasks and no external share, the label is
        // web_share_multi with 3 and the folder icon is solid. With 0 it shows the bordered icon.
        int shareCount = DownloadManager.getInstance().getTaskMap().size();
        if (systemShare || homeShare) {
            shareCount = this.shareCount;
        }
        actionView.setText(getString(R.string.web_share_multi, shareCount));
        int directoryIconRes = shareCount == 0 ? R.drawable.ic_folder_border : R.drawable.ic_folder_solid;
        directoryIcon.setImageResource(directoryIconRes);
        actionView.setVisibility(View.VISIBLE);
        actionView.setTextColor(getResources().getColor(R.color.blue));
        actionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    }

    /**
     * Does nothing if createFragment has not run yet.
     */
    public void notifyReceives() {
        if (webShareFragment != null) {
            webShareFragment.notifyReceives();
        }
    }

}
