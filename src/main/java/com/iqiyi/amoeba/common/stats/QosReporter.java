/*
 * Sends analytics pingbacks through one shared instance: app start and exit, page views and
 * clicks, player events, transfer QoS, and many single-purpose "wndebug" QoS metrics. init must
 * run first. It stores the context, builds the DeviceInfo2 that supplies platform code,
 * resolution, user id and device fields, sets up the HTTP cache and the pingback manager, and then
 * raises the initialized flag. Until that flag is up, the page, app start/exit, player-event,
 * transfer and device-info methods return without sending, while the wndebug helpers send without
 * checking it. Session id, s2–s4 and the activity start time live in PrefsHolder: postPlayerStart
 * and postItemClick write them, and the later show, click and timing pingbacks read them.
 */
package com.iqiyi.amoeba.common.stats;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.iqiyi.amoeba.common.StartupTimes;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.config.ConfigDownloader;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.ui.GuideType;
import com.iqiyi.amoeba.common.util.FileUtils3;
import org.velreren.video.crypto.HashUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.velreren.security.fingerprint.wrapper.FingerPrintDelegate;
import com.velreren.security.fingerprint.wrapper.FpConfigure;

import java.io.File;
import java.util.Map;
import java.util.Random;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.PingbackManager2;
import org.velreren.android.pingback.PingbackManagerBuilder;
import org.velreren.android.pingback.factory.PingbackFactory;
import org.velreren.context.QyContext;

public class QosReporter {
    private static final String TAG_POST = "AMB_PING_PostHandler";

    /**
     * Event kinds accepted by postEvent. Each value is routed to its own private builder, and
     * TRANSQOS goes to the public postTransQos.
     */
    public enum PingbackEvent {
        STARTPLAY,
        ENDPLAY,
        USERACTION,
        PLAYEVENT,
        TRANSQOS
    }

    /**
     * Lazily created singleton. It holds an application Context for the life of the process, which
     * is why the static-field lint warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static QosReporter instance = null;

    /**
     * Set by init and read by initHttpCache, initFingerPrint and postAppStart; null before init.
     */
    private Context context = null;

    /**
     * Device and app descriptor built in init. It stays null until then, so every method that
     * reads it either checks initialized or checks it for null.
     */
    DeviceInfo2 params = null;

    /**
     * Makes initFingerPrint run its setup at most once per process.
     */
    boolean fingerPrintInited = false;

    /**
     * Set only as the last step of init, so a failure anywhere earlier in init leaves every
     * guarded post method a silent no-op.
     */
    boolean initialized = false;

    /**
     * Creates the instance on first call and returns the same object afterwards. The null check
     * takes no lock.
     */
    public static QosReporter getInstance() {
        if (instance == null) {
            instance = new QosReporter();
        }
        return instance;
    }

