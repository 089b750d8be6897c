package com.iqiyi.amoeba.livecast;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.zxing.integration.android.IntentIntegrator;
import com.iqiyi.amoeba.common.scanning.AmoebaCaptureActivity;

/**
 * 投屏（直播投屏）共享状态与设置：登录 cookie、推流地址、投屏状态，以及保存在 "live_cast" 中的用户设置
 */
public class CastPrefs {
    private static final String PREFS = "live_cast";

    /** Cookies: from the login web page, the stored login and the current session. */
    public static String cookie = "";
    public static String loginCookie = "";
    public static String sessionCookie = "";
    /** Query string of the user, starting with '&'. */
    public static String userParams = "";

    /** Push address and cast id answered by the cast server. */
    public static String pushUrl = "";
    public static String pushCastId = "";
    public static String pushKey = "";
    public static String publishId = "0";
    public static String devType = "";
    public static String deviceVersion = "";
    public static String castType = "0";
    public static int retStatus;

    /** "1" once the first frame has been sent. */
    public static String castState = "0";
    public static long castStartTime;
    public static long lastFrameTime;
    public static boolean killed;
    public static boolean finishRequested;

    /** Why the cast ended: statusStop (user), failCode (no stream in time) or a stream error code. */
    public static final int statusStop = 1;
    public static final int failCode = 2;
    public static int disconnectCode;

    /** Last recorder status handed to the status listener. */
    public static int status;
    private static LiveCastStatusListener statusListener;

    public static void registerStatusListener(LiveCastStatusListener listener) {
        statusListener = listener;
    }

    public static LiveCastStatusListener getStatusListener() {
        return statusListener;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean hasHelpRedDot(Context context) {
        return prefs(context).getBoolean("help_red_dot", true);
    }

    public static void setHelpRedDot(Context context, boolean show) {
        prefs(context).edit().putBoolean("help_red_dot", show).apply();
    }

    /** Whether the phone's sound is cast too (the settings page's transfer switch). */
    public static boolean isAudioEnabled(Context context) {
        return prefs(context).getBoolean("audio_enabled", true);
    }

    public static void setAudioEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("audio_enabled", enabled).apply();
    }

    private static boolean isConnected(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == type;
    }

    public static boolean isWifiConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileDataConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Opens the QR scanner; the result comes back to the activity with IntentIntegrator's request
     * code (49374).
     */
    public static void openScanner(Activity activity) {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setCaptureActivity(AmoebaCaptureActivity.class);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }

    /** Called once the camera permission is granted. */
    public static void startCameraScan(Activity activity) {
        openScanner(activity);
    }

    /** The avatar cut to a circle; null stays null. */
    public static Bitmap processAvatar(Bitmap avatar) {
        if (avatar == null) {
            return null;
        }
        int size = Math.min(avatar.getWidth(), avatar.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(avatar, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }
}
