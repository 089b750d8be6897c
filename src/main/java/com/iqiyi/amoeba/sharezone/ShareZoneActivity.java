/*
 * Shows nearby devices that offer shared files and opens a device's share list when it is tapped.
 * A scan runs only when Wi-Fi is on: it registers this activity as a SystemListener, starts
 * discovery and starts a one-second timer that ends the scan after about 20 ticks. The UI thread,
 * the timer task and the discovery callbacks all share the scanning flag; any of them can clear
 * it, and views are then redrawn through runOnUiThread. Peer lists keep only devices with a
 * positive totalCount, and the title action shows this device's own share count and opens
 * LocalSharedFilePickActivity.
 */
package com.iqiyi.amoeba.sharezone;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.TransferState;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.widget.NoBugLinearLayoutManager;
import com.iqiyi.amoeba.livecast.LiveCastService;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.ShareSettings;
import com.iqiyi.amoeba.sdk.listener.StatusListener;
import com.iqiyi.amoeba.sdk.listener.SystemListener;
import com.iqiyi.amoeba.sdk.persistent.TransferRecordManager;
import com.iqiyi.amoeba.sharezone.adapter.ShareItemAdapter;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ShareZoneActivity extends BaseActivity implements SystemListener {

    private final static String TAG = "AMB_TRANS_ShareZone";

    private RecyclerView recyclerView;
    private ShareItemAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView statusIcon;
    ImageView directoryIcon;
    private TextView warnText, retryText, actionText;
    private View loadingView, emptyView;
    /**
     * Holds the last non-empty filtered peer list; it is written in onNetworkList and read by
     * applyPeerList on the UI thread.
     */
    volatile ArrayList<AmoebaDevice> peers;
    /**
     * Counts timer ticks, about one per second, since the current scan started; the scan ends at
     * 20.
     */
    private int scanTicks;
    /**
     * Blocks a second scan while one runs; it is set in startScan and cleared by the timer, the
     * discovery state callback or a non-empty peer list.
     */
    private boolean scanning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While live casting, the screen shows a toast and finishes, returning before
        // setContentView so nothing below runs.
        if (LiveCastService.isRunning()) {
            ToastUtil.showLongToast(getBaseContext(), getString(R.string.tip_live_casting));
            finish();
            return;
        }

        setContentView(R.layout.activity_share_zone);
        ((TextView) findViewById(R.id.tv_page_title)).setText(R.string.share_zone);
        actionText = (TextView) findViewById(R.id.tv_action);
        actionText.setVisibility(View.VISIBLE);
        directoryIcon = findViewById(R.id.directory_icon);
        directoryIcon.setVisibility(View.VISIBLE);
        emptyView = findViewById(R.id.empty);
        warnText = findViewById(R.id.share_zone_tv_warn);
        statusIcon = findViewById(R.id.share_zone_iv_status);
        retryText = findViewById(R.id.retry);
        actionText.setTextColor(getResources().getColor(R.color.blue));
        actionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
        actionText.setOnClickListener(this::onOpenPickerClick);
        findViewById(R.id.button_back).setOnClickListener(this::onBackClick);
        // Defaults to true when the extra is absent. When false, only the error view is set up: no
        // adapter, list, refresh layout or loading view is bound, and no scan starts.
        boolean validUrl = getIntent().getBooleanExtra("validUrl", true);
        if (!validUrl) {
            emptyView.setVisibility(View.VISIBLE);
            retryText.setVisibility(View.GONE);
            statusIcon.setImageResource(R.drawable.scan_result_err);
            warnText.setText(R.string.share_zone_invalid_url);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView = (RecyclerView) findViewById(R.id.recyler);
            swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
            swipeRefresh.setColorSchemeResources(R.color.color_blue);
            // Pull to refresh starts a new scan, which startScan ignores while a scan is in
            // progress.
            swipeRefresh.setOnRefreshListener(this::startScan);
            loadingView = findViewById(R.id.loading);
            retryText.setVisibility(View.VISIBLE);
            retryText.setOnClickListener(this::onRetryClick);
            adapter = new ShareItemAdapter(this);
            NoBugLinearLayoutManager mLayoutManager = new NoBugLinearLayoutManager(this);
            mLayoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setAdapter(adapter);
            // Row taps and more-button taps both open the device's share list.
            adapter.setListener(new ShareItemAdapter.Listener() {
                @Override
                public void onItemClick(AmoebaDevice deviceInfo) {
                    openDeviceShare(deviceInfo);
                }

                @Override
                public void onMoreClick(AmoebaDevice deviceInfo) {
                    openDeviceShare(deviceInfo);
                }
            });
            startScan();
        }
    }

    private void onOpenPickerClick(View view) {
        openFilePicker();
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onRetryClick(View v) {
        startScan();
    }

    @Override
    public void onBackPressed() {
        // Clears the shared DownloadManager selection and unregisters before leaving; onDestroy
        // also unregisters, which covers exits that skip the back press.
        DownloadManager.getInstance().clearTasks();
        AmoebaClient.getInstance().removeSystemListener(this);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        AmoebaClient.getInstance().removeSystemListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The action label and folder icon follow this device's share count; for example, 3 shares
        // give the "(3)" suffix and the solid folder, while 0 gives the bordered folder.
        int size = TransferRecordManager.getInstance().listShareFiles().size();
        actionText.setText(getString(R.string.share_zone_my_sharing) + "(" + size + ")");
        directoryIcon.setImageResource(size == 0 ? R.drawable.ic_folder_border : R.drawable.ic_folder_solid);

    }

    @Override
    public void onStart() {
        super.onStart();
        QosReporter.getInstance().postPlayerStart(getPageTitle(), PrefsHolder.getInstance().getS3(), PrefsHolder.getInstance().getSubRpage(), PrefsHolder.getInstance().getS4());
    }

    @Override
    public void onPause() {
        super.onPause();
        QosReporter.getInstance().postTimeQos(getPageTitle(), getPageId());
    }

    private void openFilePicker() {
        startActivity(new Intent(this, LocalSharedFilePickActivity.class));
        QosReporter.getInstance().postItemClick(getPageTitle(), getPageId(), PrefsHolder.getInstance().getS3(), TrackingKeys.gxqWdgx);
    }

    private void openDeviceShare(AmoebaDevice deviceInfo) {
        // No device share list is opened while a receive is in progress; a toast explains this
        // instead.
        if (TransferState.getInstance().getState() == TransferState.TransferStep.RECEIVING) {
            ToastUtil.showShortToast(this, getString(R.string.share_zone_refuse_receiving));
            return;
        }
        Intent intent = new Intent(ShareZoneActivity.this, DeviceShareListActivity.class);
        intent.putExtra("id", deviceInfo.getDeviceId());
        intent.putExtra("name", deviceInfo.getName());
        // True only when both the HMS nearby id and the Bluetooth address are non-empty.
        intent.putExtra("hms", deviceInfo.hmsNearbyId.length() > 0 && deviceInfo.bluetoothAddress.length() > 0);
        startActivity(intent);
        QosReporter.getInstance().postItemClick(getPageTitle(), getPageId(), PrefsHolder.getInstance().getS3(), TrackingKeys.gxqLj);
    }

    /**
     * The list is emptied and redrawn before the Wi-Fi check, so with Wi-Fi off the empty view
     * shows, a toast follows and scanning stays false.
     */
    private void startScan() {
        if (scanning) {
            return;
        }
        QosReporter.getInstance().postItemClick(getPageTitle(), getPageId(), PrefsHolder.getInstance().getS3(), TrackingKeys.gxqShuaxin);
        adapter.setItems(null);
        refreshViews();
        if (TransferState.getInstance().getConnectionMode() != SystemListener.WifiState.ON) {
            ToastUtil.showLongToast(this, getString(R.string.share_zone_open_wifi_and_bluetooth));
            return;
        }
        // Set before the timer starts, because the first tick runs at once and would otherwise end
        // the scan immediately.
        scanning = true;
        startScanTimer();
        AlogLogger.info(TAG, "startScan...");
        // Registers for onNetworkList before discovery begins; the listener stays registered until
        // back or destroy.
        AmoebaClient.getInstance().addSystemListener(this);
        AmoebaClient.getInstance().startDiscovery(true, false, new StatusListener() {
            @Override
            public void onConnected() {

            }

            @Override
            public void onStateChanged(int i) {
                // Any state change ends the scan and shows the empty view, hiding the list even if
                // peers were already shown.
                scanning = false;
                runOnUiThread(this::hideScanningViews);
            }

            private void hideScanningViews() {
                loadingView.setVisibility(View.GONE);
                swipeRefresh.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
            }

        });
    }

    /**
     * Shows only the loading view, then runs a task every 1000 ms starting at time 0. Each tick
     * adds one until scanTicks reaches 20, so ticks at 0 to 19 s count 1 to 20 and the tick at
     * about 20 s ends the scan. Any earlier tick that finds scanning cleared also ends it. Ending
     * redraws the views on the UI thread and cancels this timer.
     */
    public void startScanTimer() {
        loadingView.setVisibility(View.VISIBLE);
        swipeRefresh.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        final Timer timer = new Timer();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (!scanning || scanTicks >= 20) {
                    scanning = false;
                    runOnUiThread(this::refreshOnUi);
                    timer.cancel();
                } else {
                    scanTicks++;
                }
            }

            private void refreshOnUi() {
                refreshViews();
            }
        };
        // Reset before scheduling, since the first run happens with no delay.
        scanTicks = 0;
        timer.schedule(task, 0, 1000);
    }

    /**
     * Hides loading and stops the refresh spinner, then shows the list if the adapter has at least
     * one item and the empty view otherwise.
     */
    private void refreshViews() {
        boolean hasItems = adapter.items != null && adapter.items.size() > 0;
        loadingView.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onNetworkList(ArrayList<AmoebaDevice> peersList) {
        AlogLogger.debug(TAG, "onPeerChange: " + (peersList != null ? peersList.size() : 0));
        ArrayList<AmoebaDevice> found = null;
        if (peersList != null) {
            for (AmoebaDevice player : peersList) {
                if (player != null && player.totalCount > 0) {
                    if (found == null) {
                        found = new ArrayList<>();
                    }
                    found.add(player);
                }
            }
        }

        if (found != null && found.size() > 0) {
            this.peers = found;
            scanning = false;
            runOnUiThread(this::applyPeerList);
        }
    }

    private void applyPeerList() {
        adapter.setItems(peers);
        refreshViews();
    }

    @Override
    public void onWifiInfo(ShareSettings wifiInfo) {
    }

    @Override
    public void onP2pStateChanged(SystemListener.P2pState p2PState, AmoebaDevice peer) {
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        AmoebaApplication.getInstance().refreshActiveTime();
    }

    @Override
    public String getPageTitle() {
        return TrackingKeys.shareZonePage;
    }
}
