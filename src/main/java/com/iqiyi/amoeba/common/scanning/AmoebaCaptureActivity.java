/*
 * Runs a barcode scanning screen. onCreate ties an AmoebaCaptureManager to the barcode view and
 * starts decoding, and each decoded result comes back through the manager's callback into
 * handleBarcodeResult. That method parses the content as a QrCode and, based on its svc, version,
 * vcode, filename and ips fields, does one of three things: it ends the scan, it shows an
 * unsupported toast and decodes again, or it fetches a file name over HTTP. The fetched name, or
 * "unknown" on failure, goes with a share URL to the static ShareHandler. The exited flag, raised
 * on back press, makes late HTTP callbacks return early.
 */
package com.iqiyi.amoeba.common.scanning;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.iqiyi.amoeba.common.AppInfo;
import com.iqiyi.amoeba.common.R;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.scanning.bean.QrCode;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * 功能描述:自定义二维码扫描捕获框
 */
public class AmoebaCaptureActivity extends BaseActivity {

    /**
     * Static, so the one handler given to setShareHandler serves every instance of this screen;
     * while it is null, notifyShare does nothing and requestFileName keeps the first IP.
     */
    private static ShareHandler shareHandler;

    private String tag = "AMB_UTIL_CaptureActivity";
    private Context context;

    private AmoebaCaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;
    private ProgressBar loadingProgress;
    private TextView loadingBackground;

    /**
     * Set by onBackPressed and read inside OkHttp's enqueue callbacks, which run off the main
     * thread, so a reply arriving after the user left is dropped.
     */
    private boolean exited = false;

