/*
 * Shows a popup menu of player actions and forwards each tap to a GestureHandler and to a static
 * share listener. The constructor inflates the layout and picks the visible rows from the play
 * type, file path, Dolby support and showAll flag. It then sets the check states and registers a
 * local receiver that updates the timer text. setShareManagers must run before any popup is built,
 * and setPlaybackOptions must run before the user taps, because clicks only dismiss the popup
 * while no GestureHandler is set. The timer mode is static, so it carries over to the next popup.
 * unregisterReceiver must be called to detach the timer receiver.
 */
package com.iqiyi.amoeba.player;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.ItemActionListener;
import com.iqiyi.amoeba.common.util.SharingFilter;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.player.tools.BulletCommentHelper;
import com.iqiyi.amoeba.player.util.PlayLauncher;
import com.iqiyi.amoeba.player.util.PlayerUtils;

import org.velreren.android.pingback.PingbackManager2;

/**
 * The type Player menu popup.
 */
public class PlayerMenuPopup extends PopupWindow implements View.OnClickListener {

    private View transferShare;
    private View internetShare;
    private View addToMySharing;
    private View playerBackground;
    private View tvPlayerTimer;
    private View playFavourite;

    private View abrepeat;
    private View dollbyPlay;
    private View subwoofer;
    private View noteContainer;
    private CheckBox checkNote;

    private CheckBox checkMySharing;
    private CheckBox checkAbrepeat;
    private CheckBox checkDolly;
    private CheckBox checkSubwoofer;
    private CheckBox checkPlayground;
    private CheckBox checkFavourite;

    private View llMySharing;
    private View llAbrepeat;
    private View llPlayerBackground;
    private View llFavorite;
    private View llDollby;
    private View llSubwoofer;
    /**
     * Shared by every popup instance and set through setShareManagers. shareManager is read in the
     * constructor, so it must be set before the first popup is built.
     */
    static ItemActionListener shareListener;
    static SharingFilter shareManager;

    private DownloadTask downloadTask;
    /**
     * Local copy of the share-zone state. It is flipped on each share-zone tap and then decides
     * the toast, the tracking key, and whether the task is added to or removed from
     * DownloadManager.
     */
    private boolean inMySharing;
    /**
     * Flipped on each favorite tap, only to choose the toast text. The popup is dismissed right
     * after, so the check box is not redrawn.
     */
    private boolean favorite;
    private Drawable playbackIcon;
    private TextView timerText;
    /**
     * Static, so the last mode set outlives this popup and decides the timer row's text and color
     * when the next popup is built.
     */
    private static int timerMode;

    private boolean isLandscape = false;
    /**
     * List position passed along with the task to the share and favorite callbacks. It is set by
     * setPlaybackOptions and stays 0 until then.
     */
    private int position;

    private boolean dollbySupported = false;

    private boolean dollbyDisabled = false;

    private boolean dollbyInitial = false;

    private View track;
    private View subtitle;

    private AppCompatActivity activity;

    /**
     * Null until setPlaybackOptions runs. While it is null, onClick skips every action and only
     * dismisses.
     */
    private GestureHandler gestureHandler;

    private View contentView;

    private View websitePlay;
    private View setting;
    private View settingDefault;

    /**
     * Instantiates a new Player menu popup.
     *
     * @param activity    the activity
     * @param task        the task
     * @param abRepeatOn  the abrepeat
     * @param playground  the playground
     * @param favorate    the favorate
     * @param showAll     the show all
     * @param supportDolb the support dolb
     * @param dolbyMode   the dolby mode
     * @param subWooferOn the sub woofer on
     * @param playType 播放类型
     */
    public PlayerMenuPopup(AppCompatActivity activity, DownloadTask task,
                           boolean abRepeatOn, boolean playground, boolean favorate, boolean showAll, boolean supportDolb, boolean dolbyMode, boolean subWooferOn, int playType) {
        super(activity);
        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.layout_player_popup_menu, null);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(activity.getResources().getDrawable(R.color.home_bg));
        setContentView(contentView);

        downloadTask = task;
        // Requires setShareManagers to have been called first, because shareManager is
        // dereferenced here.
        inMySharing = shareManager.isInMySharing(downloadTask);
        favorite = favorate;
        dollbySupported = supportDolb;
        dollbyInitial = supportDolb;


