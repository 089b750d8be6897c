/*
 * Runs the screen-casting screen. It gets screen-capture consent and the audio permission, asks a
 * backend to drop any live cast already published under the push id, and then starts and binds
 * LiveCastService with the capture result and push URL. Permission and consent answers lead to
 * disconnectCurrentLiveCast, whose HTTP reply is posted to CastingHandler; that calls
 * onDisconnectSucceeded or onDisconnectFailed, and both end in startScreenRecordService. A
 * ten-second timer then stops the cast if CastPrefs.castState still reads "0". The static flags
 * mRecStarted, mIsDisconnecting, mCaptureGranted and disconnectCount carry this progress across
 * instances, and stopCastService clears them along with the service, the binding and any queued
 * messages.
 */
package com.iqiyi.amoeba.livecast;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.ui.PermissionDialog;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.PermissionUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.livecast.floatwindow.FloatWindowManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several flags are static, so they outlive this instance and are shared by every CastingActivity
 * until the process ends; stopCastService resets them.
 */
public class CastingActivity extends BaseActivity implements ServiceConnection , View.OnClickListener {

    private static final String TAG = "AMB_CAST_CastingActivity";
    /**
     * Passed unchanged to LiveCastService in the start bundle under "debugSdkModules".
     */
    private static long debugSdkModules = 20L;
    /**
     * Request code for every microphone permission prompt here; onRequestPermissionsResult acts
     * only on this code.
     */
    private final static int CHECK_MIC = 199;
    /**
     * Request code for the system screen-capture consent screen; onActivityResult treats every
     * code other than REQ_CAMERA_PERMISSION_CASTING as this consent answer.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1;
    /**
     * Request code used when opening the app's system settings page; on return, onActivityResult
     * checks RECORD_AUDIO again.
     */
    private static final int REQ_CAMERA_PERMISSION_CASTING = 100;
    /**
     * Checked together in checkPermissionsAndStart and requested together by
     * requestRecordPermissions.
     */
    static final String[] REQUIRED_PERMISSIONS = new String[]{Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET};
    private ImageView personalSettingsButton;
    private TextView stopCastButton;
    private TextView castingDeviceText;
    public static boolean mRecStarted = false; //录屏是否开始了
    /**
     * True while this instance holds a binding; it guards unbindService in stopCastService and
     * onDestroy.
     */
    private boolean isBound = false;

    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected; the voice switch changes
     * mute only while it is non-null. Because it is static, every CastingActivity instance sees
     * it.
     */
    static LiveCastService screenRecordService;
    private Switch voiceSwitch;
    /**
     * Built on the main thread with the activity, so OkHttp and Timer callbacks post here to have
     * their results handled on that thread.
     */
    private Handler handler = new CastingHandler(this);
    /**
     * Status of the last disconnect request, sent with each failure report: 1 for a network
     * failure, otherwise the HTTP code, plus 1000 when ret_status is not 1, or plus 2000 when the
     * body is not the expected JSON. Example: HTTP 200 with ret_status 0 gives 1200.
     */
    private int disconnectResultCode = 0;
    private boolean isPortrait = false;
    private Handler statusListener = null;
    /**
     * Capture-consent result kept from onActivityResult until startScreenRecordService hands it,
     * with resultIntent, to the service.
     */
    private int resultCode = 0;
    private boolean debugEnabled = true;
    private boolean isStarting = false;
    private RecorderListener liveStatusHelper;
    private TimerTask timerTask = null;
    private Timer timer;
    /**
     * Number of disconnect requests in the current attempt; onDisconnectFailed retries while it is
     * below 3.
     */
    static int disconnectCount = 0;
    public static boolean mIsDisconnecting = false; //是否在断开直播
    public static boolean mCaptureGranted = false; //投屏授权是否允许了
    private long startTime = 0;
    private Intent resultIntent;

    /**
     * Supplies the SDK level and the missing-permission check that choose the permission flow.
     */
    PermissionsChecker permissionChecker = PermissionsChecker.create(this);

    /**
     * Holds the activity weakly, so queued messages do not keep a destroyed activity reachable,
     * and messages that arrive after it is collected are dropped. 256 comes from the ten-second
     * timer; 262 and 263 come from sendDisconnectMessage.
     */
    private static class CastingHandler extends Handler{
        private final WeakReference<CastingActivity> activityRef;

