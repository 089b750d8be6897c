/*
 * Shows a full-screen playback control page over the lock screen for the current audio item.
 * onCreate broadcasts the lock action, sets up the window and cutout handling, inflates the
 * layout, takes the PlayerService from PlayerManager, then binds views and listeners before the
 * first refreshDisplay. Each button calls the service directly when one is set, and otherwise
 * broadcasts an action that PlayerService's receiver maps to the same call. Several views sit in
 * static fields so the static refreshDisplay can update the clock, date, title and play state;
 * onDestroy clears them only while they still belong to this instance.
 */
package com.iqiyi.amoeba.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.player.session.PlayerManager;
import com.iqiyi.amoeba.player.util.TimeFormatter;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnClickListener itself, so the five transport buttons share one onClick that branches
 * on the view id.
 */
public class LockAudioActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView bgImage;

    /**
     * Static so the static refreshDisplay can reach them; they stay set after this activity ends
     * until onDestroy clears them.
     */
    private static TextView timeText;
    private static TextView dateText;
    private static TextView currentTimeText;
    private static TextView endTimeText;
    private ImageView prevButton;
    /**
     * Static for refreshDisplay, which sets its selected state from PlayerManager.isActive.
     */
    private static ImageView playButton;
    private static TextView titleText;
    private ImageView forwardButton;
    private ImageView rewindButton;
    private ImageView nextButton;
    private LinearLayout contentLayout;


    /**
     * Taken once in onCreate and not refreshed; when it is null, onClick falls back to
     * broadcasting actions.
     */
    private PlayerService playerService;
    private SlitherFinishLayout slideLayout;

    private Timer timer = null;
    private TimerTask timerTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The lock action is broadcast before anything else, and again in onDestroy and
        // onUserLeaveHint; PlayerService's receiver only logs it.
        Intent lockIntent = new Intent();
        lockIntent.setAction("com.iqiyi.amoeba.player.lock");
        sendBroadcast(lockIntent);

        super.onCreate(savedInstanceState);

        // Window flags are applied before the layout is inflated, so the first layout pass already
        // uses the full-screen window shown over the keyguard.
        setupWindow();


        setContentView(R.layout.activity_audio_lock);

        // May be null when no service has been handed to PlayerManager; onClick handles that case.
        playerService = PlayerManager.getInstance().getPlayerService();

        timer = null;
        timerTask = null;

        // bindViews must run first, because bindClickListeners and refreshDisplay read the fields
        // it fills.
        bindViews();
        bindClickListeners();
        refreshDisplay();
    }

    /**
     * Makes the window full-screen, keeps it over the lock screen, hides the system bars, then
     * decides how to treat a cutout. On P and later, content is laid into the short-edge cutout
     * when the insets report bounding rects. Before P, FLAG_FULLSCREEN is dropped again on devices
     * that isNotchDevice reports as notched, so the status bar area stays visible.
     */
    private void setupWindow() {
        if (getWindow() != null) {
            Window win = getWindow();

            // 以下设置保持页面全屏
            win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

            // These flags let the page appear over the keyguard, wake the screen and keep it on
            // while the page is showing.
            win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            // On KitKat and later this second call replaces the value set just above, adding
            // immersive mode and a stable full-screen layout; older versions keep only the hidden
            // navigation bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
            final List<Rect> rects;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Root insets are null until the decor view is attached, and then the cutout step
                // is skipped here; onWindowFocusChanged repeats it later.
                if (getWindow().getDecorView().getRootWindowInsets() != null) {
                    DisplayCutout cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                    if (cutout != null) {
                        rects = cutout.getBoundingRects();
                    } else {
                        rects = null;
                    }
                    // An empty or missing rect list means no cutout, and the window is left as it
                    // is apart from the log line.
                    if (rects == null || rects.size() == 0) {
                        AlogLogger.error("AMB_PLAY_LockAudioActivity", "不是刘海屏");
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            //设置可以显示在刘海上
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            //让应用主题内容占用书屏刘海坐标区域
                            WindowManager.LayoutParams lp = getWindow().getAttributes();
                            // SHORT_EDGES lets content extend into the cutout along the short
                            // screen edges; setAttributes applies the changed layout params to the
                            // window.
                            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                            getWindow().setAttributes(lp);
                        } else {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                    }
                }
            } else {
                // Before P there is no cutout API, so the vendor checks in isNotchDevice decide;
                // keeping the status bar stops content from sitting under the notch.
                if (isNotchDevice(this)) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (getWindow() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }

                final List<Rect> rects;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    DisplayCutout cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                    if (cutout != null) {
                        rects = cutout.getBoundingRects();
                    } else {
                        rects = null;
                    }
                    if (rects == null || rects.size() == 0) {
                        AlogLogger.error("AMB_PLAY_LockAudioActivity", "不是刘海屏");
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            //设置可以显示在刘海上
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            //让应用主题内容占用全屏幕刘海坐标区域
                            WindowManager.LayoutParams lp = getWindow().getAttributes();
                            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                            getWindow().setAttributes(lp);
                        } else {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                    }

                } else {
                    if (isNotchDevice(this)) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }
            }
        }
    }

    /**
     * Left empty so the back button cannot close the page; the slide gesture or leaving the app
     * ends it.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu and back are consumed by returning true, so the system does not act on them; every
        // other key keeps its default handling.
        int eventCode = event.getKeyCode();
        switch (eventCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        sendAction("com.iqiyi.amoeba.player.lock");
        // The static views are cleared only if they are still this instance's views. A newer
        // LockAudioActivity may already have rebound them, and clearing them would stop its
        // refreshes.
        if (timeText != null && timeText == findViewById(R.id.tv_time)) {
            timeText = null;
            dateText = null;
            currentTimeText = null;
            endTimeText = null;
            playButton = null;
            titleText = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // When the user leaves for another app or home, the lock action is sent and the page
        // finishes instead of staying in the background.
        sendAction("com.iqiyi.amoeba.player.lock");
        finish();
    }

    /**
     * Fills every view field from activity_audio_lock, including the static ones that
     * refreshDisplay shares.
     */
    private void bindViews() {
        bgImage = findViewById(R.id.iv_play_page_bg);
        timeText = findViewById(R.id.tv_time);
        dateText = findViewById(R.id.tv_date);
        currentTimeText = findViewById(R.id.laa_currentTime);
        endTimeText = findViewById(R.id.laa_endTime);
        prevButton = findViewById(R.id.iv_prev);
        playButton = findViewById(R.id.iv_play);
        forwardButton = findViewById(R.id.iv_forword);
        rewindButton = findViewById(R.id.iv_reword);
        nextButton = findViewById(R.id.iv_next);
        contentLayout = findViewById(R.id.ll_content);
        slideLayout = findViewById(R.id.slide_layout);
        titleText = findViewById(R.id.tv_title);

        // A finished slide gesture closes the page, which is the way out since back is blocked.
        slideLayout.setOnSlitherFinishListener(new SlitherFinishLayout.SlitherFinishListener() {
            @Override
            public void onFinish() {
                finish();
            }
        });
        // The whole decor view is passed as the touch view for the slide layout.
        slideLayout.setTouchView(getWindow().getDecorView());
    }

    private void bindClickListeners() {
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        rewindButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_prev) {
            if (playerService != null) {
                playerService.previous();
            } else {
                sendAction("com.iqiyi.amoeba.player.prv");
            }
        } else if (v.getId() == R.id.iv_next) {
            if (playerService != null) {
                playerService.next();
            } else {
                sendAction("com.iqiyi.amoeba.player.next");
            }
        } else if (v.getId() == R.id.iv_play) {
            if (playerService != null) {
                playerService.play();
            } else {
                sendAction("com.iqiyi.amoeba.player.play");
            }
        } else if (v.getId() == R.id.iv_forword) {
            if (playerService != null) {
                playerService.forward();
            } else {
                sendAction("com.iqiyi.amoeba.player.forward");
            }
        } else if (v.getId() == R.id.iv_reword) {
            if (playerService != null) {
                playerService.rewind();
            } else {
                sendAction("com.iqiyi.amoeba.player.reword");
            }
        }

        // Runs after every click, including ids that matched no branch, so the page shows whatever
        // PlayerManager reports at that moment.
        refreshDisplay();
    }

    @SuppressLint({"SetTextI18n", "SimpleDateFormat"})
    public static void refreshDisplay() {
        if (null != PlayerManager.getInstance()) {
            DownloadTask task = PlayerManager.getInstance().getCurrentItem();
            if (null == task) {
                return;
            }
            // hh is the 12-hour hour, so 14:05 is shown as 02:05.
            SimpleDateFormat df = new SimpleDateFormat("hh:mm", Locale.CHINESE);
            String date = TimeFormatter.format(df);

            if (null != timeText && null != playButton && null != titleText) {

                timeText.setText(date);

                // Selected state follows PlayerManager.isActive.
                playButton.setSelected(PlayerManager.getInstance().isActive());
                titleText.setText(task.getFileName());
            }

            if (null != timeText && null != dateText) {
                // A hyphen separates time from date so that one format call yields both parts:
                // split("-") puts the hh:mm part at index 0 and the month-day, weekday and AM/PM
                // part at index 1. The 月 and 日 characters are not pattern letters, so they pass
                // through as literals. The time written here replaces the TimeFormatter value set
                // above.
                SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm-MM月dd日 E a", Locale.CHINESE);
                Date mdate = new Date();
                String textData = dateFormat.format(mdate);
                String[] dateArray = textData.split("-");
                timeText.setText(dateArray[0]);
                dateText.setText(dateArray[1]);
            }
        }
    }

    /**
     * Sends a bare broadcast that carries only an action, with no component or package;
     * PlayerService registers its receiver for these actions.
     */
    private void sendAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        sendBroadcast(intent);
    }

    /**
     * Below P it picks one of four vendor-specific checks by Build.MANUFACTURER, and returns false
     * when the manufacturer is empty or not one of them. From P on, it reports whether the root
     * insets carry a DisplayCutout, which needs the decor view to be attached.
     */
    public static boolean isNotchDevice(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer.isEmpty())
                return false;
            if (manufacturer.equalsIgnoreCase("HUAWEI"))
                return hasHuaweiNotch(activity);
            if (manufacturer.equalsIgnoreCase("xiaomi"))
                return hasXiaomiNotch(activity);
            if (manufacturer.equalsIgnoreCase("oppo"))
                return hasOppoNotch(activity);
            if (manufacturer.equalsIgnoreCase("vivo"))
                return hasVivoNotch(activity);
            else
                return false;
        } else {
            return activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout() != null;
        }

    }

    /**
     * 判断 vivo 是否有刘海屏
     *
     * @param activity 页面
     * @return 是否有刘海屏
     */
    private static boolean hasVivoNotch(Activity activity) {
        // Looks up a hidden system class by reflection; where that class is absent, Class.forName
        // throws and the catch returns false. The queried method is static, so the class object
        // passed as the receiver is ignored by invoke.
        try {
            Class ftFeature = Class.forName("android.util.FtFeature");
            int VIVO_NOTCH = 0x00000020;//是否有刘海
            return (boolean) ftFeature.getMethod("isFeatureSupport", int.class).invoke(ftFeature, VIVO_NOTCH);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 判断 oppo 是否有刘海屏
     *
     * @param activity 页面
     * @return 是否有刘海屏
     */
    private static boolean hasOppoNotch(Activity activity) {
        // This check is a system feature lookup, so it needs no reflection and cannot throw for a
        // missing class.
        return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * 判断 xiaomi 是否有刘海屏
     *
     * @param activity 页面
     * @return 是否有刘海屏
     */
    private static boolean hasXiaomiNotch(Activity activity) {
        boolean ret = false;
        try {
            @SuppressLint("PrivateApi") Class newClass = Class.forName("android.os.SystemProperties");
            Method getInt = newClass.getMethod("getInt", String.class, int.class);
            // Reads the property through the hidden SystemProperties.getInt by reflection and
            // treats the value 1 as notched. The default is also 1, so a device of this
            // manufacturer that lacks the property still counts as notched; a reflection failure
            // leaves ret false.
            ret = ((int) getInt.invoke(newClass, "ro.miui.notch", 1) == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 判断华为是否有刘海屏
     *
     * @param activity 页面
     * @return 是否有刘海屏
     */
    private static boolean hasHuaweiNotch(Activity activity) {
        boolean ret = false;
        try {
            ClassLoader classLoader = activity.getClassLoader();
            // Loaded through the activity's class loader. Any failure, including a missing class,
            // is ignored and leaves ret false.
            @SuppressLint("PrivateApi") Class<?> newClass = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method getNotchSize = newClass.getMethod("hasNotchInScreen");
            ret = (boolean) getNotchSize.invoke(newClass);
        } catch (Exception e) {
        }
        return ret;
    }



}