        transferShare = contentView.findViewById(R.id.transfer_share);
        internetShare = contentView.findViewById(R.id.internet_share);
        addToMySharing = contentView.findViewById(R.id.add_to_my_sharing);
        playerBackground = contentView.findViewById(R.id.player_background);
        tvPlayerTimer = contentView.findViewById(R.id.tv_player_timer);
        // Same view as tvPlayerTimer, held as a TextView for text updates. tvPlayerTimer is the
        // reference that gets the click listener.
        timerText = contentView.findViewById(R.id.tv_player_timer);
        playFavourite = contentView.findViewById(R.id.play_favourate);

        abrepeat = contentView.findViewById(R.id.abrepeat);
        dollbyPlay = contentView.findViewById(R.id.dollbyplay);
        subwoofer = contentView.findViewById(R.id.subwoofer);
        noteContainer = contentView.findViewById(R.id.note_container);
        checkNote = contentView.findViewById(R.id.check_note);

        checkMySharing = contentView.findViewById(R.id.check_my_sharing);
        checkAbrepeat = contentView.findViewById(R.id.check_abrepeat);
        checkDolly = contentView.findViewById(R.id.check_dolly);
        checkSubwoofer = contentView.findViewById(R.id.check_subwoofer);
        checkPlayground = contentView.findViewById(R.id.check_playground);
        checkFavourite = contentView.findViewById(R.id.check_favourate);

        llMySharing = contentView.findViewById(R.id.ll_my_sharing);
        llAbrepeat = contentView.findViewById(R.id.ll_abrepeat);
        llPlayerBackground = contentView.findViewById(R.id.ll_player_background);
        llFavorite = contentView.findViewById(R.id.ll_favorite);
        llDollby = contentView.findViewById(R.id.ll_dollby);
        llSubwoofer = contentView.findViewById(R.id.ll_subwoofer);
        track = contentView.findViewById(R.id.track);
        subtitle = contentView.findViewById(R.id.subtitle);
        websitePlay = contentView.findViewById(R.id.website_play);
        setting = contentView.findViewById(R.id.setting);
        settingDefault = contentView.findViewById(R.id.setting_default);
        // Every share row starts visible. The play-type and file-path checks below may hide rows
        // again, and the last block to run decides the final state.
        transferShare.setVisibility(View.VISIBLE);
        internetShare.setVisibility(View.VISIBLE);
        abrepeat.setVisibility(View.VISIBLE);
        dollbyPlay.setVisibility(View.VISIBLE);
        subwoofer.setVisibility(View.VISIBLE);

        // Play type 105 hides the share-zone row here. The path check may show it again, and the
        // block near the end then hides it for both 104 and 105.
        if (playType == 105) {
            llMySharing.setVisibility(View.GONE);
        } else {
            llMySharing.setVisibility(View.VISIBLE);
        }


        // showAll also sets the favorite row, but the play-type block further down sets that row
        // again. For play types other than 104 and 105 the row therefore ends up visible even when
        // showAll is false.
        if (showAll) {
            //音轨，字幕
            track.setVisibility(View.VISIBLE);
            subtitle.setVisibility(View.VISIBLE);
            //后台播放
            llPlayerBackground.setVisibility(View.VISIBLE);
            //收藏
            llFavorite.setVisibility(View.VISIBLE);
        } else {
            //音轨，字幕
            track.setVisibility(View.GONE);
            subtitle.setVisibility(View.GONE);
            //后台播放
            llPlayerBackground.setVisibility(View.GONE);
            //收藏
            llFavorite.setVisibility(View.GONE);
        }


        // Exactly one of the Dolby and subwoofer rows is shown, chosen by whether Dolby is
        // supported.
        if (dollbySupported) {
            llDollby.setVisibility(View.VISIBLE);
            llSubwoofer.setVisibility(View.GONE);
        } else {
            llDollby.setVisibility(View.GONE);
            llSubwoofer.setVisibility(View.VISIBLE);
        }


        // Only the visible row gets a white label, an enabled check box, and a drawable for its
        // on/off state. The checked states themselves are set further down.
        if (dollbySupported) {
            //dolly
            ((TextView) (contentView.findViewById(R.id.dollbyplay))).setTextColor(contentView.getResources().getColor(R.color.colorWhite));
            contentView.findViewById(R.id.check_dolly).setEnabled(true);
            if (dolbyMode) {
                ((CheckBox) contentView.findViewById(R.id.check_dolly))
                    .setButtonDrawable(R.drawable.ic_player_check_in);
            } else {
                ((CheckBox) contentView.findViewById(R.id.check_dolly)).
                    setButtonDrawable(R.drawable.ic_player_check);
            }
        } else {

            ((TextView) (contentView.findViewById(R.id.subwoofer)))
                .setTextColor(contentView.getResources().getColor(R.color.colorWhite));
            contentView.findViewById(R.id.check_subwoofer).setEnabled(true);

            if (subWooferOn) {
                ((CheckBox) contentView.findViewById(R.id.check_subwoofer))
                    .setButtonDrawable(R.drawable.ic_player_check_in);
            } else {
                ((CheckBox) contentView.findViewById(R.id.check_subwoofer)).
                    setButtonDrawable(R.drawable.ic_player_check);
            }
        }


