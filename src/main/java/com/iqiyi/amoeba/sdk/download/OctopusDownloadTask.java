/*
 * Downloads a resource with the Octopus library, using up to four connections with 1 MiB blocks
 * when built for mobile download and a single connection otherwise. If the label still contains
 * "DUMMY" at start, the task checks every second until request.uri no longer does, adopts that uri
 * as the label and then starts; stop sets mCanceled, which ends this polling. For nearby shares
 * with a local promotion key, startDownload also sends an HTTP range request and stores two of its
 * response headers on the request, and a successful completion is held back three seconds while
 * that request is pending. The callbacks update progress, adjust the expected length and close the
 * native download after completion.
 */
package com.iqiyi.amoeba.sdk.download;

import android.text.TextUtils;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.listener.EventListener2;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.PromotionUtils;
import com.iqiyi.octopus.Octopus;
import com.iqiyi.octopus.OctopusDownHttpParams;
import com.iqiyi.octopus.OctopusDownload;
import com.iqiyi.octopus.OctopusDownloadCallback;
import com.iqiyi.octopus.ResourceResult;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class OctopusDownloadTask extends DownloadTask {

    private static final String TAG = "AMB_SDK_OctopusDownloadTask";

    private OctopusDownload download;
    /**
     * Taken from the constructor's download_by_mobile flag; it picks the multi-connection settings
     * in startDownload.
     */
    private boolean mMultiConnection = false;
    private OctopusCallback callback = new OctopusCallback();
    /**
     * Set by stop; notifyRemoved checks it, so the one-second polling ends after cancellation.
     */
    private boolean mCanceled = false;
    /**
     * True from the start of the range request until its posted result task runs; DownloadComplete
     * reads it to decide whether to delay finish.
     */
    private volatile boolean mPromotionChecking = false;

    OctopusDownloadTask(ResourceData resource, ResourceData.FileNode fileNode, String path, DownloadTaskManager manager, boolean download_by_mobile) {
        super(resource, fileNode, path, manager);
        mMultiConnection = download_by_mobile;
    }

    @Override
    void start() {
        super.start();

        AlogLogger.debug(TAG, "start");
        if(!label.contains("DUMMY")) {
            startDownload();
        }else {
            // 地址尚未就绪，稍后再检查
            OctopusDownloadTask task = this;
            AmoebaService.getHandler().postDelayed(() -> task.notifyRemoved(), 1000);
        }
    }

    @Override
    void stop() {
        mCanceled = true;
        if (download != null) {
            download.Close();
            AmoebaService.postTask(() -> destroyDownload());
        }
        super.stop();
    }

    private void destroyDownload() {
        Octopus.OctopusDownload_Destroy(download);
        download = null;
    }

    /**
     * Runs every 1000 ms. It returns without rescheduling once stop has run, posts itself again
     * while request.uri still contains DUMMY, and otherwise copies the uri into label and starts
     * the download.
     */
    private void notifyRemoved()
    {
        if (mCanceled) {
            return;
        }

        if(request.uri.contains("DUMMY")){
            AlogLogger.debug(TAG, "waiting uri...");
            OctopusDownloadTask task = this;
            AmoebaService.getHandler().postDelayed(() -> task.notifyRemoved(), 1000);
        }else{
            label = request.uri;
            startDownload();
        }
    }

    private void startDownload(){
        // The range request is sent asynchronously, so it runs at the same time as the Octopus
        // download opened below.
        checkPromotion();
        OctopusDownHttpParams params = new OctopusDownHttpParams();
        params.setUrl(label);
        params.setPathname(targetPath);
        params.setSize(totalSize);
        params.setDownload_pos(savedProgress);
        params.setCb(callback);
        if(mMultiConnection){
            params.setMulti_connection(true);
            // Mobile case: a maximum of 4 connections, each fetching blocks of 1024 * 1024 =
            // 1,048,576 bytes.
            params.setMax_connection(4);
            params.setBlock_size(1024 * 1024);
        }else{
            params.setMulti_connection(false);
        }

        download = Octopus.OctopusDownload_Create();
        if(download == null) {
            persistOrDiscard();
            notifyFailure(EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_FILE);
            return;
        }
        ResourceResult result = download.Open(params);
        if(result != ResourceResult.RESOURCE_RESULT_SUCCESS) {
            persistOrDiscard();
            notifyFailure(EventListener2.ResourceResult2.valueOf(result.toString()));
            return;
        }
        notifyProgress(true);
    }

    /** 向服务器请求promotion_key */
    private void checkPromotion() {
        // Skipped unless the request is a nearby share and a non-empty self key exists; when it is
        // skipped, mPromotionChecking stays false and completion is not delayed.
        if (!request.nearbyShare) {
            return;
        }
        String key = PromotionUtils.getInstance().getSelfKey();
        if (TextUtils.isEmpty(key)) {
            return;
        }

        mPromotionChecking = true;
        // Asks only for bytes 0-1; only the response headers are used, and the response is closed
        // without reading the body.
        Request rangeRequest = new Request.Builder().url(label).addHeader("Range", "bytes=0-1").build();

        new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).build().newCall(rangeRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException exception) {
                // Results are applied on the service task queue; a failure only clears the flag
                // and leaves the request's paths unchanged.
                AmoebaService.postTask(() -> {
                    mPromotionChecking = false;
                    AlogLogger.error(TAG, "check promotion fail: " + exception);
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                AlogLogger.debug(TAG, "get response: " + response);
                String key = response.header("promotion_key");
                String user = response.header("user_key");
                response.close();

                AmoebaService.postTask(() -> {
                    mPromotionChecking = false;
                    AlogLogger.debug(TAG, "get promotion key: " + !TextUtils.isEmpty(key) + " user_key: " + !TextUtils.isEmpty(user));
                    // Both headers must be non-empty; promotion_key then goes into
                    // request.parentPath and user_key into request.relativePath.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(user) && request != null) {
                        mPromotionChecking = false;
                        request.parentPath = key;
                        request.relativePath = user;
                    }
                });
            }
        });
    }

    class OctopusCallback extends OctopusDownloadCallback {
        @Override
        public void ProgressCallback(long total, long offset, long speed) {
            AlogLogger.debug(TAG, "ProgressCallback " + total);

            downloaded = total;
            savedProgress = offset;
            // The third argument is taken as the actual file length; when it differs from
            // totalSize, request.length is adjusted by the difference. For example, totalSize 1000
            // and speed 900 lower request.length by 100 and set totalSize to 900.
            if (totalSize != speed) {
                AlogLogger.debug(TAG, "old length: " + totalSize + " new length: " + speed);
                request.length -= (totalSize - speed);
                totalSize = speed;
            }
            notifyProgress(true);
        }

        @Override
        public void DownloadComplete(ResourceResult result) {
            AlogLogger.debug(TAG, "DownloadComplete " + result);
            EventListener2.ResourceResult2 ret = EventListener2.ResourceResult2.valueOf(result.toString());
            if (ret == EventListener2.ResourceResult2.RESOURCE_RESULT_SUCCESS) {
                // While the header check is pending, finish is posted to run 3000 ms later,
                // whether or not the check has returned by then. closeDownload is posted at once
                // in either case.
                if (mPromotionChecking) {
                    AlogLogger.debug(TAG, "waiting promotion key some time...");
                    AmoebaService.postTaskDelayed(() -> completeAfterPromotion(OctopusDownloadTask.this), 3000);
                } else {
                    finish(false);
                }
                AmoebaService.postTask(() -> closeDownload());
            } else {
                // persistOrDiscard deals with the partial file, then the result is reported;
                // valueOf throws if the result name has no EventListener2 constant.
                persistOrDiscard();
                notifyFailure(ret);
            }
        }

        private void closeDownload() {
            AlogLogger.debug(TAG, "Close OctopusDownload_Destroy");
            if(download != null) {
                download.Close();
                Octopus.OctopusDownload_Destroy(download);
                download = null;
            }
        }

        private void completeAfterPromotion(OctopusDownloadTask task) {
            task.finish(false);
        }
    }

}