    /**
     * Must be called once, before any guarded post method. The context is stored first because
     * QyContext, DeviceInfo2 and initHttpCache all need it, and the pingback manager is built from
     * the DeviceInfo2 created here.
     */
    public void init(Context context, int versionCode) {
        this.context = context;
        QyContext.setAppContext(this.context);
        params = new DeviceInfo2(context);
        // Runs before the pingback manager is built, so the network layer that pingbacks use
        // already has its cache directory and policies in place.
        initHttpCache();

        PrivacyApiConfig.init();
        String version = AppPreferences.getInstance().getFirstOpenVersion();
        AlogLogger.debug(TAG_POST, "init: firstOpenedVersion: " + version);
        // Installs first opened at an old enough version are marked as already licensed
        if (version != null && ConfigUtil.versionToCode(version) <= 4002170L) {
            // The version string is turned into a number by ConfigUtil.versionToCode, and the
            // comparison includes the threshold itself. When no first-open version is stored, the
            // block is skipped.
            AlogLogger.warn(TAG_POST, "init: hit version code: " + versionCode);
            try {
                // A failure while writing the flag is only printed, and init goes on to set up
                // pingbacks.
                SharedPreferences sp = context.getSharedPreferences("LICENSED_NAME", Context.MODE_PRIVATE);
                if (sp != null) {
                    sp.edit().putBoolean("HAVE_LICENSED", true).apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Uses the same business key that is passed to the builder below, so pingbacks with no key
        // of their own fall under this app's key.
        PingbackManager2.setDefaultBizKey("com.iqiyi.amoeba.common");
        // Set before the manager is built, so the value is already in place when init runs.
        org.velreren.android.pingback.config.IntervalConfig.setInitDelay(10000L);
        PingbackManagerBuilder builder = new PingbackManagerBuilder(
                context,
                "com.iqiyi.amoeba.common",
                params);
        // Logging follows the crash reporter's debug mode, and the library's own QoS and cloud
        // control are turned off before init.
        builder.setLogEnabled(com.qualafen.crashreporter.CrashReporter.isDebug())
                .setQosEnabled(false)
                .setCloudControlEnabled(false)
                .init();
        initialized = true;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Sets up device fingerprinting lazily, from postPlayerStart and postAppStart. It does nothing
     * before init and does nothing after its first run. The flag is set before configuration, so
     * if setup throws, later calls will not retry it.
     */
    void initFingerPrint() {
        if (!initialized) {
            return;
        }
        if (fingerPrintInited) {
            return;
        }
        fingerPrintInited = true;
        FpConfigure fpConfigure = new FpConfigure.Builder()
                .fpDeviceInfo(new com.velreren.security.fingerprint.adapter.DeviceInfoAdapter())
                .asyncPost(new com.velreren.security.fingerprint.adapter.AsyncPostAdapter())
                .fingerPrintSp(new com.velreren.security.fingerprint.adapter.SpAdapter())
                .fingerPrintLog(new com.velreren.security.fingerprint.adapter.DebugLogAdapter())
                .build();
        // The local name hides the static singleton field of this class. It refers to the
        // fingerprint delegate only.
        final FingerPrintDelegate instance = FingerPrintDelegate.getInstance();
        instance.setFpConfig(context, fpConfigure);
        com.velreren.security.fingerprint.outer.FpOuterUtils.fetchFingerPrint(context, null);
    }

    /**
     * Routes an event and its parameter map to the matching builder. The map parameter hides the
     * DeviceInfo2 field of the same name, which is why the private builders reach the field as
     * QosReporter.this.params. Does nothing before init.
     */
    public void postEvent(PingbackEvent event, Map<String, String> params) {
        if (!initialized) {
            return;
        }
        switch (event) {
            case STARTPLAY:
                postStartPlay(params);
                break;
            case ENDPLAY:
                postEndPlay(params);
                break;
            case USERACTION:
                postUserAction(params);
                break;
            case PLAYEVENT:
                postPlayEvent(params);
                break;
            case TRANSQOS:
                postTransQos(params);
                break;
            default:
                break;
        }
    }

    /**
     * Records a page view and starts a new page session. Fingerprint setup is attempted even when
     * the page names are empty, but the session is left untouched in that case.
     */
    public void postPlayerStart(String rpage, String rseat, String subRpage, String block) {
        if (!initialized) {
            return;
        }
        initFingerPrint();
        // When both rpage and subRpage are empty, the call sends nothing and changes no session
        // state.
        if (TextUtils.isEmpty(rpage) && TextUtils.isEmpty(subRpage)) {
            return;
        }
        // The new session id and start time are stored first, so this pingback and the later item,
        // click and timing pingbacks for the page all carry them.
        PrefsHolder.getInstance().refreshSessionId();

        PrefsHolder.getInstance().setActivityStart(System.currentTimeMillis());
        // s2–s4 are read before they are overwritten below, so each page pingback carries the
        // previous page's values. For example, after a call with rpage "A" and then one with "B",
        // the second pingback sends s2 = "A".
        PingbackFactory.createActPingbackWithParams("22", rpage, rseat, block, null)
                .addParam("ce", PrefsHolder.getInstance().getSessionId())
                .addParam("s2", PrefsHolder.getInstance().getS2())
                .addParam("s3", PrefsHolder.getInstance().getS3())
                .addParam("s4", PrefsHolder.getInstance().getS4())
                .addParam("hu", "")
                .addParam("sub_rpage", subRpage)
                .addParam("retry", params.getPlatformCode())
                .send();
        // Becomes the source page for the next postPlayerStart. postItemClick may replace s4
        // before then.
        PrefsHolder.getInstance().setS2(rpage);
        PrefsHolder.getInstance().setS3(rseat);
        PrefsHolder.getInstance().setS4(block);
        PrefsHolder.getInstance().setSubRpage(subRpage);

    }

    /**
     * Reports an item impression within the current page session, tagged with the session id set
     * by the last postPlayerStart. Session state is not changed.
     */
    public void postItemShow(String rpage, String subRpage, String rseat) {
        if (!initialized) {
            return;
        }
        PingbackFactory.createActPingbackWithParams("21", rpage, rseat, null, null)
                .addParam("ce", PrefsHolder.getInstance().getSessionId())
                .addParam("hu", "")
                .addParam("position", "")
                .addParam("sub_rpage", subRpage)
                .addParam("itemlist", "")
                .addParam("retry", params.getPlatformCode())
                .send();
    }

    /**
     * Reports how long the current page has been shown: the current time minus the start stored by
     * postPlayerStart.
     */
    public void postTimeQos(String rpage, String subRpage) {
        if (!initialized) {
            return;
        }
        long currentLong = System.currentTimeMillis();
        long start = PrefsHolder.getInstance().getActivityStart();
        // For example, a start of 1000 and a current time of 4500 give tm "3500". The difference
        // is sent in the same unit as System.currentTimeMillis.
        String tm = Long.toString(currentLong - start);
        PingbackFactory.createActPingbackWithParams("30", rpage, null, null, null)
                .addParam("ce", PrefsHolder.getInstance().getSessionId())
                .addParam("tm", tm)
                .addParam("sub_rpage", subRpage)
                .addParam("retry", params.getPlatformCode())
                .send();
    }

    /**
     * Reports a click on rseat within the current page session and then stores rseat as s4 for the
     * next page pingback. rseat must not be null: the equals check below would throw after the
     * pingback has already been sent.
     */
    public void postItemClick(String rpage, String subRpage, String block, String rseat) {
        if (!initialized) {
            return;
        }
        PingbackFactory.createActPingbackWithParams("20", rpage, block, rseat, null)
                .addParam("ce", PrefsHolder.getInstance().getSessionId())
                .addParam("position", "")
                .addParam("r", rseat)
                .addParam("hu", "")
                .addParam("sub_rpage", subRpage)
                .addParam("retry", params.getPlatformCode())
                .send();

        // These two tracking keys clear s4 instead of recording themselves, so the next page
        // pingback carries an empty s4.
        if (rseat.equals(TrackingKeys.xyzcysTy) || rseat.equals(TrackingKeys.xyzcysBty)) {
            PrefsHolder.getInstance().setS4("");
        } else {
            PrefsHolder.getInstance().setS4(rseat);
        }
    }

    /**
     * Reports startup time for the given start type and then sends the device-info pingback.
     * startType must not be null, because it is compared with equals.
     */
    public void postAppStart(String startType) {
        if (!initialized) {
            return;
        }
        if (params == null) {
            return;
        }
        initFingerPrint();
        long appstart = 0l;
        // codeOne measures from the process start time. Any other type measures from the time the
        // app last came to the foreground.
        if (startType.equals(TrackingKeys.codeOne)) {
            appstart = StartupTimes.appStartTime;
        } else {
            appstart = StartupTimes.foregroundTime;
        }
        AlogLogger.debug(TAG_POST, "start " + appstart);
        // For example, with appstart 2000 and now 2750, tm is "750".
        String tm = Long.toString(System.currentTimeMillis() - appstart);
        PingbackFactory.createStartupExit(null)
                .addParam("tm", tm)
                .addParam("re", params.getScreenResolution())
                .addParam("rid", params.getAndroidId())
                .addParam("sttype", startType)
                .addParam("retry", params.getPlatformCode())
                .addParam("appid", FileUtils3.getProcessName(context))
                .send();
        // Every successful start report is followed by one device-info post.
        postDeviceInfo();
    }

    /**
     * Reports an exit with the time since process start, for every exit type, along with the
     * screen resolution. Like postAppStart, it needs both init and a non-null params.
     */
    public void postAppExit(String exitType) {
        if (!initialized) {
            return;
        }
        if (params == null) {
            return;
        }
        String tm = Long.toString(System.currentTimeMillis() - StartupTimes.appStartTime);
        PingbackFactory.createStartupExitV2(null)
                .addParam("tm", tm)
                .addParam("re", params.getScreenResolution())
                .addParam("exittp", exitType)
                .addParam("retry", params.getPlatformCode())
                .send();
    }

    /**
     * Reports one file transfer from a map of string values. Keys missing from the map are passed
     * on as null values.
     */
    public void postTransQos(Map<String, String> params) {
        if (!initialized) {
            return;
        }
        // Unlike the other pingbacks, retry here carries the map's result_reason rather than the
        // platform code.
        PingbackFactory.createQosPingback("trans_qos", null, 1000L)
                .addParam("wifi_fb", params.get("wifi_fb"))
                .addParam("tx_type", params.get("tx_type"))
                .addParam("is_web", params.get("is_web"))
                .addParam("result", params.get("result"))
                .addParam("retry", params.get("result_reason"))
                .addParam("nw_type", params.get("nw_type"))
                .addParam("files_num", params.get("files_num"))
                .addParam("total_size", params.get("total_size"))
                .addParam("tx_list_id", params.get("tx_list_id"))
                .addParam("tx_et", params.get("tx_et"))
                .addParam("tx_con_et", params.get("tx_con_et"))
                .addParam("bt_et", params.get("bt_et"))
                .addParam("is_tx", params.get("is_tx")).send();
    }

    /**
     * Sends a score with p_key1 "active" when guideType is MENU and "passive" for any other type,
     * including null.
     */
    public void postWindowScore(float score, GuideType guideType) {
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "score")
                .addParam("p_key1", guideType == GuideType.MENU ? "active" : "passive")
                .addParam("p_measure1", String.valueOf(score))
                .send();
    }

    /**
     * Sends a default-player count of 1 tagged with the current player.
     */
    public void postSetDefaultPlayer(String currentPlayer) {
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "set_default_player")
                .addParam("p_key1", currentPlayer)
                .addParam("p_measure1", "1")
                .send();
    }

    /**
     * Logs and reports the error code of a lazily loaded config module.
     * ConfigDownloader.getErrorCode is called once for the log and once for the pingback.
     */
    public void postLazyLoadQos(String moduleType, ConfigDownloader.ConfigDownloadResult result) {
        AlogLogger.debug(TAG_POST, "postLazyLoadQos: moduleType: " + moduleType + ", errorCode: " + ConfigDownloader.getErrorCode(result));
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "lazy_load_qos")
                .addParam("p_key1", moduleType)
                .addParam("p_key2", ConfigDownloader.getErrorCode(result))
                .addParam("p_measure1", "1")
                .send();
    }

    /**
     * Counts one font event for a video id.
     */
    public void postFontQos(String videoId) {
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "font_qos")
                .addParam("p_key1", videoId)
                .addParam("p_measure1", "1")
                .send();
    }