        // Mode 0 shows the default timer text in white. Mode 1 sets the single-completion text and
        // then falls through to the blue color. Any other mode keeps the current text and turns it
        // blue.
        switch (timerMode) {

            case 0:
                timerText.setText(contentView.getContext().getString(R.string.play_timer));
                timerText.setTextColor(contentView.getResources().getColor(R.color.colorWhite));
                break;
            case 1:
                timerText.setText(contentView.getContext().getString(R.string.play_one_complete));
            default:
                timerText.setTextColor(contentView.getResources().getColor(R.color.background_blue));
                break;
        }

        // The encrypted-file suffix hides every share entry. The play-type block runs afterwards
        // and keeps those rows hidden for encrypted files.
        boolean encrypted = false;
        // With no task, or with an empty path, neither branch runs and the rows keep the state the
        // earlier steps gave them.
        if (null != downloadTask) {
            String filePath = downloadTask.getPath();
            if (!TextUtils.isEmpty(filePath)) {
                if (filePath.toLowerCase().endsWith(".amoeba_encrypt")) {
                    encrypted = true;
                    transferShare.setVisibility(View.GONE);
                    internetShare.setVisibility(View.GONE);
                    addToMySharing.setVisibility(View.GONE);
                    llMySharing.setVisibility(View.GONE);
                } else {
                    transferShare.setVisibility(View.VISIBLE);
                    internetShare.setVisibility(View.VISIBLE);
                    addToMySharing.setVisibility(View.VISIBLE);
                    llMySharing.setVisibility(View.VISIBLE);
                }
            }
        }

        // For play types 105 and 104, the transfer share, share-zone and favorite rows are hidden,
        // and internet share stays only when ConfigUtil allows online play sharing. For other play
        // types every share row is shown unless the file is encrypted, and favorite is shown.
        if (playType == 105 || playType == 104) {
            transferShare.setVisibility(View.GONE);

            if (!ConfigUtil.isOnlinePlayShareOpen()) {
                internetShare.setVisibility(View.GONE);
            }

            addToMySharing.setVisibility(View.GONE);
            llMySharing.setVisibility(View.GONE);
            llFavorite.setVisibility(View.GONE);
        } else {
            if (!encrypted) {
                transferShare.setVisibility(View.VISIBLE);
                internetShare.setVisibility(View.VISIBLE);
                addToMySharing.setVisibility(View.VISIBLE);
                llMySharing.setVisibility(View.VISIBLE);
            }
            llFavorite.setVisibility(View.VISIBLE);
        }

        // Check states come from the constructor arguments, except share-zone, which is read from
        // shareManager, and note, which is read from AppPreferences.
        checkMySharing.setChecked(inMySharing);
        checkAbrepeat.setChecked(abRepeatOn);
        checkPlayground.setChecked(playground);
        checkFavourite.setChecked(favorate);
        checkDolly.setChecked(dolbyMode);
        checkNote.setChecked(AppPreferences.getInstance().isPlayerNoteOpen());
        checkSubwoofer.setChecked(subWooferOn);

        // Each row and its check box share this listener, so a tap on either one takes the same
        // branch in onClick.
        transferShare.setOnClickListener(this);
        addToMySharing.setOnClickListener(this);
        internetShare.setOnClickListener(this);
        playerBackground.setOnClickListener(this);
        playFavourite.setOnClickListener(this);
        abrepeat.setOnClickListener(this);
        dollbyPlay.setOnClickListener(this);
        subwoofer.setOnClickListener(this);
        noteContainer.setOnClickListener(this);
        checkNote.setOnClickListener(this);

        checkMySharing.setOnClickListener(this);
        checkAbrepeat.setOnClickListener(this);
        checkPlayground.setOnClickListener(this);
        checkDolly.setOnClickListener(this);
        checkSubwoofer.setOnClickListener(this);
        checkFavourite.setOnClickListener(this);

        track.setOnClickListener(this);
        subtitle.setOnClickListener(this);
        websitePlay.setOnClickListener(this);
        setting.setOnClickListener(this);
        settingDefault.setOnClickListener(this);


