/*
 * Hosts playback of one media item at a time and the user's time-stamped notes on it. A
 * switch-video broadcast picks the play mode, index and path, resets the stats reporter and starts
 * playback, then may seek to a note position. Notes are stored through FileDbManager under the key
 * currentPath plus the player time. A timer task reads them off the UI thread, lays them out as
 * bubbles along the progress bar and attaches them on the UI thread. The static path, index,
 * player and play info are shared by the receivers, the note dialogs and the bubble code, so a
 * switch changes which notes every later call sees.
 */
package com.iqiyi.amoeba.player;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.i;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.data.VideoInfo;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.ClipboardUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.util.ScreenUtil;
import com.iqiyi.amoeba.common.util.InputUtils;
import com.iqiyi.amoeba.note.NoteDialogFragment;
import com.iqiyi.amoeba.note.NoteEditDialogFragment;
import com.iqiyi.amoeba.note.NoteUtil;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.session.StatsReporter;
import com.iqiyi.amoeba.player.http.HttpPlayDialog;
import com.iqiyi.amoeba.player.info.PlayInfo;
import com.iqiyi.amoeba.player.info.PlayerSpeedInfo;
import com.iqiyi.amoeba.player.tools.MemoryUtils;
import com.iqiyi.amoeba.player.util.PlayLauncher;
import com.dorbenia.player.kakuplayer.KakuPlayerMediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends PausableActivity implements SurfaceHolder.Callback, Animation.AnimationListener, com.iqiyi.amoeba.common.callback.ConfigDownloadListener, com.iqiyi.amoeba.player.PlaybackCallback, com.iqiyi.amoeba.player.PlayerCloseListener{

    private static final String TAG = "AMB_PLAY_AmoebaPlayer";

    private ViewGroup controlBarLeft,bottomControlsGroup;
    private int leftBubbleWidth, rightBubbleWidth;
    NoteDialogFragment noteBubbleDialog;
    NoteEditDialogFragment noteManager;

    private int pendingCount;

    /**
     * Static, so it outlives a single activity instance; its pos is refreshed from the player time
     * when a switch comes from the notification.
     */
    private static PlayInfo playInfo;

    private static long controlsHideDelay = 5 * 1000;

    private static long hideDelayMillis = 1000;

    private static long noteBubbleDelayMs = 1000;

    private static long bufferTimeout = 45000;//45s

    /**
     * Static path of the item now playing; notes are looked up by it, and shouldShowBubbles treats
     * an empty path as allowing bubbles.
     */
    private static String currentPath = "";
    /**
     * Stays -1 until a switch broadcast sets it; it is also the identifier passed to each new
     * StatsReporter as a string.
     */
    private static int currentIndex = -1;

    /**
     * Set only on the network-path branch of a switch, from the new path and the lowercased file
     * name.
     */
    private static DownloadTask currentItem;

    /**
     * Cleared together with isPendingSwitch whenever a switch starts playback.
     */
    private static boolean needsReload = false;

    public static int activeInstanceId;

    private Handler delayHandler;
    private Handler uiHandler;

    /**
     * Static and possibly null; every note and gesture path checks it before reading the time or
     * duration.
     */
    private static LocalPlayer mediaPlayer = null;

    public static Class<?> activityClass = null;

    public static i.c_2 notificationBuilder = null;

    /**
     * Number of notes stored for currentPath, as counted at the last bubble refresh.
     */
    private int noteCount = 0;

    private Context appContext;

    private HttpPlayDialog shareHelper;
    private Timer bubbleTimer;
    private LinearLayout bottomBar;
    private TextView mTimeText;

    VideoInfo currentNote;

    FrameLayout mHorizontalContainer,leftNoteLayer;

    private TextView mAbOkText = null;

    private boolean isVideo = true;

    private int fromType = -1;

    private boolean isOnlinePlay = true;

    StatsReporter statsReporter = null;

    private String fileProtocol = "";

    private String fileName = "";

    private boolean isPendingSwitch = false;

    private int videoCardType = 0;

    KakuPlayerMediaInfo mediaInfo = null;

    public ImageView batteryView;
    private ImageView bottomControls;

    private List<PlayerSpeedInfo> playInfoList2;

    /**
     * Set to false whenever the note edit dialog closes, whatever the way it was closed.
     */
    private boolean needCallStop = true;

    private boolean isPaused = false;

    private ImageView pipButton;

    /**
     * Records whether closing the note dialog should call applyPlaybackState(true); it is decided
     * when showNoteDialog opens the dialog.
     */
    private boolean keepPlaying = true;

    /**
     * True after the note dialog closes any way other than a back press, false after a back press.
     */
    private boolean ignoreSurfaceChange = false;

    private ClosePipReceiver closePipReceiver;
    GestureHandler playerController;

    public View contentView;


    /**
     * Handles only the "broad_cast_switch_video" action; from values 104 and 105 take the http
     * branch, and all others are treated as local playback.
     */
    private class SwitchVideoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("broad_cast_switch_video".equals(action)) {
                // Missing "from" extra defaults to 100, which takes the local branch.
                fromType = intent.getIntExtra("from", 100);

                if (fromType == 104 || fromType == 105) {
                    long availableSize = MemoryUtils.getAvailableExternalMemorySize(appContext);
                    long fileSize = getIntent().getLongExtra("file_size", -1L);
                    // Mode 105 drops to 104 when free external space is unknown (-1) or the size
                    // exceeds 80% of it; for example, with 1000 bytes free, a 900-byte file is
                    // over the 800 limit. The size comes from the activity's launch intent, not
                    // from this broadcast.
                    if (fromType == 105 && ((availableSize == -1L) || (fileSize > availableSize * 0.8))) {
                        fromType = 104;
                    }

                    // Any switch while not in online play also ends up as mode 104.
                    if(!isOnlinePlay){
                        fromType = 104;
                    }

                    // A broadcast not from the notice reads from and pos from its extras again;
                    // one from the notice keeps the index and only saves the current player time
                    // into playInfo.pos.
                    if (!intent.getBooleanExtra("intentFromNotice", false)) {
                        fromType = intent.getIntExtra("from", 100);
                        currentIndex = intent.getIntExtra("pos", 0);
                    }else {
                        if(mediaPlayer!=null&&playInfo!=null){
                            playInfo.pos = mediaPlayer.getTime();
                        }
                    }
                    currentPath = intent.getStringExtra("http_path");
                    // A null or empty http_path builds no DownloadTask and leaves currentItem as
                    // it was.
                    if (currentPath != null && !currentPath.isEmpty()){
                        if(PlayLauncher.isNetworkUrl(currentPath)){
                            // Stream details are read only for network URLs; for other paths
                            // fileName keeps its previous value.
                            isVideo = intent.getBooleanExtra("is_video", true);

                            fileProtocol = intent.getStringExtra("file_protocol");

                            if (intent.getStringExtra("file_name") != null){
                                fileName = intent.getStringExtra("file_name");
                                if (fileName != null){
                                    fileName = fileName.toLowerCase();
                                    // m3u8 streams are always played online
                                    if (fileName.contains("m3u8")){
                                        fromType = 104;
                                    }
                                }
                            }
                        }
                        DownloadTask item = new DownloadTask();
                        item.setPath(currentPath);
                        item.setName(fileName);
                        currentItem = item;
                    }
                }else {
                    // Local branch: pos defaults to 0 and videomode to false when the extras are
                    // missing.
                    currentIndex = intent.getIntExtra("pos", 0);
                    isVideo = intent.getBooleanExtra("videomode", false);

                    videoCardType = intent.getIntExtra("videoCardType", 0);


                    currentPath = intent.getStringExtra("file_path");

                    // Only an empty file_path falls back to http_path; a null file_path stays
                    // null.
                    if (currentPath != null && currentPath.isEmpty()) {
                        currentPath = intent.getStringExtra("http_path");
                    }
                }

                // Each switch gets a new reporter with play time reset to 0, so stats never carry
                // over between items.
                statsReporter = new StatsReporter(PrefsHolder.getInstance().getS2(), PrefsHolder.getInstance().getS3(), Integer.toString(currentIndex));
                statsReporter.setPlayTime(0);
                needsReload = false;
                isPendingSwitch = false;

                // Playback starts before any note seek; turnToNotePos then delays its seek, and a
                // missing playPos (-1) means no seek.
                playVideo(fromType, currentIndex, currentPath, isVideo);

                int playPos = intent.getIntExtra("playPos", -1);
                if(playPos != -1){
                    turnToNotePos(playPos);
                }
            }
        }
    }

    /**
     * Opens the note editor for the given note, or for the note saved at the current position when
     * note is null.
     */
    private void showNoteDialog(VideoInfo note) {
        hideHint();
        // The hint is hidden even when there is no player, but no dialog opens without one.
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.getTime();
        int posInt = mediaPlayer.getTime();

        if (note == null) {
            // The key is plain string concatenation; for example, path "/sdcard/a.mp4" at time
            // 12000 gives "/sdcard/a.mp4" followed by "12000".
            currentNote = FileDbManager.getInstance().getVideoNoteByKey(currentPath + posInt);
        } else {
            currentNote = note;
        }

        // A note's title is held in playUrl and its description in cover; a new note starts with
        // both blank.
        boolean isCreate = (currentNote == null);
            final String title =  isCreate ? "" : currentNote.playUrl ;
            final String des = isCreate ? "" : currentNote.cover;
            noteManager = NoteEditDialogFragment.newInstance(title, des);

            noteManager.setCallback(new NoteEditDialogFragment.NoteEditCallback() {
                @Override
                public boolean onSave(String inputTitle, String inputDescription) {
                    // When both fields are empty the callback returns false and nothing is saved.
                    if (TextUtils.isEmpty(inputDescription)) {
                        if (TextUtils.isEmpty(inputTitle)) {
                            return false;
                        }
                    } else {
                        // Without a title, the first ten characters of the description are used
                        if (TextUtils.isEmpty(inputTitle) && !TextUtils.isEmpty(inputDescription)) {
                            // A description of up to 10 characters becomes the whole title; one of
                            // 25 characters gives its first 10.
                            if (inputDescription.length() < 11) {
                                inputTitle = inputDescription;
                            } else {
                                inputTitle = inputDescription.substring(0, 10);
                            }
                        }
                    }

                    // posInt was captured when the dialog opened, so the note keeps that position
                    // even if playback moved. extra repeats the lookup key so reopening at the
                    // same time finds this note.
                    if (currentNote == null) {
                        currentNote = new VideoInfo();
                        currentNote.sortTime = System.currentTimeMillis();
                        currentNote.title = currentPath;
                        currentNote.duration = posInt;
                        currentNote.setPlayUrl(inputTitle);
                        currentNote.setCover(inputDescription);
                        currentNote.extra = currentPath + posInt;

                    } else {
                        currentNote.setPlayUrl(inputTitle);
                        currentNote.setCover(inputDescription);
                        currentNote.sortTime = System.currentTimeMillis();
                    }

                    // sortTime is stamped again on both paths, so the saved value is the save
                    // time.
                    currentNote.sortTime = System.currentTimeMillis();

                    FileDbManager.getInstance().saveVideoNote(currentNote);
                    ToastUtil.showShortToast(PlayerActivity.this, getString(AppResource.StringRes.note_created_succ));
                    return true;
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onClosed() {
                    AlogLogger.info(TAG, "dismiss dialog.");
                    // Playback is reapplied only when keepPlaying was set at open time.
                    if (keepPlaying) {
                        applyPlaybackState(true);
                    }

                    needCallStop = false;
                    // The backPressed flag is consumed here so the next close starts from false.
                    if(noteManager != null && noteManager.backPressed){
                        ignoreSurfaceChange = false;
                        noteManager.backPressed = false;
                    }else {
                        ignoreSurfaceChange = true;
                    }
                }
            });

        // When isPaused is set, applyPlaybackState(false) runs before the dialog shows and
        // keepPlaying makes onClosed call applyPlaybackState(true); otherwise onClosed leaves
        // playback alone.
        if (isPaused) {
            applyPlaybackState(false);
            keepPlaying = true;
        } else {
            keepPlaying = false;
        }

        noteManager.show(this.p(), "takeNote");

        // Reports the note action with the player time, or 0 without a player.
        statsReporter.reportUserAction(TrackingKeys.note, mediaPlayer != null ? mediaPlayer.getTime() : 0);
    }

    /**
     * Hides both bubble layers when notes are switched off or bubbles are not allowed for this
     * path. Otherwise it schedules a one-shot task 1000 ms later on bubbleTimer. The task moves
     * the work to TaskExecutor, builds the bubble views there and attaches them on the UI thread.
     */
    private void refreshNoteBubbles() {
        if (!AppPreferences.getInstance().isPlayerNoteOpen() || !shouldShowBubbles()) {
            leftNoteLayer.setVisibility(View.GONE);
            mHorizontalContainer.setVisibility(View.GONE);
            return;
        }

        bubbleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                TaskExecutor.execute(() -> refreshProgress());
            }

            private void refreshProgress() {
                final int visibility = controlBarLeft.getVisibility();
                //当前播放器没有展示时
                if (visibility != View.VISIBLE && bottomControlsGroup.getVisibility() != View.VISIBLE) {
                    return;
                }

                // The left bar being visible selects the landscape layer; otherwise the bottom
                // container is used.
                final boolean isLand = controlBarLeft.getVisibility() == View.VISIBLE;

                //初始化泡泡
                final List<VideoInfo> notes = FileDbManager.getInstance().queryVideoNotesSorted(currentPath);
                // The count is taken before the visibility sync and the rebuild checks that
                // follow.
                noteCount = notes.size();

                runOnUiThread(() -> updateBubbleVisibility());

                // A rebuild is skipped when the active layer already holds one view per note, so
                // an edit that keeps the count does not rebuild.
                if (isLand && (leftNoteLayer.getChildCount() == noteCount)){
                    return;
                }

                if (!isLand && (mHorizontalContainer.getChildCount() == noteCount) ){
                    return;
                }

                List<ImageView> bubbles = new ArrayList<>();


                for (final VideoInfo note : notes) {
                    // A null note ends the whole refresh, so no bubbles are attached this round.
                    if (note == null) return;

                    final ImageView bubble = (ImageView) LayoutInflater.from(appContext).inflate(AppResource.Layout2.view_note_bubble, null, false);

                    bubble.setTag(note);

                    bubble.setOnClickListener(v -> onNoteBubbleClick(note, notes, v));

                    // Each bubble is 25dp tall and as wide as its content.
                    final FrameLayout.LayoutParams bubbleLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtil.dipToPx(getApplicationContext(), 25));
                    // Bubbles are placed only when the duration is known and nonzero, which also
                    // keeps the divisions below from dividing by zero.
                    if(mediaPlayer!=null&&mediaPlayer.getDuration()!=0){

                        // pendingCount ends up as the longer screen side.
                        pendingCount = ScreenUtil.getScreenHeight(getApplicationContext());
                        if(pendingCount < ScreenUtil.getScreenWidth(getApplicationContext())){
                            pendingCount = ScreenUtil.getScreenWidth(getApplicationContext());
                        }
                        int lMarginLeft;

                        // Layer widths are cached after the first nonzero read and reused for
                        // later notes and refreshes.
                        if (controlBarLeft.getVisibility() == View.VISIBLE){
                            if(leftBubbleWidth == 0){
                                leftBubbleWidth = leftNoteLayer.getWidth();
                            }
                            lMarginLeft = leftBubbleWidth;
                        }else {
                            if(rightBubbleWidth == 0){
                                rightBubbleWidth = mHorizontalContainer.getWidth();
                                // The bar is not laid out yet; try again later
                                if(rightBubbleWidth < pendingCount*7/10){
                                    rightBubbleWidth = 0;
                                    refreshNoteBubbles();
                                    return;
                                }
                            }
                            lMarginLeft = rightBubbleWidth;
                        }

                        int fullTime = mediaPlayer.getDuration();
                        // Bubble offset is 33dp for the bottom bar and 40dp for the left layer.
                        int bubbleMarginLeft = 33;
                        if (controlBarLeft.getVisibility() == View.VISIBLE) {
                            bubbleMarginLeft = 40;
                        }
                        // Position of the note on the bar, shifted back by the bubble's share of its width
                        int disNum = (int) (note.duration * lMarginLeft / fullTime - note.duration * ScreenUtil.dipToPx(getApplicationContext(), bubbleMarginLeft) / fullTime);
                        // Near the start the shifted value can be negative, so the unshifted
                        // position is used instead.
                        if (disNum < 0){
                            disNum = (int) (note.duration * lMarginLeft/mediaPlayer.getDuration());
                        }
                        bubbleLp.setMargins(disNum, 0, 0, 0);
                        bubble.setLayoutParams(bubbleLp);
                        bubbles.add(bubble);
                    }

                }

                // Views are created off the UI thread but only attached on it.
                runOnUiThread(() -> addBubbleViews(bubbles));
            }

            private void updateBubbleVisibility(){
                // Each bubble layer mirrors the visibility of its control bar.
                leftNoteLayer.setVisibility(controlBarLeft.getVisibility());
                mHorizontalContainer.setVisibility(bottomControlsGroup.getVisibility());
            }

            private void onNoteBubbleClick(VideoInfo note, List<VideoInfo> allNotes, View v) {
                // The dialog gets every note for this path along with the tapped one.
                noteBubbleDialog = NoteDialogFragment.newInstance(note.playUrl, note.cover, note, allNotes);
                noteBubbleDialog.show(p(), note.playUrl);
                noteBubbleDialog.setListener(new NoteDialogFragment.NoteDialogListener() {
                    @Override
                    public void onPlay(VideoInfo note) {
                        // title holds the note's media path, so a note whose file no longer exists
                        // shows an error dialog instead of seeking.
                        if (!new File(note.title).exists()) {
                            NoteUtil.showRelatedErrorDialog(PlayerActivity.this);
                            return;
                        }

                        QosReporter.getInstance().postItemClick(TrackingKeys.bfq,"",TrackingKeys.videoNoteYl,TrackingKeys.videoNoteYlPlay);

                        // Playback resumes after the seek only when not paused and a player
                        // exists.
                        seekToPosition((int) note.duration);
                        if (isPaused)
                            return;
                        if (mediaPlayer != null) {
                            mediaPlayer.resume();
                        }
                    }

                    @Override
                    public void onEdit(VideoInfo note) {
                        showNoteDialog(note);
                        QosReporter.getInstance().postItemClick(TrackingKeys.bfq,"",TrackingKeys.videoNoteYl,TrackingKeys.videoNoteYlEdit);
                    }

                    @Override
                    public void onDelete(VideoInfo note) {
                        // Deletion waits for the confirm dialog, but result 102 is set as soon as
                        // delete is requested.
                        NoteUtil.showDeleteConfirm(PlayerActivity.this, view -> deleteNote(note, view), false);
                        QosReporter.getInstance().postItemClick(TrackingKeys.bfq,"",TrackingKeys.videoNoteYl,TrackingKeys.videoNoteYlDelete);
                        setResult(102);
                    }

                    private void deleteNote(VideoInfo note, final View v) {
                        // Deleting by key and refreshing changes the note count, so the bubbles
                        // are rebuilt.
                        FileDbManager.getInstance().deleteVideoNoteByKey(note.extra);
                        refreshNoteBubbles();
                        ToastUtil.showLongToast(PlayerActivity.this, getString(AppResource.StringRes.note_deleted));
                    }
                });
                statsReporter.reportUserAction(TrackingKeys.notePaopao, mediaPlayer != null ? mediaPlayer.getTime() : 0);
            }

            // Both layers are cleared first, and bubbles go to whichever layer's bar is visible
            // when they are attached.
            private void addBubbleViews(List<ImageView> bubbles) {
                mHorizontalContainer.removeAllViews();
                leftNoteLayer.removeAllViews();

                for (ImageView bubble: bubbles) {
                    if (controlBarLeft.getVisibility() == View.VISIBLE){
                        leftNoteLayer.addView(bubble);
                    }else {
                        mHorizontalContainer.addView(bubble);
                    }

                }
            }
        }, 1000L);
    }

    /**
     * Reads playPos from the launch intent, defaulting to -1, and hands it to turnToNotePos.
     */
    private void handleNotePosIntent() {
        if (getIntent() != null) {
            int playPos = getIntent().getIntExtra("playPos", -1);
            AlogLogger.info(TAG, "turnToNotePosPlay, playPos: " + playPos);
            turnToNotePos(playPos);
        }
    }

    private void turnToNotePos(int notePos) {
        AlogLogger.info(TAG, "turnToNotePosPlay pos: " + notePos);
        // Only positive positions seek, so 0 and the -1 default do nothing; the 2000 ms delay runs
        // on delayHandler.
        if (notePos > 0) {
            delayHandler.postDelayed(() -> seekToPos(notePos), 2000L);
        }
    }

    private void seekToPos(int notePos) {
        seekToPosition(notePos);
    }

    // Bubbles are shown when no path is set, or for an existing file outside the app cache
    private boolean shouldShowBubbles() {
        return TextUtils.isEmpty(currentPath) || (new File(currentPath).exists() && !currentPath.contains("amoeba/.cache/"));
    }

    // Opens the link of a share text found on the clipboard
    private void checkShareText(){
        try{
            // The first element is the clipboard text tested for the share tip, and the second is
            // the share data opened in the dialog.
            Pair<String, String> pair = InputUtils.readClipboard(this);
            String clipboardText = pair.first;
            if (clipboardText.contains(getString(AppResource.StringRes.online_or_http_share_text_tip))) {
                String shareData = pair.second;
                if(shareData != null){
                    // The clipboard is cleared before the dialog opens, and any earlier dialog is
                    // closed so only one stays open.
                    ClipboardUtil.copyText(this, "");
                    if (shareHelper != null) {
                        shareHelper.close();
                    }
                    QosReporter.getInstance().postOnlinePlayShare("sniff",shareData);
                    shareHelper = PlayLauncher.createHttpPlayDialog(this, shareData, 101);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void clearPendingState(){
    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public int getPageType() {
        return 2;
    }

    /**
     * Converts the sticky battery broadcast into a percent for batteryView and marks charging only
     * for BATTERY_STATUS_CHARGING.
     */
    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // Level is scaled to a percent with integer division; for example, level 45 of
                // scale 50 gives 90.
                level = 100 * level / scale;
                int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    PlayerViewUtils.setBatteryLevel(batteryView, level, true);
                } else if (level < 10) {
                    PlayerViewUtils.setBatteryLevel(batteryView, level, false);
                } else {
                    PlayerViewUtils.setBatteryLevel(batteryView, level, false);
                }
            } else if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
                // A low-battery broadcast sets a fixed level drawable instead of computing a
                // level.
                batteryView.setBackgroundResource(AppResource.AppDrawables.jz_battery_level_10);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            AlogLogger.info(TAG, "Double Tap");
            if (mediaPlayer != null) {
                // A double tap toggles playback only when a player exists.
                togglePlayback();
            }

            return true;
        }
    }

    private class PlayerServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            AlogLogger.info(TAG, "onServiceConnected" + className);

            // The binder is assumed to be PlayerService.LocalBinder; the service is handed to
            // PlayerManager, and disconnection only logs.
            PlayerService playerService = ((PlayerService.LocalBinder) service).getService();

            PlayerManager.getInstance().setPlayerService(playerService);
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            AlogLogger.info(TAG, "onServiceDisconnected" + className);
        }
    }

    private class ClosePipReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            AlogLogger.info(TAG,"ClosePIPReceiver onReceive");
            // Only the "broad_cast_close_pip" action leaves picture-in-picture.
            if("broad_cast_close_pip".equals(intent.getAction())){
                exitPip();
            }
        }
    }
}
