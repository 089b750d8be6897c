/*
 * Tracks one batch of incoming resource transfers in a process-wide singleton and mirrors its
 * progress into either a dialog fragment or a floating progress view. A caller attaches an
 * Activity, calls start (which clears all batch state, registers for client events and asks the
 * client to begin), then calls addResource for each item. The client's onTransferProgress and
 * onPeerResult callbacks update the shared counters and per-resource statuses. Every counter
 * change goes through updateProgress, which refreshes whichever view the current PanelState
 * selects, while updateProgressBar switches views when that state changes. A one-second handler
 * loop recomputes speed while anything is still transferring, and background/foreground switches
 * suppress UI work and toggle a client notification instead.
 */
package com.iqiyi.amoeba.lifecycle;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.AmoebaApplication;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.amoeba.progress.FloatingProgressManager;
import com.iqiyi.amoeba.progress.ProgressFragment;
import com.iqiyi.amoeba.progress.ProgressListener;
import com.iqiyi.amoeba.progress.TransferStatus;
import com.iqiyi.amoeba.promotion.ExperienceDialog;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.device.MediaItem;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.listener.EventListener2;
import com.iqiyi.amoeba.sdk.util.PromotionRules;
import com.iqiyi.amoeba.sdk.util.PromotionUtils;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.amoeba.webshare.WebShareActivity;
import com.iqiyi.wlanplay.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Listens both to the progress panel (ProgressListener) and to transfer events (EventListener2);
 * all mutable batch state lives in the fields of the single instance.
 */
public class ResourceDownloadManager implements ProgressListener, EventListener2 {
    private static final String TAG = "AMB_TRANS_ResourceDownloadManager";
    private static final String PROGRESS_FRAGMENT_TAG = "download_progress_fragment_tag";

    /**
     * What-code of the self-rescheduling speed message handled in ActivityHandler.
     */
    private static final int MESSAGE_UPDATE_SPEED = 1;

    /**
     * Host used for fragments, dialogs, toasts and runOnUiThread posts; detach leaves this
     * reference in place and only flips the detached flag.
     */
    private Activity activity;

    /**
     * Created in attach; stop checks it for null, while scheduleUpdate and sendUpdateMessage
     * expect attach to have run.
     */
    private Handler handler;

    // 新建资源列表
    private List<ResourceData> shareDataList = new ArrayList<>();
    // 接受状态map
    private HashMap<String, TransferStatus> statusMap = new HashMap<>();
    /**
     * Both maps link a resource id with the MediaItem's shareId, which the code treats as its
     * path; pathToResourceId answers isResourceActive and findResourceId.
     */
    private HashMap<String, String> resourceIdToPath = new HashMap<>();
    private HashMap<String, String> pathToResourceId = new HashMap<>();

    // 创建ResourceId到ShareData的映射表
    private HashMap<String, MediaItem> resourceIdToShareDataMap = new HashMap<>();


    // 推广DialoG状态
    private boolean showExperienceDialog = false;

    // 文件接受状态
    private boolean allFinished = true;

    // 新增文件状态
    private boolean hasNewFile;
    // bar进度状态
    private PanelState progressType = PanelState.NONE;

    // 接收的文件数量
    private int successCount;
    // 结束的传输数量
    private int finishedCount;
    // 需要接收的文件数量（新增文件数量）
    private int totalCount;
    // 当前接收文件的Bytes数
    private long currentBytes;
    // 当前接收文件的总Bytes数
    private long totalBytes;
    // 网速
    private int speed;
    // 接受进度
    private int percent;

    // 折叠后的进度
    private int overallPercent;
    // 当前传输的字节数
    private long transmittedBytes;
    // 上次传输的字节数
    private long lastTransmittedBytes;
    // 接收的总文件大小
    private long totalSize;
    // 已经完成的文件大小，成功的
    private long completedBytes;

    /**
     * Timestamp of the previous speed sample; 0 means no sample yet, so the first updateSpeed only
     * records the time.
     */
    private long lastSpeedTime = 0;

    /**
     * Set by enterBackground and cleared by resume; while true, updateProgress and
     * updateProgressBar skip all UI work.
     */
    private boolean inBackground = false;
    /**
     * Whether a folded or unfolded panel was showing, recorded in updateProgressBar so resume can
     * redraw it after coming back from the background.
     */
    private boolean progressVisible = false;

    // 是否处于非活动状态
    private boolean detached = true;