        tvPlayerTimer.setOnClickListener(this);
        if (dolbyMode) {
            dollbyDisabled = false;
        } else {
            dollbyDisabled = true;
        }


        // Registered here and detached only by unregisterReceiver. The receiver field's
        // initializer has already run by this point, so the object being registered is non-null.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast_player_update_timer");
        LocalBroadcastManager.getInstance(activity).
            registerReceiver(timerReceiver, intentFilter);

    }

    /**
     * 定时器变化监听
     */
    private BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Uses the ready-made text in the timer extra. A missing extra gives null, which is
            // passed on to setTimerText unchanged.
            if ("broadcast_player_update_timer".equals(intent.getAction())) {
                String timerString = intent.getStringExtra("timer");
                setTimerText(timerString);

            }


        }
    };

    /**
     * Set share managers.
     *
     * @param listener the listener
     * @param manager  the manager
     */
    public static void setShareManagers(ItemActionListener listener,
                                        SharingFilter manager) {
        // Static, so the values apply to every popup built afterwards and stay until they are
        // replaced.
        shareListener = listener;
        shareManager = manager;
    }

    /**
     * Show at anchor.
     *
     * @param menuAnchor the menu anchor
     */
    public void showAtAnchor(View menuAnchor) {

        int[] location = new int[]{0, 0};
        menuAnchor.getLocationOnScreen(location);

        // The X offset is -30 dp converted to pixels, which is -89 at density 3. The Y offset of
        // -50 is used as raw pixels, so the popup sits up and to the left of the normal drop-down
        // spot.
        int dpOffsetX = -30;
        dpOffsetX = dpToPx(activity, dpOffsetX);

        showAsDropDown(menuAnchor, dpOffsetX, -50);

    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View view) {

        // Every action needs the handler. Without it, the tap skips straight to dismiss.
        if (gestureHandler != null) {

            if (view == transferShare) {

                // The handler runs the transfer first, and then the share listener receives the
                // same task, position and icon.
                gestureHandler.onTransferShare(downloadTask, position, playbackIcon);
                if (shareListener != null) {
                    shareListener.onItemImageUpdated(downloadTask, position, playbackIcon);
                }
                AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "transfer_share");

            } else if (view == addToMySharing || view == checkMySharing) {

                // Flipped before reporting so the tracking key and toast describe the new state.
                // For example, a task that was outside the share zone reports submenuShareZoneAdd
                // and calls addTask.
                inMySharing = !inMySharing;
                if (shareListener != null) {
                    shareListener.onItemIconUpdated(downloadTask, position, playbackIcon);
                }
                gestureHandler.onMySharingChanged();
                // Tracking is only posted when the host is a BaseActivity, because that is what
                // supplies the page title.
                if (activity != null && activity instanceof BaseActivity) {
                    String page = ((BaseActivity) activity).getPageTitle();
                    String blockCode = inMySharing ? TrackingKeys.submenuShareZoneAdd : TrackingKeys.submenuShareZoneCancel;
                    QosReporter.getInstance().postItemClick(page, "", TrackingKeys.bfcd, blockCode);
                }
                if (inMySharing) {
                    ToastUtil.showShortToast(view.getContext(), view.getContext().getString(R.string.add_to_share_zone));
                    DownloadManager.getInstance().addTask(downloadTask);
                } else {
                    ToastUtil.showShortToast(view.getContext(), view.getContext().getString(R.string.remove_from_share_zone));
                    DownloadManager.getInstance().removeTask(downloadTask);
                }

                AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "play_share_zone");

            } else if (view == internetShare) {

                if (gestureHandler != null) {
                    // The share listener is only notified when the handler returns false for
                    // internet share.
                    if (!gestureHandler.onInternetShare()) {
                        if (shareListener != null) {
                            shareListener.onItemThumbnailLoaded(downloadTask, position, playbackIcon);
                        }
                    }
                }
                AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "internet_share");
            } else if (view == abrepeat || view == checkAbrepeat) {


                gestureHandler.onAbRepeat();


                AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "abrepeat");
            } else if (view == dollbyPlay || view == checkDolly) {


                // The return value only selects the log message. The popup does not redraw the
                // Dolby check box.
                if (gestureHandler.toggleDolby()) {
                    AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "open success");
                } else {
                    AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "close");
                }
                AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "dollby");
            } else if (view == subwoofer || view == checkSubwoofer) {
                if (gestureHandler.toggleSubwoofer()) {
                    AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "open success");
                } else {
                    AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "open close");
                }
                AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "subwoofer");
            } else if (view == track) {


                gestureHandler.showTrack();
                AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "track");
            } else if (view == subtitle) {


                gestureHandler.showSubtitle();
                AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "subtitle");
            } else if (view == playerBackground) {


                // The background row and its check box, handled in the next branch, both toggle
                // background play.
                gestureHandler.togglePlayInBackground();
                AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "background");
            } else if (view == checkPlayground) {


                gestureHandler.togglePlayInBackground();
                AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "background");
            } else if (view == playFavourite || view == checkFavourite) {

                favorite = !favorite;
                if (shareListener != null) {
                    shareListener.onItemCheckChanged(downloadTask, position);
                }

                // The share listener is notified before the handler, and both receive the same
                // task and position.
                gestureHandler.onFavoriteChanged(downloadTask, position);


                if (favorite) {
                    showToast(view.getContext().getString(R.string.add_to_favorite));
                } else {
                    showToast(view.getContext().getString(R.string.collect_cancel));
                }

                AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "favorite");
            } else if (view == websitePlay) {

                PlayLauncher.showUrlDialog(activity, 101);

                AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "website_play");

            } else if (view == setting) {

                if (shareListener != null) {
                    shareListener.onListCleared();
                }
                AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "setting_play");

            } else if (view == settingDefault) {
                AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "setting_default");
                // Reads the path from downloadTask, so this row needs a non-null task.
                PlayerUtils.setAsDefault(activity.getApplicationContext(), downloadTask.getPath());

            } else if (view == tvPlayerTimer) {


                gestureHandler.showTimer();

                AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "play_timer");
            } else if (view == noteContainer || view == checkNote) {

                gestureHandler.toggleNote();
                AlogLogger.debug("AMB_PLAY_PlayerMenuPupWindow", "playNote");
                // Reads the preference after toggleNote has run, in order to choose which toast to
                // show.
                showToast(view.getContext().getString(AppPreferences.getInstance().isPlayerNoteOpen() ? R.string.note_open : R.string.note_off));


            }


        }
        // Every tap closes the popup, whether or not it was handled.
        dismiss();

        // In landscape the bullet comment overlay is also hidden, but only when
        // BulletCommentHelper reports it as available.
        if (isLandscape && BulletCommentHelper.isAvailable(activity.getApplicationContext())) {
            BulletCommentHelper.hide(activity);
        }

    }

    /**
     * Dp to px int.
     *
     * @param context  the context
     * @param dp       the dp
     * @return the int
     */
    public int dpToPx(Context context, float dp) {
        // Adds 0.5 before the int cast, so positive values round to nearest: 10 dp at density 2.75
        // gives 27.5 + 0.5, which is 28. For negative input the cast truncates toward zero, so -30
        // dp at density 3 gives -89.5, which becomes -89.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Sets playback options.
     *
     * @param position       the position
     * @param icon           the icon
     * @param landscape      whether the player is in landscape
     * @param gestureHandler the gesture handler
     */
    public void setPlaybackOptions(int position, Drawable icon, boolean landscape, GestureHandler gestureHandler) {
        // Must be called before the user taps. These values feed every share and favorite callback
        // in onClick, and landscape controls the bullet comment step.
        playbackIcon = icon;
        this.position = position;

        isLandscape = landscape;
        this.gestureHandler = gestureHandler;
    }


    /**
     * Sets timer text.
     *
     * @param text the text
     */
    public void setTimerText(String text) {
        // Skips the update when the layout held no timer label.
        if (timerText != null) {
            timerText.setText(text);
        }
    }

    /**
     * Sets timer mode.
     *
     * @param mode the mode
     */
    public void setTimerMode(int mode) {
        // Writes the static mode first so later popups start with it, then applies the same text
        // and color rules as the constructor.
        timerMode = mode;
        switch (timerMode) {

            case 0:
                timerText.setText(contentView.getContext().getString(R.string.play_timer));
                timerText.setTextColor(contentView.getResources().getColor(R.color.colorWhite));
                break;
            case 1:
                timerText.setText(contentView.getContext().getString(R.string.play_one_complete));
            default:
                timerText.setTextColor(contentView.getResources().getColor(R.color.background_blue));
                break;
        }
    }

    /**
     * Show toast.
     *
     * @param text the text
     */
    public static void showToast(String text) {
        // Takes its context from PingbackManager2, so it needs no popup instance and still works
        // after dismiss.
        Toast toast = Toast.makeText(PingbackManager2.getContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Unregister receiver.
     */
    public void unregisterReceiver() {
        // Setting the field to null makes any second call do nothing.
        if (timerReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(timerReceiver);
            timerReceiver = null;
        }
    }


}
