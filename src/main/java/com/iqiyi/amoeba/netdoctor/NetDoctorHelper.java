/*
 * Runs a native network-diagnostics connector and uploads its result. Before detection, the native
 * libraries are checked and loaded and the connector is configured with device identifiers. init
 * must run before startDetect or stopDetectAsync, because it creates the connector both of them
 * use. Progress from the connector goes through onProgressChanged to the DetectCallback.
 * onFinished starts a background thread that posts the result to two HTTP endpoints in parallel,
 * with two threads sharing one PostReturnValue, joins them, and reports success if either post
 * succeeded.
 */
package com.iqiyi.amoeba.netdoctor;

import android.content.Context;
import android.os.Build;

import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.DeviceInfo2;
import com.netdoc.NetDocConnector;
import com.netdoc.NetDocDetectListener;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * As a NetDocDetectListener, this object registers itself on its own connector in startDetect, so
 * the connector's progress and finish callbacks arrive here.
 */
public class NetDoctorHelper extends NetDocDetectListener {
    private static final String TAG = "AMB_NETDOC_NetDoctorHelper";

    /**
     * Stays null until init reaches the point of constructing it; if loading the native libraries
     * fails, init returns false before assigning it.
     */
    NetDocConnector connector;
    private DetectCallback callback;
    /**
     * Starts empty and is set by init to the URL-encoded phone. It stays empty for a null phone or
     * a failed encoding, and is then sent as-is in both uploads.
     */
    private String encodedPhone = "";
    Context context;
    DeviceInfo2 deviceInfo;

    /**
     * 判断是否准备好网络体检所需的lib
     */
    public static boolean checkLibsReady() {
        // When the signature check is false, the libraries are treated as bundled with the app, so
        // no lib files are checked.
        if (!ConfigUtil.isAppSignatureValid()) {
            AlogLogger.debug(TAG, "checkNetDoctorLibs: no need to do lazy load");
            return true;
        }
        AlogLogger.debug(TAG, "checkNetDoctorLibs: check lazy load lib files");
        // Each of the five names must resolve to a non-empty path. The first one that does not
        // ends the check with false.
        for (String libName : new String[] { "libgnustl_shared", "libc++_shared", "libmctocurl", "libqtpclient", "libnetdoctor_safeshield" }) {
            String libPath = ConfigUtil.findLatestLibFile(libName);
            if (null == libPath || libPath.isEmpty()) {
                AlogLogger.error(TAG, "checkNetDoctorLibs: some lib file not found: libName: " + libName);
                return false;
            }
            // Only the safeshield library gets a version check: the version parsed from its path
            // is compared by ConfigUtil.compareVersions, and a negative result fails the whole
            // check.
            if (libName.equals("libnetdoctor_safeshield")) {
                String libVersion = ConfigUtil.parseLibVersion(libPath);
                if (ConfigUtil.compareVersions(libVersion, "") < 0) {
                    AlogLogger.error(TAG, "checkNetDoctorLibs: version not match: SUPPORTED_LOWEST_VERSION: , lib version: " + libVersion);
                    return false;
                }

            }
        }
        return true;
    }

    /**
     * onDetectResult is called on the background thread started in onFinished, not on the UI
     * thread, so implementers must switch threads before touching views.
     */
    public interface DetectCallback {
        void onProgress(float progress);

        void onDetectResult(boolean success, String resultJson);
    }

    /**
     * The DeviceInfo2 built here supplies the client and device ids used in init and in both
     * uploads.
     */
    public NetDoctorHelper(Context context, DetectCallback callback) {
        this.context = context;
        this.deviceInfo = new DeviceInfo2(context);
        this.callback = callback;
    }