    /**
     * Drives the speed loop: each MESSAGE_UPDATE_SPEED recomputes speed and, while the batch is
     * still transferring, schedules the next one about a second later. Only a weak reference to
     * the activity is held; once it is cleared, messages are dropped and the loop ends.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<Activity> activityRef;

        ActivityHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MESSAGE_UPDATE_SPEED:
                    ResourceDownloadManager.getInstance().updateSpeed();
                    if (ResourceDownloadManager.getInstance().isTransferring()) {
                        // 调用自己
                        ResourceDownloadManager.getInstance().scheduleUpdate();
                    }
                    break;
            }
        }
    }

    /**
     * Holder idiom: the JVM creates the instance once, when getInstance first touches this class.
     */
    private static class InstanceHolder {
        private static ResourceDownloadManager instance = new ResourceDownloadManager();
    }

    public static ResourceDownloadManager getInstance() {
        return ResourceDownloadManager.InstanceHolder.instance;
    }

    public PanelState getProgressType() {
        return progressType;
    }

    /**
     * Binds the UI target and creates a fresh handler for it; until this runs, detached stays true
     * and collapse, resume and enterBackground do nothing.
     */
    public void attach(Activity activity) {
        this.activity = activity;
        handler = new ActivityHandler(activity);
        detached = false;
    }

    public void detach() {
        detached = true;
    }

    /**
     * Order matters: resetCounters clears every map and counter, so resources must be added with
     * addResource after start, not before. The zeroed updateProgress call yields percent 0,
     * because 0.0/0.0 is NaN and casting NaN to int gives 0.
     */
    public void start() {
        AlogLogger.debug(TAG, "start: ");

        AmoebaClient.getInstance().addEventListener(this);

        resetCounters();
        // 设置状态
        allFinished = false;

        // 初始化ProgressBar
        updateProgress(0, 0, 0, 0, 0);

        // 开始下载文件
        requestDownload();
    }

