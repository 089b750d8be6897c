/*
 * Shows one row for each received-file category (video, audio, app, image, other) with an icon, a
 * title and a file count, and opens ReceiveActivity when a row is tapped. Each row's count comes
 * from its own FileCountTask, which runs on the DownloadManager executor and writes its result
 * into that row. A tap first stores a page position in AppPreferences and posts a click event.
 * Visibility changes and pauses post page events to QosReporter.
 */
package com.iqiyi.amoeba.records;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.receive.ReceiveActivity;
import com.iqiyi.amoeba.ui.FileType;
import com.iqiyi.wlanplay.R;

import java.lang.ref.WeakReference;

public class ReceivedFilesFragment extends BaseFragment implements View.OnClickListener {

    // Counts the received files of one type off the main thread and shows the count
    static class FileCountTask extends AsyncTask<String, Integer, String> {
        /**
         * Held weakly so that a pending count does not keep a discarded row view alive; showCount
         * drops the result if the view has been collected.
         */
        WeakReference<View> viewRef;
        FileType fileType;

        public FileCountTask(View v, FileType fileType) {
            viewRef = new WeakReference<>(v);
            this.fileType = fileType;
        }

        @Override
        protected void onPostExecute(String s) {
            showCount(s);
        }

        @Override
        protected String doInBackground(String... params) {
            // The execute arguments are not used; the count depends only on the fileType passed to
            // the constructor.
            return queryFileCount(params);
        }

        protected void showCount(String count) {
            View v = viewRef.get();
            if (v == null) return;
            TextView countView = (TextView)v.findViewById(R.id.file_count);
            countView.setText(count);
        }

        protected String queryFileCount(String... type) {
            // Turns the size of this type's file list into text, so three matching files give "3".
            return String.valueOf(CollectionUtils.size(FileTypes.getFilesByType(fileType)));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateCategories(true);
    }

    /**
     * Passing true also sets up click handling, the icon and the title; passing false only starts
     * fresh count tasks for rows already set up. Nothing happens if the fragment has no view yet.
     */
    public void updateCategories(boolean layout) {
        View v = getView();
        if (v != null) {
            bindCategory(layout, v.findViewById(R.id.files_video), FileType.VIDEO);
            bindCategory(layout, v.findViewById(R.id.files_audio), FileType.AUDIO);
            bindCategory(layout, v.findViewById(R.id.files_app), FileType.APP);
            bindCategory(layout, v.findViewById(R.id.files_image), FileType.IMAGE);
            bindCategory(layout, v.findViewById(R.id.files_other), FileType.OTHER);
        }
    }

    /**
     * Every call starts a new count task. Repeated refreshes can therefore run several tasks for
     * one row, and each writes its count when it finishes.
     */
    private void bindCategory(boolean bindLayout, View view, FileType fileType) {
        if(bindLayout) {
            view.setOnClickListener(this);
            ImageView icon = (ImageView) view.findViewById(R.id.file_type_icon);
            icon.setImageResource(FileTypes.getTypeIconRes(fileType));
            TextView title = (TextView) view.findViewById(R.id.file_type_title);
            title.setText(FileTypes.getTypeNameRes(fileType));
        }
        // Runs on DownloadManager.executor instead of AsyncTask's default executor.
        new FileCountTask(view, fileType).executeOnExecutor(DownloadManager.executor);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_received_files;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.files_video:
                AppPreferences.getInstance().setReceivePagePosition(1);
                 QosReporter.getInstance().postItemClick(TrackingKeys.fxjlSjx, "",
                        PrefsHolder.getInstance().getS3(), TrackingKeys.fxjlSjxSp);
                break;
            case R.id.files_audio:
                AppPreferences.getInstance().setReceivePagePosition(2);
                QosReporter.getInstance().postItemClick(TrackingKeys.fxjlSjx, "",
                        PrefsHolder.getInstance().getS3(), TrackingKeys.fxjlSjxYp);
                break;
            case R.id.files_app:
                AppPreferences.getInstance().setReceivePagePosition(3);
                QosReporter.getInstance().postItemClick(TrackingKeys.fxjlSjx, "",
                        PrefsHolder.getInstance().getS3(), TrackingKeys.fxjlSjxYy);
                break;
            case R.id.files_image:
                AppPreferences.getInstance().setReceivePagePosition(0);
                QosReporter.getInstance().postItemClick(TrackingKeys.fxjlSjx, "",
                        PrefsHolder.getInstance().getS3(), TrackingKeys.fxjlSjxTp);
                break;
            case R.id.files_other:
                AppPreferences.getInstance().setReceivePagePosition(4);
                QosReporter.getInstance().postItemClick(TrackingKeys.fxjlSjx, "",
                        PrefsHolder.getInstance().getS3(), TrackingKeys.fxjlSjxQt);
                break;
        }
        startActivity(new Intent(getActivity(), ReceiveActivity.class));
    }

    @Override
    public boolean shouldReportPage() {
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            // The page label is the alias when one is set, and otherwise the page name obtained
            // from the activity.
            QosReporter.getInstance().postPlayerStart(TrackingKeys.fxjlSjx,
                    TextUtils.isEmpty(getPageAlias()) ? getPageName(getActivity()) : getPageAlias(), getPageTag(getActivity()),PrefsHolder.getInstance().getS4());
        }
    }

    @Override
    public void onPause() {
        AlogLogger.debug("AMB_TRANS_ReceivedFiles", "setUserVisibleHint receivedFilesFragment pause");
        // Posts page QoS on every pause, whether or not the fragment was ever marked visible.
        QosReporter.getInstance().postPageQos(TrackingKeys.fxjlSjx, getPageTag(getActivity()));
        super.onPause();
    }
}