        CastingHandler(CastingActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CastingActivity activity=activityRef.get();
            if(activity==null){
                return;
            }
            switch (msg.what) {
                case 256: {     // 连接服务超时，停止投屏
                    // Marks this stop with CastPrefs.failCode, where the stop button uses
                    // statusStop.
                    CastPrefs.disconnectCode = CastPrefs.failCode;
                    activity.stopCasting();
                    break;
                }
                case 262: //断开录制成功
                    activity.onDisconnectSucceeded();
                    break;
                case 263: //断开录制失败
                    activity.onDisconnectFailed();
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AlogLogger.debug(TAG, "CastingActivity onCreate() --begin");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_casting);

        // The flag is consumed once, with result 12. finish() does not return, so the rest of
        // onCreate still runs and the views are still set up, but the cast is not started.
        if(CastPrefs.finishRequested) {
            CastPrefs.finishRequested = false;
            setResult(12);
            finish();
        }

        // notifyCastOver and floatView come from the launching intent; each closes the screen only
        // when LiveCastService is no longer running.
        boolean notifyCastOver = getIntent().getBooleanExtra("notifyCastOver", false);
        boolean fromFloatView = getIntent().getBooleanExtra("floatView", false);
        AlogLogger.info(TAG, "onCreate , notifyCastOver: " + notifyCastOver + " , floatView: " + fromFloatView +
                " , LiveCastService: " + LiveCastService.isRunning() + " , disconnectCurrentLiveCastCnt: " + disconnectCount + " , mIsDisconnecting:" + mIsDisconnecting);
        if (notifyCastOver && !LiveCastService.isRunning()) {
            ToastUtil.showLongToast(getBaseContext(), getString(R.string.livecast_end_toast));
            NotificationManager notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
            notificationManager.cancel(LiveCastService.NOTIFICATION_ID);
            finish();
        } else if(fromFloatView && !mIsDisconnecting && !LiveCastService.isRunning()) {
            ToastUtil.showLongToast(getBaseContext(), getString(R.string.livecast_end_toast));
            FloatWindowManager.getInstance().removeFloatWindow();
            this.finish();
        } else if (!isFinishing()) {
            checkPermissionsAndStart();
        }
        findViewById(R.id.button_back).setOnClickListener(this::onBackClicked); //返回按钮

        personalSettingsButton = findViewById(R.id.personal_settings);
        stopCastButton = findViewById(R.id.stop_cast);
        castingDeviceText = findViewById(R.id.casting_device);

        personalSettingsButton.setVisibility(View.VISIBLE);
        personalSettingsButton.setOnClickListener(this);
        stopCastButton.setOnClickListener(this);

        // 有声开关
        voiceSwitch = findViewById(R.id.vSwitch);
        voiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed separates a user tap, which is reported for tracking, from the
                // setChecked call in onResume, which is not reported.
                if (buttonView.isPressed()) {
                    String interact = isChecked ? TrackingKeys.ytpAudioOn : TrackingKeys.ytpAudioOff;
                    AlogLogger.info(TAG, "点击了开关按钮，rSeat: " + interact);
                    QosReporter.getInstance().postItemClick(TrackingKeys.ytp, "", TrackingKeys.ytp, interact);
                }
                voiceSwitch.setSwitchTextAppearance(getBaseContext(), isChecked ? R.style.s_on : R.style.s_off);
                // On means sound, so the service gets the inverse value. A change made before the
                // service connects is not passed on.
                if(screenRecordService != null) {
                    screenRecordService.setMuted(!isChecked);
                } else {
                    AlogLogger.info(TAG, "空。。。");
                }
            }
        });
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    public void updateCastingDeviceText() {
        castingDeviceText.setText(getString(R.string.casting_device, ""));
    }

    /**
     * 处理设置和停止投屏按钮的点击
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.personal_settings) {
            startActivity(new Intent(CastingActivity.this, PersonalSettingsActivity.class));
            QosReporter.getInstance().postItemClick(TrackingKeys.ytp, "", TrackingKeys.ytp, TrackingKeys.ytpGrszan);
        } else if (v.getId() == R.id.stop_cast) {
            QosReporter.getInstance().postItemClick(TrackingKeys.ytp, "", TrackingKeys.ytp, TrackingKeys.ytpEndscreencast);
            CastPrefs.disconnectCode = CastPrefs.statusStop;
            stopCasting();
        }
    }

    /**
     * Tears down the service and the shared state, then closes with result 10; 11 is used for back
     * and 12 for a finish requested in onCreate.
     */
    public void stopCasting() {
        stopCastService();
        setResult(10);
        finish();
    }

    /**
     * Returns false for an empty array, which an interrupted permission request delivers, so that
     * case counts as a denial.
     */
    private boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The cast to BaseActivity requires the caller to be one. Both the button and dismissal lead
     * to the same RECORD_AUDIO request under CHECK_MIC.
     */
    public static void showRecordPermissionDialog(final Activity activity) {
        final AmobaDialog dialog = new AmobaDialog();
        String message = activity.getString(R.string.tip_mic_permisson);
        dialog.setMessage(message).setPositiveButton(activity.getString(R.string.confirm_ok), () -> {
            requestMicPermission(activity); //请求打开麦克风权限
        }).setCancelListener(() -> {
            requestMicPermissionRetry(activity); //请求打开麦克风权限
        }).show(((BaseActivity) activity).getSupportFragmentManager(), "recordPermission");
    }

    private static void requestMicPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.RECORD_AUDIO}, CHECK_MIC);
    }

    private static void requestMicPermissionRetry(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.RECORD_AUDIO}, CHECK_MIC);
    }

    /**
     * The requestCode comes back to onActivityResult when the user returns from the settings page.
     */
    private static void openAppSettings(final Activity activity, int requestCode) {
        Intent appIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appIntent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(appIntent, requestCode);
    }


    /**
     * The dialog cannot be cancelled, so the user must choose. Confirm shows the in-app mic dialog
     * when RECORD_AUDIO is already held and opens system settings otherwise; cancel closes the
     * given activity.
     */
    public void showCastingPermissionDialog(final androidx.appcompat.app.AppCompatActivity activity) {
        final PermissionDialog permissionDialog = PermissionDialog.newInstance("", "请开启录音权限以使用投屏功能");
        permissionDialog.setListener(new PermissionDialog.PermissionListener() {
            @Override
            public void onEnsure() {
                if (PermissionUtil.hasAllPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO})) {
                    showRecordPermissionDialog(activity);
                } else {
                    openAppSettings(activity, REQ_CAMERA_PERMISSION_CASTING);
                }
            }

            @Override
            public void onCancel() {
                activity.finish();
            }
        });
        permissionDialog.setCancelable(false);
        permissionDialog.show(activity.getSupportFragmentManager(), "castingPermissionDialog");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isGranted = allGranted(grantResults);
        // A denial shows a toast and the dialog again, so the prompt repeats until the user grants
        // it or the screen closes.
        if(requestCode == CHECK_MIC) {
            String tips = getString(R.string.recording_permission_toast);
            AlogLogger.info(TAG,"onRequestPermissionsResult, CHECK_MIC, " + requestCode + " , result: " + isGranted);
            if (!isGranted) {
                ToastUtil.showLongToast(getApplicationContext(), tips);
                showRecordPermissionDialog(this);
            } else {
                //真正要开始录制
                if(!mRecStarted && !LiveCastService.isRunning()) {
                    mIsDisconnecting = true;
                    disconnectCurrentLiveCast();
                }
            }
        }
        AlogLogger.info(TAG,"onRequestPermissionsResult, requestCode: "+requestCode + " , permissions: " + permissions);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AlogLogger.info(TAG, "投屏onActivityResult(), requestCode: " + requestCode + " , resultCode: " + resultCode);
        // Return from the settings page: without RECORD_AUDIO the whole check runs again; with it,
        // the disconnect-then-start begins unless recording has already started.
        if (requestCode == REQ_CAMERA_PERMISSION_CASTING) {
            boolean recordGranted = androidx.core.content.ContextCompat.checkSelfPermission(CastingActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            if(!recordGranted) {
                checkPermissionsAndStart();
            } else {
                if(!mRecStarted) {
                    mIsDisconnecting = true;
                    disconnectCurrentLiveCast();
                }
            }
        } else {
            // Any other request code is handled as the capture-consent answer, and cancelling it
            // closes the screen.
            if (resultCode == RESULT_CANCELED) { //是点击的取消按钮
                finish();
            } else if(!mCaptureGranted) {
                mCaptureGranted = true;
                //用户允许了录屏权限 (点击了启动直播按钮，开始启动录屏界面)
                this.resultCode = resultCode;
                this.resultIntent = data;
                if (permissionChecker.getSdkVersion() >= Build.VERSION_CODES.M) {
                    checkPermissionsAndStart();
                } else {
                    mIsDisconnecting = true;
                    disconnectCurrentLiveCast(); //选择后端开始录制
                }
            } else if(mCaptureGranted && !mRecStarted) {
                //用户允许了录屏权限 (点击了启动直播按钮，开始启动录屏界面)
                mIsDisconnecting = true;
                disconnectCurrentLiveCast(); //选择后端开始录制
            }
        }
    }

    /**
     * 请求后台断开当前直播
     */
    private void disconnectCurrentLiveCast() {
        // Only runs while a disconnect-then-start sequence is in progress; stopCastService and
        // startScreenRecordService clear the flag.
        if(!mIsDisconnecting) {
            return ;
        }
        disconnectCount++;
        // The endpoint can be overridden with a JVM system property; otherwise the built-in
        // default is used.
        String httpUrl = System.getProperty("livecast.auth.disconnect.url", "https://stream-gateway.example/auth/publish_disconnect");
        // pushKey is appended directly after pushCastId inside the push_castid value.
        String rUrl = httpUrl + "?app_type=LIVECAST&push_castid=" + CastPrefs.pushCastId + CastPrefs.pushKey;

        // Each attempt builds a new client with a 2 s connect and a 3 s read timeout, so an
        // unreachable backend fails quickly and counts toward the three attempts.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(2L, TimeUnit.SECONDS).readTimeout(3L, TimeUnit.SECONDS).build();
        Request request = new Request.Builder().get().url(rUrl)
                .addHeader("Cookie", CastPrefs.loginCookie).build();
        AlogLogger.info(TAG, "disconnectCurrentLiveCast, count: " + disconnectCount + " , url: " + rUrl);
        //异步请求
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                disconnectResultCode = 1;
                //发送消息结束录制
                sendDisconnectMessage(false);
                AlogLogger.info(TAG, "disconnectCurrentLiveCast onFailure！");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response != null) {
                    disconnectResultCode = response.code();
                }
                AlogLogger.info(TAG, "disconnectCurrentLiveCast onResponse, code: " + disconnectResultCode);
                try {
                    String body = response.body().string();
                    AlogLogger.info(TAG, "disconnectCurrentLiveCast str: " + body);
                    JSONObject reply = new JSONObject(body);
                    // A missing ret_msg or ret_status key throws JSONException, which is handled
                    // as a failure below. Only ret_status 1 counts as success.
                    String msg = reply.getString("ret_msg");
                    int status = reply.getInt("ret_status");
                    boolean success = false;
                    if (status == 1) {
                        success = true;
                    } else {
                        disconnectResultCode += 1000;
                    }
                    if (!success) {
                        AlogLogger.info(TAG, "disconnectCurrentLiveCast onResponse ret_status fail.");
                        sendDisconnectMessage(false);
                    } else {
                        //发送消息结束录制
                        sendDisconnectMessage(true);
                    }
                } catch (JSONException e) {
                    // For a body that is not the expected JSON, 2000 is added; for example, HTTP
                    // 502 with an HTML page gives 2502.
                    disconnectResultCode += 2000;
                    AlogLogger.info(TAG, "disconnectCurrentLiveCast onResponse JSONException: " + e);
                    sendDisconnectMessage(false);
                    e.printStackTrace();
                } catch (IOException e) {
                    AlogLogger.info(TAG, "disconnectCurrentLiveCast onResponse IOException: " + e);
                    sendDisconnectMessage(false);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Drops the result once stopCastService or startScreenRecordService has ended the attempt, so
     * a late reply cannot retry or start again.
     */
    private void sendDisconnectMessage(boolean success) {
        if(!mIsDisconnecting) {
            AlogLogger.info(TAG, "sendMessageDisconnectCurrentLiveCast, mIsDisconnecting: " + mIsDisconnecting);
            return ;
        }
        Message msg = handler.obtainMessage();
        if(success) {
            msg.what = 262;
        } else {
            msg.what = 263;
        }
        handler.sendMessage(msg);
    }

    /**
     * Reports success to QoS, then starts the service with the kept capture result.
     */
    private void onDisconnectSucceeded() {
        QosReporter.getInstance().postLivecastDisconnect("1", CastPrefs.pushCastId,  "0");
        startScreenRecordService(resultCode, resultIntent); //重头再来
    }

    /**
     * Each failure is reported with its status code. After requests 1 and 2 fail, another request
     * goes out; after the third fails, the service starts anyway.
     */
    private void onDisconnectFailed() {
        QosReporter.getInstance().postLivecastDisconnect("0", CastPrefs.pushCastId, Integer.toString(disconnectResultCode));
        if(disconnectCount < 3) {
            //回到刚开始
            disconnectCurrentLiveCast();
            AlogLogger.info(TAG, "handleDisconnectCurrentLiveCastFail");
        } else {
            //断开直播失败，跳过去直播
            AlogLogger.info(TAG, "handleDisconnectCurrentLiveCastFail, disconnectCurrentLiveCastCnt: " + disconnectCount);
            startScreenRecordService(resultCode, resultIntent); //重头再来
        }
    }


    /**
     * Ends the disconnect phase first, so late replies are ignored and the count restarts. The
     * service is started (in the foreground on P and above) and bound, with the capture result,
     * push URL and orientation. Then mRecStarted is set and the ten-second check is armed.
     */
    private void startScreenRecordService(int resultCode, Intent resultData) {
        AlogLogger.info(TAG, "startScreenRecordService");
        mIsDisconnecting = false;
        disconnectCount = 0;
        Intent intent = new Intent();
        intent.setClass(this, LiveCastService.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPortrait", isPortrait);
        bundle.putLong("debugSdkModules", debugSdkModules);
        bundle.putInt("resultCode", resultCode);
        bundle.putParcelable("resultData", resultData);
        AlogLogger.debug(TAG, CastPrefs.pushUrl);
        bundle.putString("rtmpURL", CastPrefs.pushUrl);
        intent.putExtras(bundle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        isBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
        AlogLogger.info(TAG, "startScreenRecordService bindService: " +  isBound);
        //建立一个时间，10秒内没有连接到服务，就提示投屏失败，停止服务
        mRecStarted = true;
        scheduleDisconnectCheck();
    }

    /**
     * Reuses the timer if one exists and replaces any pending check. The task runs once, 10 s
     * later: if recording started but CastPrefs.castState still reads "0", it posts 256 to stop
     * the cast. It then cancels itself and the timer, so the 1 s period never repeats and the next
     * call builds a new timer.
     */
    private void scheduleDisconnectCheck() {
        if(timer == null)
            timer = new Timer();
        if (timerTask != null) {
            timerTask.cancel();
        }

        timerTask = new TimerTask() {
            @Override
            public void run() {
                AlogLogger.info(TAG, "计时器run");
                if (mRecStarted && CastPrefs.castState == "0") {
                    Message msg = handler.obtainMessage();
                    msg.what = 256;
                    handler.sendMessage(msg);
                }
                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }
                // Destroy the timer
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            }
        };
        timer.schedule(timerTask, 10000, 1000);
    }

    /**
     * Stops the service first, then releases the binding only if this instance started recording
     * and holds one. Removing all handler messages discards pending 256, 262 and 263 results. The
     * static flags are reset, so the next CastingActivity starts again from capture consent.
     */
    private void stopCastService() {
        AlogLogger.info(TAG, "stopCastService() mRecStarted: " + mRecStarted);
        Intent intent = new Intent();
        intent.setClass(this, LiveCastService.class);
        stopService(intent);
        if(mRecStarted) {
            if (isBound) {
                unbindService(CastingActivity.this);
                isBound = false;
                AlogLogger.info(TAG, "stopCastService 解除绑定，" + " service: " + LiveCastService.isRunning() + " , mRecStarted: " + mRecStarted);
            }
            mRecStarted = false;
        }
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        mIsDisconnecting = false;
        disconnectCount = 0;
        mCaptureGranted = false;
        FloatWindowManager.getInstance().removeFloatWindow();
    }

    /**
     * Asks the system for screen-capture consent; the answer returns to onActivityResult under
     * REQUEST_MEDIA_PROJECTION.
     */
    private void restartScreenRecord(boolean withPermission) {
        AlogLogger.info(TAG, "restartScreenRecord(), 1111" + ", mRecStarted: " + mRecStarted + " , bind: " + isBound);
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //开启开关
        voiceSwitch.setChecked(CastPrefs.isAudioEnabled(getApplicationContext()));
        AlogLogger.info(TAG, "onResume , mRecStarted: " + mRecStarted + " , isBound: " + isBound);
        initStatusListener();
        FloatWindowManager.getInstance().hideFloatView();
        // Binds again when the service outlives an earlier CastingActivity, so screenRecordService
        // and the mute control work again.
        if (LiveCastService.isRunning()) { //只开启服务，没绑定服务
            Intent intent = new Intent(this, LiveCastService.class);
            isBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
            AlogLogger.info(TAG, "onResume 绑定服务");
        }
        //当前是否正在投屏
        if(CastPrefs.castState == "1")
            castingDeviceText.setText(getString(R.string.casting_device, ""));
    }

    @Override
    protected void onDestroy() {
        // Releases only this instance's binding; the started service keeps running unless
        // stopCastService ran.
        super.onDestroy();
        //解除绑定
        if (isBound) {
            unbindService(this);
            isBound = false;
            AlogLogger.info(TAG, "onDestroy 解除绑定，" + " service: " + LiveCastService.isRunning() + " , mRecStarted: " + mRecStarted);
        }
    }

    @Override
    public void onBackPressed() {
        // Sets result 11 and sends the float-window broadcast before the default back handling
        // closes the screen.
        sendFloatWindowBroadcast();
        super.onBackPressed();
    }

    private void sendFloatWindowBroadcast() {
        setResult(11);
        AlogLogger.info(TAG,"LiveCastService onGoBack, mRecStarted: " + mRecStarted + " , LiveCastService.getStarted(): " + LiveCastService.isRunning());

        // Delivered only inside this app through LocalBroadcastManager; a receiver must register
        // for this exact action string.
        Intent intent = new Intent("broad_cast_launch_live_cast_float_window");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Only logs the four known states; any other value is ignored.
     */
    public void onStatusChanged(String status) {
        if ("Record".compareTo(status) == 0) {
            AlogLogger.debug(TAG, "Record");
        } else if ("Connecting".compareTo(status) == 0) {
            AlogLogger.debug(TAG, "Connecting");
        } else if ("Stop".compareTo(status) == 0) {
            AlogLogger.debug(TAG, "Stop");
        } else if ("Stoping".compareTo(status) == 0) {
            AlogLogger.debug(TAG, "Stopping");
        }
    }

    public void onCameraPreviewFps(String fps) {
        if(debugEnabled) {
            AlogLogger.debug(TAG, "Camera Preview FPS: " + fps);
        }
    }

    /**
     * 获得broadcast传过来的信息
     */
    private void initStatusListener() {
        // Builds a new listener and handler on every onResume, replacing the ones held in the
        // fields.
        liveStatusHelper = new RecorderListener();
        statusListener = new ScreenRecordHandler(this);
        liveStatusHelper.setHandler(statusListener);
    }



    public void logMessage(String msg) {
        if(debugEnabled)
            AlogLogger.debug(TAG, msg);
    }

    //检查权限并启动
    private void checkPermissionsAndStart() {
        // On M and above, three steps run in order: capture consent, then RECORD_AUDIO and
        // INTERNET, then the disconnect-then-start unless recording has begun. Below M only
        // consent is requested here, and onActivityResult starts the disconnect itself.
        if (permissionChecker.getSdkVersion() >= Build.VERSION_CODES.M) {
            if(!mCaptureGranted) {
                restartScreenRecord(false);
            } else if(permissionChecker.hasMissingPermission(REQUIRED_PERMISSIONS)) {   //录音权限
                // Both dialog buttons request the same permissions under CHECK_MIC.
                new AmobaDialog().setMessage(getString(R.string.tip_mic_permisson))
                        .setPositiveButton(getString(R.string.confirm_ok), this::requestRecordPermissions) //请求打开麦克风权限
                        .setCancelListener(this::requestRecordPermissionsRetry).show(getSupportFragmentManager(), "recordPermission");
            } else {
                if(!mRecStarted) {
                    mIsDisconnecting = true;
                    disconnectCurrentLiveCast();
                }
            }
        } else {
            if(!mCaptureGranted) {
                restartScreenRecord(false);
            }
        }
    }

    private void requestRecordPermissions() {
        ActivityCompat.requestPermissions(CastingActivity.this, CastingActivity.REQUIRED_PERMISSIONS, CastingActivity.CHECK_MIC);
    }

    private void requestRecordPermissionsRetry() {
        ActivityCompat.requestPermissions(CastingActivity.this, CastingActivity.REQUIRED_PERMISSIONS, CastingActivity.CHECK_MIC);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast expects LiveCastService to return its LocalBinder; the service is kept in the
        // static field for the mute switch.
        screenRecordService = ((LiveCastService.LocalBinder)service).getService();
        AlogLogger.debug(TAG, "onServiceConnected screenRecordService==null:" + (screenRecordService==null));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Called by the system when the connection drops; after that, the voice switch no longer
        // forwards mute changes.
        screenRecordService = null;
        AlogLogger.debug(TAG, "onServiceDisconnected ");
    }

}