    public boolean init(String phone) {
        // 初始化Connector
        AlogLogger.info(TAG, "init: ");
        // These two branches follow the same signature test as checkLibsReady, so calling
        // checkLibsReady first tells whether the load below can find its files.
        if (!ConfigUtil.isAppSignatureValid()) {
            // 没有延迟加载c++库，可以直接new就OK了
            AlogLogger.debug(TAG, "init: load internal net doctor lib");
            connector = new NetDocConnector();
        } else {
            AlogLogger.debug(TAG, "init: load remote net doctor lib");
            // 已经在延迟加载c++库，需要先加载库
            try {
                // The shared runtime is loaded before the safeshield library. If a file is
                // missing, findLatestLibFile yields null and System.load throws, which the catch
                // turns into a false return.
                System.load(ConfigUtil.findLatestLibFile("libgnustl_shared"));
                System.load(ConfigUtil.findLatestLibFile("libnetdoctor_safeshield"));
                AlogLogger.info(TAG, "init: load net doctor lib success");
            } catch (Exception e) {
                e.printStackTrace();
                AlogLogger.error(TAG, "init: failed" + e.getMessage());
                return false;
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                AlogLogger.error(TAG, "init: failed" + e.getMessage());
                return false;
            }
            // The connector is built from the same safeshield path that was just loaded, and the
            // qtpclient path is handed to it as option 9.
            connector = new NetDocConnector(ConfigUtil.findLatestLibFile("libnetdoctor_safeshield"));
            connector.setNetDoctor(9, ConfigUtil.findLatestLibFile("libqtpclient"));
        }

        // A null phone leaves encodedPhone empty.
        if (null != phone) {
            try {
                this.encodedPhone = URLEncoder.encode(phone, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // 设置QYID
        connector.setNetDoctor(0, deviceInfo.getClientId());
        // 设置设备id
        connector.setNetDoctor(1, deviceInfo.getDeviceId());
        // 设置手机号
        connector.setNetDoctor(2, "");
        // 设置平台id
        connector.setNetDoctor(3, 4);
        // 设置包版本
        connector.setNetDoctor(6, "4.2.216");
        // 设置机器型号
        connector.setNetDoctor(8, android.os.Build.MODEL);
        connector.setNetDoctor(12, 1);

        // The connector stays assigned even when initNetDoctor fails; only the boolean reports the
        // failure.
        boolean ok = connector.initNetDoctor(context);
        if (!ok) AlogLogger.error(TAG, "init failed");
        return ok;
    }

    public boolean startDetect() {
        AlogLogger.info(TAG, "startDetect: ");
        // The listener is registered immediately before starting, so progress and finish callbacks
        // from this run reach this object.
        connector.setNetDoctorDetectListener(this);
        boolean ok = connector.startNetDoctorDetect();
        if (!ok) AlogLogger.error(TAG, "startDetect falied");
        return ok;
    }

    public void stopDetectAsync() {
        // Stopping runs on a new thread so the caller is not blocked by the native stop and uninit
        // calls, which run in that order.
        new Thread(() -> stopDetect()).start();
    }

    private void stopDetect() {
        AlogLogger.info(TAG, "stopDetect: stopNetDoctorDetect");
        connector.stopNetDoctorDetect();
        AlogLogger.info(TAG, "stopDetect: uninitNetDoctor");
        connector.uninitNetDoctor();
    }

    @Override
    protected void onProgressChanged(float progress) {
        this.callback.onProgress(progress);
    }

    @Override
    protected void onFinished(String result) {
        AlogLogger.debug(TAG, "onFinished, result is " + result);
        // A fresh result holder is created for each finished detection, so the flags of one run
        // never mix with another's.
        PostReturnValue retTable = new PostReturnValue();
        // 在后台线程中post结果
        new Thread(() -> postAndReport(retTable, result)).start();
    }

    /**
     * Each post thread writes only its own flag. Thread.join gives a happens-before edge, so the
     * flags read after both joins reflect the writes.
     */
    private void postAndReport(PostReturnValue retTable, String result) {
        AlogLogger.debug(TAG, "onFinished: starting post threads");
        Thread postToNdThread = new Thread(() -> runNdPostTask(retTable, result));
        postToNdThread.start();

        Thread postToMirrorThread = new Thread(() -> runMirrorPostTask(retTable, result));
        postToMirrorThread.start();

        try {
            // 等两个线程结果出来
            AlogLogger.debug(TAG, "onFinished: waiting for post threads to finish");
            postToNdThread.join();
            postToMirrorThread.join();

            // 都失败了才可以算真正的失败，只要有一个成功就当作成功
            if (!retTable.postToNdSucceeded && !retTable.postToMirrorSucceeded) {
                // 两个都失败，是真正的失败，上报失败
                AlogLogger.info(TAG, "onFinished: post failed: " + retTable);
                // This branch is reached only when both uploads failed. One success from either
                // endpoint leads to the true branch instead.
                callback.onDetectResult(false, result);
            } else {
                // 只要有一个成功了就可以报给前端检测成功，只不过这里会记个日志
                AlogLogger.info(TAG, "onFinished: post success");
                callback.onDetectResult(true, result);
            }

        } catch (InterruptedException e) {
            AlogLogger.info(TAG, "onFinished: interrupted: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void runNdPostTask(PostReturnValue retTable, String result) {
        // Stores the outcome into the flag read by postAndReport after the join.
        retTable.postToNdSucceeded = postToNd(result);
    }

    private void runMirrorPostTask(PostReturnValue retTable, String result) {
        retTable.postToMirrorSucceeded = postToMirror(result);
    }

    private boolean postToNd(String result) {
        // The base URL can be overridden by the netdoctor.nd.url system property. The query
        // becomes qyid=clientId&ver=libVersion&plat=4&phone=encodedPhone, with ver left empty when
        // getLibVersion returns null; the client id is appended without encoding.
        StringBuffer url = new StringBuffer(System.getProperty("netdoctor.nd.url", "https://ndct-data.video.example/nd/dt")).append("?qyid=" + deviceInfo.getClientId());
        // 把版本号加上
        String libVersion = connector.getLibVersion();
        url.append("&ver=" + (null == libVersion ? "" : libVersion)).append("&plat=4").append("&phone=" + this.encodedPhone);
        // A new client with 3-second connect and read timeouts is built for each post.
        OkHttpClient okhttpClient = new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).readTimeout(3L, TimeUnit.SECONDS).build();
        // The raw result string is sent unchanged as the JSON body.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), result);
        Request request = new Request.Builder().url(url.toString()).post(requestBody).build();
        Response response = null;

        boolean succ = false;

        try {
            AlogLogger.debug(TAG, "postToNd: started");
            response = okhttpClient.newCall(request).execute();
            // This counts as success only when code() is 200 and the NDSDK value is "detected". Any
            // other reply, or an IOException, gives false.
            if (response != null && response.headers() != null && response.code() == 200 && response.headers().get("NDSDK") != null && response.headers().get("NDSDK").equals("detected")) {
                succ = true;
            } else {
                AlogLogger.error(TAG, "postToNd: failed, response: " + response);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the response in finally frees its connection whether or not the reply
            // counted as success.
            if (response != null) response.close();
        }

        AlogLogger.debug(TAG, "postToNd: finished with " + succ);
        return succ;
    }

    private boolean postToMirror(String result) {
        boolean succ = false;
        try {
            AlogLogger.debug(TAG, "postToMirror: started");
            // The base URL can be overridden by the netdoctor.mirror.url system property.
            StringBuffer url = new StringBuffer(System.getProperty("netdoctor.mirror.url", "https://msg.example/qos"));
            JSONObject json = new JSONObject();
            json.put("u", deviceInfo.getDeviceId());
            // A new random int is added to each post.
            json.put("rn", new Random().nextInt());
            json.put("p1", "8_83_830");
            json.put("v", "4.2.216");
            json.put("dfp", deviceInfo.getExtraInfo());
            json.put("stime", System.currentTimeMillis());
            json.put("ct", "netdoctor");
            json.put("t", "11");
            // The result is URL-encoded before being placed in the JSON. The whole JSON object is
            // then wrapped in brackets as the msg form field without further encoding, giving a
            // body like msg=[{"u":...,"r":"..."}].
            json.put("r", URLEncoder.encode(result, "UTF-8"));
            json.put("phone", encodedPhone);
            String jsonStr = json.toString();
            OkHttpClient okhttpClient = new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).readTimeout(3L, TimeUnit.SECONDS).build();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "msg=[" + jsonStr + "]");
            Request request = new Request.Builder().url(url.toString()).post(requestBody).build();
            Response response = null;
            response = okhttpClient.newCall(request).execute();
            // Unlike the other endpoint, only status 200 is checked here; no response header is
            // inspected.
            if (response != null && response.code() == 200) {
                succ = true;
                AlogLogger.info(TAG, "postToMirror: success");
            } else {
                AlogLogger.error(TAG, "postToMirror: failed, response: " + response);
            }
            if (response != null) response.close();

        } catch (Exception e) {
            e.printStackTrace();
            AlogLogger.error(TAG, "postToMirror: " + e.getMessage());
        }
        AlogLogger.debug(TAG, "postToMirror: finished with " + succ);
        return succ;
    }

    /**
     * Removes files for the same five library names that checkLibsReady looks for.
     */
    public static void deleteLibs() {
        ConfigUtil.removeHistoricLibFile("libnetdoctor_safeshield");
        ConfigUtil.removeHistoricLibFile("libqtpclient");
        ConfigUtil.removeHistoricLibFile("libmctocurl");
        ConfigUtil.removeHistoricLibFile("libgnustl_shared");
        ConfigUtil.removeHistoricLibFile("libc++_shared");
    }

    /**
     * A single instance is shared by the two post threads; each writes one field, and the waiting
     * thread reads both after joining.
     */
    private static class PostReturnValue {
        boolean postToNdSucceeded = false;
        boolean postToMirrorSucceeded = false;

        @Override
        public String toString() {
            return "PostReturnValue{" +
                    "postToNdThreadRet=" + postToNdSucceeded +
                    ", postToMirrorThreadRet=" + postToMirrorSucceeded +
                    '}';
        }
    }
}