    /**
     * Unregisters from client events and drops any pending speed message or delayed runnable,
     * which ends the handler loop.
     */
    public void stop() {
        AmoebaClient.getInstance().removeEventListener(this);

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Clears the per-batch maps and counters; progressType, allFinished, inBackground and the
     * activity are left untouched.
     */
    private void resetCounters() {
        AlogLogger.debug(TAG, "resetCounters: ");

        resourceIdToShareDataMap.clear();
        shareDataList.clear();
        statusMap.clear();
        resourceIdToPath.clear();
        pathToResourceId.clear();

        successCount = 0;
        finishedCount = 0;
        totalCount = 0;
        currentBytes = 0;
        totalBytes = 0;
        speed = 0;
        percent = 0;

        // 折叠后的进度百分比
        overallPercent = 0;
        // 当前传输的字节数
        transmittedBytes = 0;
        // 上次传输的字节数
        lastTransmittedBytes = 0;
        // 接收的总文件大小
        totalSize = 0;
        // 已经完成的文件大小
        completedBytes = 0;
        lastSpeedTime = 0;
        hasNewFile = false;

        // 推广状态重置
        showExperienceDialog = false;
    }

    /**
     * Skips a MediaItem whose shareId is already waiting, transmitting, paused or done; otherwise
     * registers it in every map as WAITING and adds its size to totalSize. totalCount follows
     * statusMap.size(), so a new resourceId grows the count, while reusing an existing resourceId
     * replaces that entry without growing it.
     */
    public void addResource(String resourceId, MediaItem shareData) {
        if (isResourceActive(shareData.shareId)) {
            // 有相同地址的资源在传输，不再传输
            return;
        }
        resourceIdToShareDataMap.put(resourceId, shareData);
        ResourceData resourceData = new ResourceData(shareData, resourceId);
        // 填充shareDataList
        resourceIdToPath.put(resourceId, shareData.shareId);
        pathToResourceId.put(shareData.shareId, resourceId);
        shareDataList.add(resourceData);
        statusMap.put(resourceId, TransferStatus.STATUS_WAITING);

        // 需要接受的总数量
        totalSize += shareData.size;
        // A newly added item reopens the batch even if every earlier item had finished.
        allFinished = false;

        totalCount = statusMap.size();
        hasNewFile = false;
    }

    /**
     * Switches to the full panel; updateProgressBar creates the ProgressFragment if none is
     * showing yet.
     */
    public void unfold() {
        progressType = PanelState.UNFOLDED;
        updateProgressBar();
    }

    /**
     * True from start or addResource until the last result arrives or the batch is canceled
     * through onTransferDone.
     */
    public boolean isTransferring() {
        return !allFinished;
    }

    public void updateSpeed() {
        // Update speed
        long now = System.currentTimeMillis();
        if (lastSpeedTime == 0) {
            lastSpeedTime = now;
            return;
        }

        // Bytes per second over the interval since the last sample: 3,000,000 more bytes after
        // 1500 ms gives 3,000,000 / 1.5 = 2,000,000.
        speed = (int) ((transmittedBytes - lastTransmittedBytes) / ((now - lastSpeedTime) / 1000.0));
        lastTransmittedBytes = transmittedBytes;
        lastSpeedTime = now;
        updateProgress(successCount, totalCount, transmittedBytes, totalSize, speed);
    }

    private void requestDownload() {
        AlogLogger.debug(TAG, "startDownloadResource: ");
        // 开始指定数据的请求
        AmoebaClient.getInstance().startTransferNotification(AmoebaApplication.getInstance().createLauncherIntent());
    }

    /**
     * SUCCESS, WAITING, TRANSMITTING and PAUSED count as active; CANCELED, FAILED or an unknown
     * path return false, so such a path can be added again.
     */
    public boolean isResourceActive(String path) {
        if (pathToResourceId.containsKey(path)) {
            final String id = pathToResourceId.get(path);

            if (statusMap.containsKey(id)) {
                TransferStatus status = statusMap.get(id);
                if (status == TransferStatus.STATUS_SUCCESS || status == TransferStatus.STATUS_WAITING
                        || status == TransferStatus.STATUS_TRANSMITTING || status == TransferStatus.STATUS_PAUSED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the path was not added in the current batch.
     */
    public String findResourceId(String path) {
        if (pathToResourceId.containsKey(path)) {
            return pathToResourceId.get(path);
        }
        return null;
    }

    /**
     * Posts a runnable that sends MESSAGE_UPDATE_SPEED one second later; since handleMessage
     * reschedules once per message handled, each call starts its own chain.
     */
    public void scheduleUpdate() {
        handler.postDelayed(this::sendUpdateMessage, 1000);
    }

    private void sendUpdateMessage() {
        Message message = handler.obtainMessage();
        message.what = MESSAGE_UPDATE_SPEED;
        handler.sendMessage(message);
    }

    /**
     * 关闭资源弹窗
     */
    public void collapse() {
        // Returns early while detached; otherwise resetCounters wipes the batch and the NONE state
        // removes both the fragment and the floating view.
        if (activity == null || detached) {
            return;
        }
        resetCounters();
        progressType = PanelState.NONE;
        updateProgressBar();
    }

    /**
     * 恢复
     */
    public void resume() {
        // This first updateProgress runs while inBackground may still be true, so it only stores
        // values; the panel is redrawn by updateProgressBar after the flag is cleared, and only if
        // a panel was visible before.
        if (activity == null || detached) {
            return;
        }
        updateProgress(successCount, totalCount, transmittedBytes, totalSize, speed);
        if (inBackground) {
            inBackground = false;
            if (progressVisible) {
                updateProgressBar();
            }
            // 切换到前台
            AmoebaClient.getInstance().stopNotification();
        }
    }

    /**
     * Enter background: hand the launcher intent to the client and dismiss the floating progress.
     */
    public void enterBackground() {
        // The guard makes repeated calls start the client notification only once, until resume
        // clears inBackground.
        if (activity == null || detached) {
            return;
        }
        if (!inBackground) {
            inBackground = true;
            // 切换到后台
            AmoebaClient.getInstance().startNotification(AmoebaApplication.getInstance().createLauncherIntent());
            FloatingProgressManager.getInstance().dismiss();
        }
    }

    // 刷新接收状态
    @Override
    public void onPeerResult(ResourceData fileData, ResourceResult2 result) {
        // Results for resource ids not added in this batch are ignored. Every known result,
        // success or not, increments finishedCount, so failed and canceled items also count toward
        // finishing the batch.
        AlogLogger.info(TAG, "onFileResult path: resourceId: " + fileData.resourceId + ", pathName:" + fileData.pathName
                + ", result: " + result);
        if (!resourceIdToShareDataMap.containsKey(fileData.resourceId)) {
            AlogLogger.error(TAG, "onFileResult: mResourceIdToShareDataMap can't find resourceId: " + fileData.resourceId);
            return;
        }

        finishedCount++;

        // 如果接收成功，就打开接收位置
        if (result == ResourceResult2.RESOURCE_RESULT_SUCCESS) {
            // 设置小红点信息
            showReceiveRedDot(fileData.pathName);

            // 标记有新的文件加入
            hasNewFile = true;
            // 接收成功文件的数量
            successCount++;

            MediaFileUtils.notifyMediaScanner(activity, fileData.pathName);

            // 正常打开接收位置
            if (activity != null) {
                // Runs on the TaskExecutor rather than on the calling thread.
                TaskExecutor.execute(this::updateReceiveImages);
            }

            // 完成的数据的字节数
            completedBytes += resourceIdToShareDataMap.get(fileData.resourceId).size;

            // The experience dialog is only flagged here; it is shown once the whole batch has
            // finished.
            if (fileData.loaded && PromotionRules.isPromotionActive(activity) && !PromotionUtils.getInstance().isExchanged()) {
                showExperienceDialog = true;
            }
        }

        // 设置文件状态
        for (ResourceData resourceData : shareDataList) {
            if (resourceData.resourceId.equals(fileData.resourceId)) {
                resourceData.pathName = fileData.pathName;
                break;
            }
        }
        if (statusMap.containsKey(fileData.resourceId)) {
            statusMap.put(fileData.resourceId, toProgressStatus(result));
        }

        // Once true, allFinished is not recomputed here; only start or addResource sets it false
        // again. Example: with totalCount 3, the third result makes finishedCount 3 and closes the
        // batch.
        if (!allFinished) {
            allFinished = finishedCount == totalCount || totalCount == 0;
        }

        if (allFinished) {
            AlogLogger.debug(TAG, "onFileResult: all finished");
            onTransferDone(result);
            // Cleared so the download-location toast appears once per finished batch that had at
            // least one success.
            if (hasNewFile) {
                hasNewFile = false;
                activity.runOnUiThread(this::showDownloadLocationTip);
            }

            // Shown only when the host is a FragmentActivity, with the batch's successCount passed
            // to the dialog.
            if (showExperienceDialog && activity instanceof FragmentActivity) {
                ExperienceDialog experienceDialog = ExperienceDialog.newInstance(successCount);
                experienceDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "ExperienceGotDialog");
            }
        }

        // Runs for every result, including the one that finished the batch, so the panel shows the
        // final counts.
        updateProgress(successCount, totalCount, transmittedBytes, totalSize, speed);

        // The matching row in an open ProgressFragment is updated on the UI thread through
        // runOnUiThread.
        final ProgressFragment progressFragment = (ProgressFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(PROGRESS_FRAGMENT_TAG);
        if (progressFragment != null) {
            activity.runOnUiThread(() -> updateFragmentResult(progressFragment, fileData, result));
        }
    }

    /**
     * Runs on the TaskExecutor thread and passes the application context.
     */
    private void updateReceiveImages() {
        FilesBrowser.getInstance().updateReceiveImages(activity.getApplicationContext());
    }

    private void showDownloadLocationTip() {
        ToastUtil.showLongToast(activity, activity.getString(R.string.share_zone_download_location_tip));
    }

    private void updateFragmentResult(ProgressFragment progressFragment,ResourceData fileData, ResourceResult2 result) {
        progressFragment.updateFileStatus(fileData.resourceId, toProgressStatus(result));
    }

    // 刷新传输进度
    @Override
    public void onTransferProgress(Object object, String resourceId, long progress, long total) {
        AlogLogger.info(TAG, "onFileProgress: resourceId: " + resourceId + ", progress: " + progress + ", total: " + total);
        // Progress for resource ids not added in this batch is ignored.
        if (!resourceIdToShareDataMap.containsKey(resourceId)) {
            AlogLogger.error(TAG, "onFileProgress: mResourceIdToShareDataMap can't find resourceId: " + resourceId);
            return;
        }

        if (statusMap.containsKey(resourceId)) {
            statusMap.put(resourceId, TransferStatus.STATUS_TRANSMITTING);
        }
        // Batch-wide total: for items of 100 and 300 bytes where the first has succeeded, progress
        // 150 on the second gives 100 + 150 = 250 of totalSize 400.
        this.transmittedBytes = completedBytes + progress;
        this.currentBytes = progress;
        this.totalBytes = total;
        // updateProgress below replaces currentBytes, totalBytes and percent with the batch-wide
        // values (250, 400 and 62 in that example).
        this.percent = (int) (((double) progress / (double) total) * 100);

        updateProgress(successCount, totalCount, transmittedBytes, totalSize, speed);
        ProgressFragment progressFragment = (ProgressFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(PROGRESS_FRAGMENT_TAG);
        if (progressFragment != null) {
            activity.runOnUiThread(() -> updateFragmentProgress(progressFragment, resourceId, progress));
        }
    }

    private static void updateFragmentProgress(ProgressFragment progressFragment, String resourceId, long progress) {
        progressFragment.updateFileSize(resourceId, progress);
    }

    /**
     * Called from the panel when the user folds, unfolds or closes it; the view is switched at
     * once.
     */
    @Override
    public void setPanelState(PanelState newState) {
        AlogLogger.info(TAG, "onProgressTypeChanged, status is " + newState);
        this.progressType = newState;
        updateProgressBar();
    }

    // 取消所有文件资源
    @Override
    public void requestStop(boolean closePanel) {
        // Closing the panel while files are still moving asks for confirmation first, and only the
        // positive button cancels. Passing false cancels at once and keeps the panel state.
        if (closePanel) {
            if (!allFinished) {
                AmobaDialog dialog = new AmobaDialog()
                        .setMessage(activity.getString(R.string.transmit_stop_receiving_alert_message))
                        .setPositiveButton(activity.getString(R.string.transmit_stop_receiving_alert_positive), this::cancelTransfer)
                        .setNegativeButton(activity.getString(R.string.transmit_stop_receiving_alert_negative), null);
                dialog.setCancelable(false);
                dialog.show(((BaseActivity) activity).getSupportFragmentManager(), "StopReceiveDialog");
            } else {
                collapse();
            }
        } else {
            cancelAllResources();
        }
    }

    /**
     * Positive-button action of the stop dialog: stops every resource, then resets the batch and
     * closes the panel.
     */
    private void cancelTransfer() {
        cancelAllResources();
        collapse();
    }

    /**
     * Only an unfolded fragment is dismissed; a folded floating view stays.
     */
    @Override
    public void onPlayerOpened() {
        hideProgressFragment();
    }

    /**
     * Pushes counters into whichever view progressType selects without switching views: NONE tears
     * down any leftover fragment and floating view, UNFOLDED refreshes an existing fragment only
     * (none is created here), and FOLDED refreshes the floating percentage.
     */
    private void updateProgressFragment(Activity activity, int successCount, int totalCount, long currentBytes, long totalBytes, int speed, int percent) {
        switch (progressType) {
            case NONE: {
                if (activity instanceof FragmentActivity) {
                    FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
                    ProgressFragment prev = (ProgressFragment) manager.findFragmentByTag(PROGRESS_FRAGMENT_TAG);
                    if (prev != null) {
                        AlogLogger.info(TAG, "null != prev, will remove prev fragment!");
                        // 删除fragment
                        prev.dismiss();
                        // commitAllowingStateLoss lets this removal commit even after the
                        // activity's state has been saved, where a plain commit would throw.
                        manager.beginTransaction().remove(prev).commitAllowingStateLoss();
                    }
                }

                activity.runOnUiThread(ResourceDownloadManager::removeProgressNotification);
            }
            break;
            case UNFOLDED: {
                if (activity instanceof FragmentActivity) {
                    FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                    Fragment prevFragment = fragmentManager.findFragmentByTag(PROGRESS_FRAGMENT_TAG);
                    if (prevFragment instanceof ProgressFragment) {
                        activity.runOnUiThread(() -> updateFragmentState(prevFragment, successCount, totalCount, currentBytes, totalBytes, speed, percent));
                    }
                }
            }
            break;
            case FOLDED: {
                // An empty batch (totalSize 0) reads as 100; otherwise 250 of 400 bytes gives
                // (int) 62.5 = 62.
                overallPercent = totalSize == 0 ? 100 : (int) (((double) transmittedBytes / (double) totalSize) * 100);
                activity.runOnUiThread(this::notifyFoldedProgress);
            }
            break;
        }
    }

    private static void removeProgressNotification() {
        FloatingProgressManager.getInstance().dismiss();
    }

    private static void updateFragmentState(Fragment prevFragment, int successCount, int totalCount, long currentBytes, long totalBytes, int speed, int percent) {
        ((ProgressFragment) prevFragment).showStats(successCount, totalCount, currentBytes, totalBytes
                , speed, percent);
    }

    private void notifyFoldedProgress() {
        FloatingProgressManager.getInstance().updateProgress(overallPercent);
    }

    /**
     * Maps client results onto panel statuses; both reject results become PAUSED, which
     * isResourceActive treats as active, and any unlisted result becomes FAILED.
     */
    private TransferStatus toProgressStatus(ResourceResult2 result) {

        switch (result) {
            case RESOURCE_RESULT_SUCCESS:
                return TransferStatus.STATUS_SUCCESS;
            case RESOURCE_RESULT_USER_CANCEL:
                return TransferStatus.STATUS_CANCELED;
            case RESOURCE_RESULT_TRASMIT_REJECT:
            case RESOURCE_RESULT_USER_REJECT:
                return TransferStatus.STATUS_PAUSED;
            default:
                return TransferStatus.STATUS_FAILED;
        }
    }

    private void hideProgressFragment() {
        AlogLogger.debug(TAG, "hideProgressFragment, mProgressType is " + progressType);
        switch (progressType) {
            case UNFOLDED: {
                if (activity instanceof FragmentActivity) {
                    FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                    ProgressFragment prevFragment = (ProgressFragment) fragmentManager.findFragmentByTag(PROGRESS_FRAGMENT_TAG);
                    if (prevFragment != null) {
                        AlogLogger.debug(TAG, "hideProgressFragment: ");
                        prevFragment.dismiss();
                    }
                }
            }
            break;
        }
    }

    /**
     * Switches views to match progressType. progressVisible is recorded first so resume knows
     * whether to redraw; all other work is skipped in the background. The transaction is only
     * committed in the UNFOLDED branch when a new fragment is shown.
     */
    private void updateProgressBar() {
        AlogLogger.debug(TAG, "updateProgressBar, mProgressType is " + progressType);
        progressVisible = !(PanelState.NONE == progressType);
        if (!inBackground) {
            if (activity instanceof FragmentActivity) {
                FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();

                ProgressFragment prevFragment = (ProgressFragment) fragmentManager.findFragmentByTag(PROGRESS_FRAGMENT_TAG);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                switch (progressType) {
                    case FOLDED: {
                        if (prevFragment != null) {
                            AlogLogger.debug(TAG, "updateProgressBar: dismiss ProgressFragment");

                            // 删除fragment
                            prevFragment.dismiss();
                        }
                        // Recomputed here with the same formula as in updateProgressFragment, so
                        // the floating view opens with the current percentage.
                        overallPercent = totalSize == 0 ? 100 : (int) (((double) transmittedBytes / (double) totalSize) * 100);
                        if (!FloatingProgressManager.getInstance().isShowing()) {
                            FloatingProgressManager.getInstance().show(activity, allFinished, overallPercent);
                            // The floating view reports fold, unfold and stop requests back to
                            // this manager.
                            FloatingProgressManager.getInstance().setFoldListener(this);
                        } else {
                            activity.runOnUiThread(this::refreshFoldedProgress);
                        }
                    }
                    break;
                    case UNFOLDED: {
                        AlogLogger.debug(TAG, "updateProgressBar, prev is " + prevFragment + ", activity is " + activity);
                        if (prevFragment == null) {
                            AlogLogger.debug(TAG, "updateProgressBar: new ProgressFragment");

                            prevFragment = new ProgressFragment();
                            prevFragment.setListener(this);
                            // The new fragment is seeded with the live list and status map before
                            // it is shown.
                            prevFragment.applyState(shareDataList, statusMap, allFinished,
                                    successCount, totalCount, currentBytes, totalBytes, speed, percent);

                            // The show is recorded on the back stack, so popping the back stack
                            // removes the dialog.
                            transaction.addToBackStack(null);
                            prevFragment.show(transaction, PROGRESS_FRAGMENT_TAG);
                        } else {
                            final Fragment finalPrevFragment = prevFragment;
                            activity.runOnUiThread(() -> refreshProgressFragment((ProgressFragment) finalPrevFragment));
                        }

                        // While the full panel is open, the floating view is hidden with hide,
                        // whereas NONE calls dismiss.
                        activity.runOnUiThread(ResourceDownloadManager::hideProgressBar);
                    }
                    break;
                    case NONE: {
                        if (prevFragment != null) {
                            AlogLogger.debug(TAG, "updateProgressBar: dismiss ProgressFragment");
                            // 删除fragment
                            prevFragment.dismiss();
                        }

                        activity.runOnUiThread(ResourceDownloadManager::clearProgressBar);
                    }
                    break;
                }
            }
        }
    }

    private static void clearProgressBar() {
        FloatingProgressManager.getInstance().dismiss();
    }

    private void refreshProgressFragment(ProgressFragment prevFragment) {
        prevFragment.updateState(shareDataList, statusMap, allFinished, successCount, totalCount,
                currentBytes, totalBytes, speed, percent);
    }

    private static void hideProgressBar() {
        FloatingProgressManager.getInstance().hide();
    }

    /**
     * Used when the floating view already exists, so only its finished flag and percentage change.
     */
    private void refreshFoldedProgress() {
        FloatingProgressManager.getInstance().update(allFinished, overallPercent);
    }

    /**
     * 停止传输进度
     */
    private void onTransferDone(ResourceResult2 result) {
        // Marks the batch finished; only in the foreground with a panel open are the fragment and
        // floating view told the final result, otherwise only the flag changes.
        allFinished = true;
        AlogLogger.debug(TAG, "stopProgressBar, mProgressType is " + progressType);
        if (!inBackground && !(PanelState.NONE == progressType)) {
            stopProgressFragment(result);
            notifyProgressStopped(result);
        }
    }

    /**
     * The result is handed to the fragment at once, then its whole state is refreshed on the UI
     * thread.
     */
    private void stopProgressFragment(ResourceResult2 result) {
        AlogLogger.debug(TAG, "stopProgressFragment: ");
        if (activity instanceof FragmentActivity) {
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            Fragment prevFragment = fragmentManager.findFragmentByTag(PROGRESS_FRAGMENT_TAG);
            if (prevFragment instanceof ProgressFragment) {
                ((ProgressFragment) prevFragment).onTransmitResult(result);
                if (activity != null) {
                    activity.runOnUiThread(() -> refreshProgressFragment((ProgressFragment) prevFragment));
                }
            }
        }
    }

    private void notifyProgressStopped(ResourceResult2 result) {
        FloatingProgressManager.getInstance().onTransferResult(activity, result);
    }

    /**
     * 设置主界面小红点
     */
    private void showReceiveRedDot(String pathName) {
        // No red dot is recorded while in the background.
        if (inBackground) {
            AlogLogger.debug(TAG, "showReceiveRedDot: isBackground");
            return;
        }
        // map the file type to the receive page position
        final int pagePosition;
        // Each recognized file-type code maps to a fixed receive-page position; any other code
        // falls to position 4.
        switch (MediaFileUtils.getFileType(pathName.toLowerCase())) {
            case 1:
                pagePosition = 3;
                break;
            case 2:
                pagePosition = 0;
                break;
            case 3:
                pagePosition = 2;
                break;
            case 4:
                pagePosition = 1;
                break;
            default:
                pagePosition = 4;
                break;
        }
        // The dot and page position are saved to preferences, and a home or web-share host is
        // asked to refresh right away.
        AppPreferences.getInstance().setShowReceiveRedDot(true);
        AppPreferences.getInstance().setReceivePagePosition(pagePosition);

        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).refreshTransferStatus();
        } else if (activity instanceof WebShareActivity) {
            ((WebShareActivity) activity).notifyReceives();
        }
    }

    /**
     * Stores the counters and redraws only in the foreground; successCount is passed through but
     * not stored. With currentBytes and totalBytes both 0, 0.0/0.0 is NaN and the int cast gives
     * 0.
     */
    private void updateProgress(int successCount, int totalCount, long currentBytes, long totalBytes, int speed) {
        this.totalCount = totalCount;
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
        this.speed = speed;
        this.percent = (int) (((double) currentBytes / (double) totalBytes) * 100);
        AlogLogger.verbose(TAG, "percent is " + percent);
        if (!inBackground) {
            updateProgressFragment(activity, successCount, totalCount, currentBytes, totalBytes, speed, percent);
        }
    }

    /**
     * Asks the client to stop every resource id in the batch, finished ones included, then closes
     * the batch with a user-cancel result; the entries in statusMap keep their current values.
     */
    private void cancelAllResources() {
        for (String resourceId : statusMap.keySet()) {
            AmoebaClient.getInstance().stopResource(resourceId);
        }
        onTransferDone(ResourceResult2.RESOURCE_RESULT_USER_CANCEL);
    }
}
