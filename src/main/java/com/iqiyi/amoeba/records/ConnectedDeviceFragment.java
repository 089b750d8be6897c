/*
 * Shows the devices this app has connected to before, read from TransferRecordManager into one
 * list that the fragment and its ConnectedDeviceAdapter share. onViewCreated binds the views and
 * calls reloadDevices, which refills that list and then switches between the empty view and the
 * RecyclerView. The adapter is created on the first non-empty load and is handed the list again on
 * later loads. Tapping a row opens ConnectedDetailActivity for that device, and visibility and
 * pause events post tracking data under a fixed page name.
 */
package com.iqiyi.amoeba.records;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.sdk.persistent.TransferDevice;
import com.iqiyi.amoeba.sdk.persistent.TransferRecordManager;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示已连接过的设备列表
 */

public class ConnectedDeviceFragment extends BaseFragment {


    private RecyclerView recyclerView;
    private View emptyView;
    /**
     * The same list instance goes to the adapter and is read by the click listener, so it is
     * cleared and refilled in place rather than replaced.
     */
    private List<TransferDevice> devices = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_connected_devices;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = getView().findViewById(R.id.recycler_view);
        emptyView = getView().findViewById(R.id.empty_view);
        TextView emptyTextView = getView().findViewById(R.id.tv_empty);
        emptyTextView.setText(R.string.records_connected_device_empty);
        reloadDevices();
    }

    /**
     * Can be called from outside the fragment to pick up new records. Before onViewCreated the
     * list is still refilled, but refreshEmptyState returns early because the views are not bound
     * yet.
     */
    public void reloadDevices() {
        devices.clear();
        devices.addAll(TransferRecordManager.getInstance().listDevices());
        refreshEmptyState();
    }

    private void refreshEmptyState() {
        if (emptyView == null || recyclerView == null) {
            return;
        }

        if (CollectionUtils.isEmpty(devices)) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // The adapter is built only on the first non-empty load, so a list that starts empty
            // leaves the RecyclerView with no adapter or layout manager until devices appear.
            if (recyclerView.getAdapter() == null) {
                ConnectedDeviceAdapter adapter = new ConnectedDeviceAdapter(getContext(), devices);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                adapter.setOnItemClickListener(new ConnectedDeviceAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        QosReporter.getInstance().postItemClick(getPageName(getActivity()), getPageTag(getActivity()), PrefsHolder.getInstance().getS3(), TrackingKeys.connectedDeviceItemClick);
                        if (devices != null && devices.get(position) != null) {
                            Intent intent = new Intent(getActivity(), ConnectedDetailActivity.class);
                            intent.putExtra("deviceId", devices.get(position).getDeviceId());
                            // Started through the host activity, so the result for request code
                            // 100 goes to the activity's onActivityResult, not to this fragment's.
                            getActivity().startActivityForResult(intent, 100);
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                });
                recyclerView.setAdapter(adapter);
            } else {
                ((ConnectedDeviceAdapter)recyclerView.getAdapter()).setDevices(devices);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisbleToUser) {
        super.setUserVisibleHint(isVisbleToUser);
        if (isVisbleToUser) {
            // When getPageAlias() returns null or an empty string, the page name of this fragment is used
            // instead.
            QosReporter.getInstance().postPlayerStart(TrackingKeys.fxjlLxdpy, TextUtils.isEmpty(getPageAlias()) ? getPageName(getActivity()) : getPageAlias(), getPageTag(getActivity()), PrefsHolder.getInstance().getS4());
        }
    }


    @Override
    public void onPause() {
        AlogLogger.debug("AMB_TRANS_ConnectedDeviceFragment", "setUserVisibleHint connectedDevice pause");
        QosReporter.getInstance().postTimeQos(getPageName(getActivity()), getPageTag(getActivity()));
        super.onPause();
    }

    @Override
    public String getPageName(Activity activity) {
        // This value is fixed, so every click, start and time report from this fragment uses the
        // same page name whatever activity is passed in.
        return TrackingKeys.gxqShebFxjl;
    }

    /**
     * This fragment posts its own page events from setUserVisibleHint and onPause.
     */
    @Override
    public boolean shouldReportPage() {
        return false;
    }
}