    public static void setShareHandler(ShareHandler shareHandler) {
        AmoebaCaptureActivity.shareHandler = shareHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_amoeba_capture);
        ((ImageView) findViewById(R.id.button_back)).setOnClickListener(this::onBackButtonClick);
        loadingProgress = findViewById(R.id.loading_progress);
        loadingBackground = findViewById(R.id.loading_background);
        barcodeView = findViewById(R.id.dbv_amoeba);
        captureManager = new AmoebaCaptureManager(this, barcodeView);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        // Registered before decode() so that the first decoded result reaches handleScanIntent and
        // not only the activity result.
        captureManager.setResultCallback(this::handleScanIntent);
        captureManager.decode();
    }

    private void onBackButtonClick(View view) {
        onBackPressed();
        QosReporter.getInstance().postItemClick(getPageTitle(), "", getPageTitle(), TrackingKeys.scanBack);
    }

    /**
     * Unpacks the intent built by AmoebaCaptureManager.returnResult, which passes
     * IntentIntegrator.REQUEST_CODE so that parseActivityResult accepts it.
     */
    private void handleScanIntent(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        handleBarcodeResult(result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only results for request code 10013 set result 131 and close the screen; any other code
        // is left to the base class.
        if (requestCode == 10013) {
            setResult(131);
            captureManager.cancelScan();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called; the screen closes through cancelScan after result 131 is set and
        // exited is raised so that pending name requests are ignored.
        setResult(131);
        exited = true;
        captureManager.cancelScan();
        AlogLogger.info(tag, "onBackPressed()");
    }

    @Override
    public String getPageTitle() {
        return TrackingKeys.rpageScan;
    }

    @Override
    protected void onStart() {
        QosReporter.getInstance().postPlayerStart(getPageTitle(), getPageTitle(), "", PrefsHolder.getInstance().getS4());
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view sees the key first; only keys it does not consume fall back to the
        // default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    private void handleBarcodeResult(IntentResult result) {
        String qrCodeContent = result.getContents();
        QrCode qrCode = QrCodeUtils.parseQrCode(qrCodeContent);
        // With no svc field the content is handled as a plain media name or URL rather than an app
        // share code.
        if (qrCode.getSvc() == null) {
            String fileType;
            String url;
            // fileType is the content up to the first "?", e.g. "a.mp4?x=1" gives "a.mp4".
            if (qrCodeContent.contains("?")) {
                fileType = qrCodeContent.substring(0, qrCodeContent.indexOf("?"));
            } else {
                fileType = qrCodeContent;
            }
            if (qrCodeContent.contains("://")) {
                url = qrCodeContent.substring(0, qrCodeContent.indexOf("://"));
            } else {
                url = "http";
            }

            // MediaFileUtils types 4 and 3, the rtsp and rtp schemes, and any content StringUtil
            // accepts as a URL all end the scan.
            if (MediaFileUtils.getFileType(fileType.toLowerCase()) == 4
                    || MediaFileUtils.getFileType(fileType.toLowerCase()) == 3
                    || url.toLowerCase().equals("rtsp")
                    || url.toLowerCase().equals("rtp")) {
                captureManager.cancelScan();
            } else if (StringUtil.isUrl(qrCodeContent)) {
                captureManager.cancelScan();
            } else {
                // For unsupported content the toast is shown and onResume() then decode() are called again,
                // the same calls made in onResume and onCreate.
                showUnsupportedToast();
                if (result != null && result.getContents() != null) {
                    captureManager.onResume();
                    captureManager.decode();
                }
            }
        } else if (qrCode.getSvc().equals("lc")) {

            // For these two AppInfo signatures an lc code is rejected like unsupported content and
            // scanning restarts; with any other signature the scan ends.
            if (StringUtil.isEqual(AppInfo.getSignature(), "2000400624f69e69f5efa048d50206cc")
                    || StringUtil.isEqual(AppInfo.getSignature(), "2068200664b5813e256c4d51e35974de")) {
                showUnsupportedToast();
                if (result != null && result.getContents() != null) {
                    captureManager.onResume();
                    captureManager.decode();
                }
                return;
            }

            captureManager.cancelScan();
        } else if (qrCode.getVersion() == null
                || !QrCodeUtils.isSupportedVersion(qrCode.getVersion())) {
            // A missing version, or one isSupportedVersion rejects (not numeric, or absolute value
            // above 2), ends the scan with no request.
            captureManager.cancelScan();
        } else if (qrCode.getVcode() != null) {
            // A name is fetched only when the code has a vcode, has no filename and lists at least
            // one IP; otherwise the scan just ends.
            if (qrCode.getFilename() == null && !qrCode.getIps().isEmpty()) {
                requestFileName(qrCode, qrCodeContent);
            } else {
                captureManager.cancelScan();
            }
        } else {
            captureManager.cancelScan();
        }
    }

    private void showUnsupportedToast() {
        // The dimension is truncated to whole pixels and used as the toast's vertical offset.
        int offsetY = (int) getResources().getDimension(R.dimen.amoeba_capture_toast_position);
        ToastUtil.showToastWithOffset(context, getString(R.string.unsupported_qrcode_toast), offsetY);
    }

    /**
     * Looks the shared file's name up on the sender and calls notifyShare from OkHttp's background
     * thread; the progress views shown here are not hidden again in this class.
     */
    private void requestFileName(final QrCode qrCode, final String qrCodeContent) {
        String ip = qrCode.getIps().get(0);

        // The first IP is used unless there are several and a handler is set, in which case the
        // handler picks one.
        if (qrCode.getIps().size() > 1) {
            if (shareHandler != null) {
                ip = shareHandler.selectShareIp(qrCode.getIps());
                AlogLogger.info(tag, "request ip: " + ip);
            }
        }

        String url = "http://" + ip + ":23333/amoeba_name/" + qrCode.getVcode();

        // A new client per request, with 3-second connect and read timeouts, so an unreachable
        // sender soon ends in onFailure.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .get().url(url).build();

        AlogLogger.info(tag, "request url: " + url);
        loadingProgress.setVisibility(View.VISIBLE);
        loadingBackground.setVisibility(View.VISIBLE);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                if (exited) {
                    AlogLogger.info(tag, "recv failure, but is exited");
                    return;
                }

                AlogLogger.info(tag, "get file name fail, e:" + e);
                // A failed lookup still goes on to share, with name "unknown" and isImage true.
                notifyShare("unknown", qrCode, true, 10013);
                QosReporter.getInstance().postScanStat("fn_request_failed", "", "", qrCodeContent);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (exited) {
                    AlogLogger.info(tag, "recv response, but is exited");
                    // Closed here as well, because this early return skips the finally below.
                    response.close();
                    return;
                }

                try {
                    // Any exception while reading the body is caught below and handled like a
                    // failed lookup.
                    String fullname = response.body().string();
                    if (fullname.isEmpty()) {
                        AlogLogger.info(tag, "recv file name empty");
                        notifyShare("unknown", qrCode, true, 10013);
                        QosReporter.getInstance().postScanStat("fn_response_empty", "", "", qrCodeContent);
                    } else {
                        AlogLogger.info(tag, "recv file name: " + fullname);
                        // isImage is true only when MediaFileUtils gives the name type 4.
                        notifyShare(fullname, qrCode, MediaFileUtils.getFileType(fullname.toLowerCase()) == 4, 10013);

                        String suffix = "";
                        // The suffix keeps its dot and is lower-cased, e.g. "Clip.MP4" gives
                        // ".mp4"; a name with no dot reports an empty suffix.
                        int index = fullname.lastIndexOf(".");
                        if (index != -1) {
                            suffix = fullname.substring(index).toLowerCase();
                        }
                        QosReporter.getInstance().postScanStat("sharezone_file", suffix, "", qrCodeContent);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    AlogLogger.info(tag, "onResponse exception");
                    notifyShare("unknown", qrCode, true, 10013);
                    QosReporter.getInstance().postScanStat("fn_response_exception", "", "", qrCodeContent);
                } finally {
                    // Releases the response on every path past the exited check, including after
                    // an exception.
                    response.close();
                }
            }
        });
    }

    /**
     * Builds the share URL from the code and the local Wi-Fi IP, then hands the name, URL and
     * device label to the handler; with no handler it does nothing.
     */
    private void notifyShare(String fileName, QrCode qrCode, boolean isImage, int targetRequestCode) {
        if (shareHandler != null) {
            String url = QrCodeUtils.buildShareUrl(getApplicationContext(), qrCode);
            // The part before the first "-", or the whole pos when it has none, gets "000"
            // appended, e.g. "12-7" and "12" give "12000".
            int dash = qrCode.getPos().indexOf("-");
            String shareDevice = (dash < 0 ? qrCode.getPos() : qrCode.getPos().substring(0, dash)) + "000";
            shareHandler.share(AmoebaCaptureActivity.this, fileName, url, shareDevice, isImage);
        }
    }

}