    /**
     * An open-file result is sent as a play_qos pingback whose p_key2 is fixed to "open_file".
     */
    public void postOpenFileQos(String result, String pkey3, String pmeasure2) {
        postPlayerSuccessQos(result, "open_file", pkey3, pmeasure2);
    }

    /**
     * Sends a play_qos pingback. The pkey3 argument is sent as p_measure1, not p_key3.
     */
    public void postPlayerSuccessQos(String result, String pkey2, String pkey3, String pmeasure2) {
        AlogLogger.debug(TAG_POST, "postPlayerSuccessQos: pkey1: " + result + ", pkey2: " + pkey2
                + ", pmeasure1: " + pkey3 + ", pmeasure2: " + pmeasure2);
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "play_qos")
                .addParam("p_key1", result)
                .addParam("p_key2", pkey2)
                .addParam("p_measure1", pkey3)
                .addParam("p_measure2", pmeasure2)
                .send();
    }

    /**
     * Sends all five values as given, with no guard on init.
     */
    public void postKakuStop(String pkey1, String pkey2, String pkey3, String pmeasure1, String pmeasure2) {
        AlogLogger.debug(TAG_POST, "postPlayerSuccessQos: pkey1: " + pkey1 + ", pkey2: " + pkey2 + ", pkey3: " + pkey3
                + ", pmeasure1: " + pmeasure1 + ", pmeasure2: " + pmeasure2);
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "kaku_stop")
                .addParam("p_key1", pkey1)
                .addParam("p_key2", pkey2)
                .addParam("p_key3", pkey3)
                .addParam("p_measure1", pmeasure1)
                .addParam("p_measure2", pmeasure2)
                .send();
    }

    /**
     * Reports a hardware playback key and its measure.
     */
    public void postPlayHwQos(String pkey1, String pmeasure1) {
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "play_hw_qos")
                .addParam("p_key1", pkey1)
                .addParam("p_measure1", pmeasure1)
                .send();
    }

    /**
     * Start-of-play pingback (type "1"). Values come from the caller's map, the fields the app
     * does not fill are sent empty, and retry takes the platform code from the DeviceInfo2 field.
     * vre is built by plain string concatenation, so width 1920 and height 1080 give "1920*1080",
     * and missing keys give "null*null".
     */
    private void postStartPlay(Map<String, String> params) {
        if (!initialized) {
            return;
        }
        PingbackFactory.createPlayerPingback("1", null)
                .addParam("c1", "")
                .addParam("ve", params.get("ve"))
                .addParam("ht", "")
                .addParam("hu", "")
                .addParam("isdm", "")
                .addParam("duby", "")
                .addParam("ra", "")
                .addParam("clt", "")
                .addParam("s2", params.get("s2"))
                .addParam("s3", params.get("s3"))
                .addParam("s4", params.get("s4"))
                .addParam("ps2", params.get("ps2"))
                .addParam("ps3", params.get("ps3"))
                .addParam("ps4", params.get("ps4"))
                .addParam("stype", "")
                .addParam("pt", params.get("pt"))
                .addParam("r", params.get("r"))
                .addParam("vre", params.get("vre_w") + "*" + params.get("vre_h"))
                .addParam("duration", params.get("duration"))
                .addParam("filefmt", params.get("filefmt"))
                .addParam("filesize", params.get("filesize"))
                .addParam("ctp", params.get("ctp"))
                .addParam("pumav", params.get("pumav"))
                .addParam("retry", QosReporter.this.params.getPlatformCode())
                .send();
    }

    /**
     * End-of-play pingback (type "13"). It carries the same field set as start-of-play, plus endtp
     * and tm from the map.
     */
    private void postEndPlay(Map<String, String> params) {
        if (!initialized) {
            return;
        }
        PingbackFactory.createPlayerPingback("13", null)
                .addParam("c1", "")
                .addParam("ve", params.get("ve"))
                .addParam("ht", "")
                .addParam("hu", "")
                .addParam("isdm", "")
                .addParam("duby", "")
                .addParam("ra", "")
                .addParam("clt", "")
                .addParam("s2", params.get("s2"))
                .addParam("s3", params.get("s3"))
                .addParam("s4", params.get("s4"))
                .addParam("ps2", params.get("ps2"))
                .addParam("ps3", params.get("ps3"))
                .addParam("ps4", params.get("ps4"))
                .addParam("stype", "")
                .addParam("pt", params.get("pt"))
                .addParam("r", params.get("r"))
                .addParam("vre", params.get("vre_w") + "*" + params.get("vre_h"))
                .addParam("duration", params.get("duration"))
                .addParam("filefmt", params.get("filefmt"))
                .addParam("filesize", params.get("filesize"))
                .addParam("ctp", params.get("ctp"))
                .addParam("endtp", params.get("endtp"))
                .addParam("tm", params.get("tm"))
                .addParam("pumav", params.get("pumav"))
                .addParam("retry", QosReporter.this.params.getPlatformCode())
                .send();
    }

    /**
     * User-action pingback (type "5"). It carries the shared field set plus drgfr, drgto and a
     * from the map.
     */
    private void postUserAction(Map<String, String> params) {
        if (!initialized) {
            return;
        }
        PingbackFactory.createPlayerPingback("5", null)
                .addParam("c1", "")
                .addParam("ve", params.get("ve"))
                .addParam("ht", "")
                .addParam("hu", "")
                .addParam("isdm", "")
                .addParam("duby", "")
                .addParam("ra", "")
                .addParam("clt", "")
                .addParam("s2", params.get("s2"))
                .addParam("s3", params.get("s3"))
                .addParam("s4", params.get("s4"))
                .addParam("ps2", params.get("ps2"))
                .addParam("ps3", params.get("ps3"))
                .addParam("ps4", params.get("ps4"))
                .addParam("stype", "")
                .addParam("pt", params.get("pt"))
                .addParam("r", params.get("r"))
                .addParam("vre", params.get("vre_w") + "*" + params.get("vre_h"))
                .addParam("duration", params.get("duration"))
                .addParam("filefmt", params.get("filefmt"))
                .addParam("filesize", params.get("filesize"))
                .addParam("ctp", params.get("ctp"))
                .addParam("drgfr", params.get("drgfr"))
                .addParam("drgto", params.get("drgto"))
                .addParam("a", params.get("a"))
                .addParam("pumav", params.get("pumav"))
                .addParam("retry", QosReporter.this.params.getPlatformCode())
                .send();
    }

    /**
     * In-play event pingback (type "12"). It carries the shared field set plus fa from the map.
     */
    private void postPlayEvent(Map<String, String> params) {
        if (!initialized) {
            return;
        }
        PingbackFactory.createPlayerPingback("12", null)
                .addParam("c1", "")
                .addParam("ve", params.get("ve"))
                .addParam("ht", "")
                .addParam("hu", "")
                .addParam("isdm", "")
                .addParam("duby", "")
                .addParam("ra", "")
                .addParam("clt", "")
                .addParam("s2", params.get("s2"))
                .addParam("s3", params.get("s3"))
                .addParam("s4", params.get("s4"))
                .addParam("ps2", params.get("ps2"))
                .addParam("ps3", params.get("ps3"))
                .addParam("ps4", params.get("ps4"))
                .addParam("stype", "")
                .addParam("pt", params.get("pt"))
                .addParam("r", params.get("r"))
                .addParam("vre", params.get("vre_w") + "*" + params.get("vre_h"))
                .addParam("duration", params.get("duration"))
                .addParam("filefmt", params.get("filefmt"))
                .addParam("filesize", params.get("filesize"))
                .addParam("ctp", params.get("ctp"))
                .addParam("fa", params.get("fa"))
                .addParam("pumav", params.get("pumav"))
                .addParam("retry", QosReporter.this.params.getPlatformCode())
                .send();
    }

    /**
     * Posts device details with POST instead of going through PingbackFactory. Its fields come
     * from the DeviceInfo2 built in init, plus the build brand.
     */
    public void postDeviceInfo() {
        if (!initialized) {
            return;
        }

        // Sent to the QoS endpoint (the setting "wlanplay.qos.url" names another one) with constant t,
        // pf, p and p1 values. u and qyid both carry the user id, and net carries the app version.
        Pingback.obtain()
                .setUrl(System.getProperty("wlanplay.qos.url", "http://pingback.example/qos"))
                .addParam("t", "50318_1")
                .addParam("pf", "2")
                .addParam("p", "22")
                .addParam("p1", "113")
                .addParam("os", params.getOsVersion())
                .addParam("u", params.getUserId())
                .addParam("mkey", params.getPlatformId())
                .addParam("v", params.getAppVersion())
                .addParam("brand", Build.BRAND)
                .addParam("ua", params.getDeviceModel())
                .addParam("net", params.getAppVersion())
                .addParam("pchv", "")
                .addParam("qyid", params.getUserId())
                .setPostMethod()
                .send();
    }

    private void initHttpCache() {
        // Threads and retries scale with the core count. For example, 4 cores give 4 threads with
        // a 32 s connect timeout, and 4 retries with a delay of 16.
        int cpuCores = Runtime.getRuntime().availableProcessors();
        // The cache directory, debug flag, thread pool and retry policy are all derived from the
        // context and the core count before the manager is initialised.
        org.velreren.network.HttpManager.Builder builder = new org.velreren.network.HttpManager.Builder();
        // The cache directory is created under external storage or internal storage, whichever
        // FileUtils3 resolves. The OkHttp stack is the builder's default.
        builder.setCacheDir(new File(FileUtils3.getExternalOrInternalDir(context, "http_cache")))
                .setDebug(com.qualafen.crashreporter.CrashReporter.isDebug())
                .setThreadPool(cpuCores, 8 * cpuCores)
                .setRetryPolicy(cpuCores, 4 * cpuCores);
        // Configures the shared HTTP manager, which later network calls use.
        org.velreren.network.HttpManager.getInstance().init(context, builder);
    }

    /**
     * Returns an empty string before init, and the DeviceInfo2 user id after it.
     */
    public String getUserId() {
        return params != null ? params.getUserId() : "";
    }

    /**
     * Static, so it can be called without the singleton. p_measure1 and p_measure2 are always
     * opposites: start true gives "0" and "1", start false gives "1" and "0".
     */
    public static void postCastQos(String p_key1, boolean start) {
        AlogLogger.debug(TAG_POST, "postCastQos: videoType: " + p_key1 + ", phase: " + (start ? "failed" : "start"));
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "cast_qos")
                .addParam("p_key1", p_key1)
                .addParam("p_key2", "0")
                .addParam("p_measure1", !start ? "1" : "0")
                .addParam("p_measure2", start ? "1" : "0")
                .send();
    }

    /**
     * Reports a promotion start, sending isFirstWeek as "1" or "0".
     */
    public void postPromotionStart(String from, String promotionKey, boolean isFirstWeek) {
        AlogLogger.debug(TAG_POST, "postPromotionStart: from: " + from + ", promotionKey: " + promotionKey + " coldStart" + isFirstWeek);
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "cam_prmt_start")
                .addParam("p_key1", from)
                .addParam("p_key2", promotionKey)
                .addParam("p_measure1", isFirstWeek ? "1" : "0")
                .send();
    }

    /**
     * Reports a promotion transfer with a random salt and a hash over the salt and all the fields,
     * so the receiver can recompute the hash from the sent values.
     */
    public void postPromotionTransfer(String from, String sendUser, String receiveUser, String sendNum, String receiveNum) {
        Random rn = new Random();
        // The salt is in the range 0 to 99999. Multiplied by 2020 it reaches at most 201997980,
        // which stays within int range.
        int randomNum = rn.nextInt(100000);
        // The product is computed as an int and then joined as text. For example, salt 5 with
        // sendNum "3" and receiveNum "4" starts the input with "10100", then "3", "4", from,
        // sendUser and receiveUser.
        String hash_end = HashUtils.hash(2020 * randomNum + sendNum + receiveNum + from + sendUser + receiveUser);
        AlogLogger.debug(TAG_POST, "postPromotionTransfer: sendUser: " + sendUser + ", receiveU: " + receiveUser + " sendReceiveNum:" + sendNum + "," + receiveNum);
        // p_measure1 repeats the salt and the counts, such as "5_3_4", to go with the hash.
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "cam_prmt_trans")
                .addParam("p_key1", from)
                .addParam("p_key2", sendUser)
                .addParam("p_key3", receiveUser)
                .addParam("p_measure1", randomNum + "_" + sendNum + "_" + receiveNum)
                .addParam("p_measure2", hash_end)
                .send();
    }

    /**
     * Reports a card exchange with a hash over the points, card type and user fields.
     */
    public void postPromotionExchange(String userUKey, String userEmail, int currentCardType, int promotionPoint) {
        AlogLogger.debug(TAG_POST, "postPromotionExchange: userUKey: " + userUKey + ", userEmail: " + userEmail + ", cardType:" + currentCardType);
        String cardType = "";
        // Card type 0 means "month", and every other value, negatives included, means "season".
        if (currentCardType == 0) {
            cardType = "month";
        } else {
            cardType = "season";
        }
        // 2020 * promotionPoint is an int product. Points above 1063110 wrap around before being
        // joined to the strings, and the same wrapped value must be used when checking the hash.
        String hash_end = HashUtils.hash(2020 * promotionPoint + cardType + userUKey + userEmail);
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "cam_prmt_ex")
                .addParam("p_key1", userUKey)
                .addParam("p_key2", userEmail)
                .addParam("p_key3", cardType)
                .addParam("p_measure1", String.valueOf(promotionPoint))
                .addParam("p_measure2", hash_end)
                .send();
    }

    /**
     * Reports one card with its directory index, whether it is bound (sent as "true" or "false")
     * and its video count.
     */
    public void postCardInfo(String index, boolean isBound, int videoNum) {
        AlogLogger.verbose("AMB_PING_PostHandler", "postCardInfo: directory: " + index + ", mapped: " + isBound + ", videoCount:" + videoNum);
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "card_info")
                .addParam("p_key1", index)
                .addParam("p_key2", String.valueOf(isBound))
                .addParam("p_measure1", String.valueOf(videoNum))
                .send();
    }

    /**
     * Reports the card count together with a bucket of tens, rounded up.
     */
    public void postCardStat(int cardNum) {
        AlogLogger.verbose("AMB_PING_PostHandler", "postCardStat: cardCount: " + cardNum);
        // For example, 23 cards give 2.3, rounded up to 3. Exactly 10 gives 1, and 0 gives 0.
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "card_stat")
                .addParam("p_key1", String.valueOf((int) Math.ceil(cardNum / 10.0F)))
                .addParam("p_measure1", String.valueOf(cardNum))
                .send();
    }

    /**
     * Reads the default display of the given context and reports its pixel size, density and width
     * in dp.
     */
    public void postScreenInfo(Context context) {
        //DisplayMetrics 对象
        DisplayMetrics dm = new DisplayMetrics();
        //取得窗口属性
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Fills dm with the current display metrics. This needs a context that can supply the
        // window service.
        windowManager.getDefaultDisplay().getMetrics(dm);
        //窗口的宽度
        int screenWidth = dm.widthPixels;
        //窗口高度
        int screenHeight = dm.heightPixels;
        //屏幕密度
        int density = dm.densityDpi;
        //屏幕dp宽度
        float dpw = (screenWidth / dm.density);

        // For example, 1080 pixels at density 3.0 give dpw 360.0, which is sent truncated to
        // "360".
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "screen_info")
                .addParam("p_key1", screenWidth + "x" + screenHeight)
                .addParam("p_key2", Integer.toString(density))
                .addParam("p_key3", Integer.toString((int) dpw))
                .send();
    }

    /**
     * Counts one scan result, with p_measure1 always "1" and the caller's extra measure in
     * p_measure2.
     */
    public void postScanStat(String p_key1, String p_key2, String p_key3, String p_measure2) {
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "scan_stat")
                .addParam("p_key1", p_key1)
                .addParam("p_key2", p_key2)
                .addParam("p_key3", p_key3)
                .addParam("p_measure1", "1")
                .addParam("p_measure2", p_measure2)
                .send();
    }

    /**
     * Counts a transfer with a host that is not sniffed. Uploads are sent as "0" and downloads as
     * "1".
     */
    public void postNonSniffUpDown(String host, boolean isUpload, String extra) {
        AlogLogger.verbose("AMB_PING_PostHandler", "postNonSniffUpDown: domain: " + host + ", isUpload: " + isUpload + ", fileExt:" + extra);
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "nonsniff_updown")
                .addParam("p_key1", host)
                .addParam("p_key2", isUpload ? "0" : "1")
                .addParam("p_key3", extra)
                .addParam("p_measure1", "1")
                .send();
    }

    /**
     * Static. Sends only the host part of the URI, the size range as text, and the caller's state.
     */
    public static void postDownloadQos(String uri, int fileSizeRange, String p_key3, String p_measure2) {
        String domain = StringUtil.getHost(uri);
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "dld_down_qos")
                .addParam("p_key1", domain)
                .addParam("p_key2", "" + fileSizeRange)
                .addParam("p_key3", p_key3)
                .addParam("p_measure1", "1")
                .addParam("p_measure2", p_measure2)
                .send();
        // Logged after sending, so the log line shows the domain that was actually sent.
        AlogLogger.debug(TAG_POST, "postDownloadQos: domain: " + domain + ", sizeRank: " + fileSizeRange + ", state: " + p_key3);
    }

    /**
     * Splits the URL into scheme and host, so only those parts and the success flag are reported.
     */
    public static void postPageQos(String url, String isSuccess) {
        String protocol = StringUtil.getScheme(url);
        String domain = StringUtil.getHost(url);
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "dld_page_qos")
                .addParam("p_key1", protocol)
                .addParam("p_key2", domain)
                .addParam("p_key3", isSuccess)
                .addParam("p_measure1", "1")
                .send();
        AlogLogger.debug(TAG_POST, "postPageQos: protocol: " + protocol + ", domain: " + domain + ", phase: " + isSuccess);
    }

    /**
     * Reports only the host of a saved website URL.
     */
    public void postCollectionWebsite(String url) {
        String domain = StringUtil.getHost(url);
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "collection_website")
                .addParam("p_key1", domain)
                .addParam("p_measure1", "1")
                .send();
    }

    /**
     * The livecast reports all share p_type "livecast" and are told apart by p_key1. Here p_key1
     * is "login", with the error code in p_key2 and the success flag in p_measure1.
     */
    public void postLivecastLogin(String isSuccess, String errorCode) {
        AlogLogger.debug(TAG_POST, "postLivecastLoginQos: p_measure1: " + isSuccess + ", p_key2: " + errorCode);
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "livecast")
                .addParam("p_key1", "login")
                .addParam("p_key2", errorCode)
                .addParam("p_measure1", isSuccess)
                .send();
    }

    /**
     * Address query result, with p_key1 "auth_query" and the extra info in p_key3.
     */
    public void postLivecastGetAddress(String isSuccess, String info, String errorCode) {
        AlogLogger.debug(TAG_POST, "postLivecastGetAddressQos: p_measure1: " + isSuccess + ", p_key2: " + errorCode + " , p_key3: " + info);
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "livecast")
                .addParam("p_key1", "auth_query")
                .addParam("p_key2", errorCode)
                .addParam("p_key3", info)
                .addParam("p_measure1", isSuccess)
                .send();
    }

    /**
     * Publish disconnect result, with p_key1 "publish_disconnect" and the same field layout as the
     * address query.
     */
    public void postLivecastDisconnect(String isSuccess, String info, String errorCode) {
        AlogLogger.debug(TAG_POST, "postLivecastDisconnectQos: p_measure1: " + isSuccess + ", p_key2: " + errorCode + " , p_key3: " + info);
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "livecast")
                .addParam("p_key1", "publish_disconnect")
                .addParam("p_key2", errorCode)
                .addParam("p_key3", info)
                .addParam("p_measure1", isSuccess)
                .send();
    }

    /**
     * Publish result, with p_key1 "rtc_publish". Unlike the other livecast reports, info goes to
     * p_key2, result to p_key3 and the error code to p_measure2.
     */
    public void postLivecastPublish(String isSuccess, String result, String errorCode, String info) {
        AlogLogger.debug(TAG_POST, "postLivecastPublishQos: p_measure1: " + isSuccess + " , p_measure2: " + errorCode + ", p_key2: " + info + " , p_key3: " + result);
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "livecast")
                .addParam("p_key1", "rtc_publish")
                .addParam("p_key2", info)
                .addParam("p_key3", result)
                .addParam("p_measure1", isSuccess)
                .addParam("p_measure2", errorCode)
                .send();
    }

    /**
     * Counts one share action together with the full URL, not just its host.
     */
    public void postOnlinePlayShare(String action, String url) {
        AlogLogger.debug(TAG_POST, "postOnlinePlayShare: action: " + action + " , url: " + url);
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "online_play_share")
                .addParam("p_key1", action)
                .addParam("p_key2", url)
                .addParam("p_measure1", "1")
                .send();
    }

    /**
     * Counts one site import or export action.
     */
    public void postSiteImportExport(String action) {
        AlogLogger.debug(TAG_POST, "postSiteImportExport: action: " + action);
        PingbackFactory.createQosPingback("wndebug", null, 1000L)
                .addParam("p_type", "online_site_import_export")
                .addParam("p_key1", action)
                .addParam("p_measure1", "1")
                .send();
    }

}
