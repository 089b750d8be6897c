/*
 * Runs a QR/barcode scanner screen through ScanController, forwarding each lifecycle, permission
 * and state-saving callback to it. handleScanText sorts scanned text into three outcomes: the scan
 * is ended; the code is rejected with a toast and decoding restarts; or, for a well-formed share
 * code, requestFileName fetches a file name over HTTP. After that fetch, openPlayer starts
 * PlayerActivity with request code 10013, and its return sets result 131 and ends the scan. The
 * exited flag, set on back press, keeps late network callbacks from opening the player after the
 * user has left.
 */
package com.iqiyi.amoeba.scanning;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b.ac;
import b.ae;
import b.f;
import b.x;

import com.iqiyi.amoeba.common.stats.EventKeys;
import com.iqiyi.amoeba.common.stats.PageStatsManager;
import com.iqiyi.amoeba.common.stats.StatsReporter;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.util.UrlUtil;
import com.iqiyi.amoeba.player.PlayerActivity;
import com.iqiyi.amoeba.scanning.bean.QrCode;
import com.iqiyi.amoeba.sdk.bean.SdkUserInfo;
import com.iqiyi.amoeba.sdk.service.SdkServiceLocator;
import com.iqiyi.amoeba.sdk.util.LocationUtil;
import com.iqiyi.wlanplay.R;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class AmoebaCaptureActivity extends BaseActivity {

    private String logTag = "AmoebaCaptureActivity";

    private DecoratedBarcodeView barcodeView;
    private ScanController scanController;
    private ProgressBar loadingProgress;
    private TextView loadingBackground;
    /**
     * Written by onBackPressed and read by the asynchronous response callbacks.
     */
    private boolean exited = false;
    private Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;

        setContentView(R.layout.activity_amoeba_capture);
        TextView pageTitle = findViewById(R.id.tv_page_title);
        pageTitle.setText(R.string.scanner);
        pageTitle.setTextColor(getResources().getColor(R.color.white));
        RelativeLayout tooblarRelativeLayout = findViewById(R.id.toolbar_layout);
        tooblarRelativeLayout.setBackgroundColor(0);
        ImageView backButton = (ImageView) findViewById(R.id.button_back);
        backButton.setImageDrawable(getResources().getDrawable(R.drawable.return_back));
        backButton.setOnClickListener(this::onToolbarBackClicked);

        View divider = findViewById(R.id.toolbar_divider);
        divider.setVisibility(View.GONE);

        loadingProgress = findViewById(R.id.loading_progress);
        loadingBackground = findViewById(R.id.loading_background);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.dbv_amoeba);
        scanController = new ScanController(this, barcodeView);

        // The controller is initialised from the launching intent and saved state before the
        // listener is attached and decoding starts.
        scanController.init(getIntent(), savedInstanceState);
        scanController.setResultListener(this::onScanResult);
        scanController.startDecode();
    }

    private void onToolbarBackClicked(View view) {
        onBackPressed();
        StatsReporter.getInstance().reportClick(getPageName(), "", getPageName(), EventKeys.CLICK_SCANNER_BACK);
    }

    private void onScanResult(int requestCode, int resultCode, Intent data) {
        // The raw activity-result style arguments are converted by the scanner library before text
        // handling.
        com.b.b.e.a.b_2 result = com.b.b.e.a.a_2.a(requestCode, resultCode, data);
        handleScanText(result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return from the player opened by openPlayer (request code 10013) ends the scan
        // here.
        if (requestCode == 10013) {
            setResult(131);
            scanController.finishScan();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(131);
        exited = true;
        scanController.finishScan();
        Log.i(logTag, "onBackPressed()");
    }

    @Override
    public String getPageName() {
        return EventKeys.PAGE_SCANNER;
    }

    @Override
    protected void onStart() {
        StatsReporter.getInstance().reportPageShow(getPageName(), getPageName(), "", PageStatsManager.getInstance().getSourcePage());
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanController.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanController.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scanController.destroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        scanController.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        scanController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the key first, and the superclass sees it only if the view does
        // not consume it.
        return this.barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    private void handleScanText(com.b.b.e.a.b_2 result) {
        final String scanText = result.a();
        final QrCode code = QrParser.parse(scanText);

        // A null svc means the text is not a share code, so it is judged as a plain link.
        if (code.getSvc() == null) {
            String urlTmp;
            if (scanText.contains("?")) {
                urlTmp = scanText.substring(0, scanText.indexOf("?"));
            } else {
                urlTmp = scanText;
            }

            String protocolTmp;
            if (scanText.contains("://")) {
                protocolTmp = scanText.substring(0, scanText.indexOf("://"));
            } else {
                protocolTmp = "http";
            }

            //类型为3或4的链接，以及rtp、rtsp
            if (UrlUtil.getMediaType(urlTmp.toLowerCase()) == 4 || UrlUtil.getMediaType(urlTmp.toLowerCase()) == 3
                    || protocolTmp.toLowerCase().equals("rtsp") || protocolTmp.toLowerCase().equals("rtp")) {
                scanController.finishScan();

            } else if (StringUtil.isSupportedUrl(scanText)) {
                scanController.finishScan();

            } else {
                // Unrecognised text shows a toast and restarts decoding so the user can scan
                // again.
                showUnsupportedToast();

                if (result != null && result.a() != null) {
                    scanController.resume();
                    scanController.startDecode();
                }
            }

        } else if (code.getVersion() == null || isUnsupportedVersion(code.getVersion())) {
            //不包含版本号或版本大于2的二维码
            scanController.finishScan();

        } else if (code.getVcode() == null) {
            //没有vcode
            scanController.finishScan();

        } else if (code.getFilename() != null || code.getIps().isEmpty()) {
            //文件名不为空，或者ip列表为空
            scanController.finishScan();

        } else {
            requestFileName(code, scanText);
        }
    }

    /**
     * Treats a version as unsupported when its absolute value exceeds 2 or it is not an integer.
     * "2" and "-1" pass, while "3", "-3" and "v2" fail.
     */
    private static boolean isUnsupportedVersion(String version) {
        try {
            return Math.abs(Integer.parseInt(version)) > 2;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private void showUnsupportedToast() {
        int toohBarHeight = (int) (getResources().getDimension(R.dimen.amoeba_capture_toast_position));
        ToastUtil.showAt(appContext, getString(R.string.unsupported_qrcode_toast), toohBarHeight);
    }

    /**
     * Reached only when the ip list is non-empty, because handleScanText ends the scan otherwise.
     */
    private void requestFileName(final QrCode code, final String text) {
        String ip = code.getIps().get(0);

        // With exactly two IPs, LocationUtil chooses between them by the user's mode when user
        // info is available. Otherwise the first IP is used.
        if (code.getIps().size() == 2) {
            if (SdkServiceLocator.getInstance() != null) {
                SdkUserInfo userInfo = SdkServiceLocator.getInstance().getUserInfo();
                if (userInfo != null) {
                    int mode = userInfo.getMode();
                    ip = LocationUtil.selectIp(mode, code.getIps().get(0), code.getIps().get(1));
                }
            }
        }

        String url = "http://" + ip + ":" + "23333" + "/" + "amoeba_name" + "/" + code.getVcode();
        // Each request gets a fresh client built with two 3-second settings.
        x client = new x.a_2()
                .a(3, TimeUnit.SECONDS)
                .b(3, TimeUnit.SECONDS)
                .a();
        ac request = new ac.a_2().a().a(url).d();

        Log.i(logTag, "request url: " + url);
        // The loading overlay is shown here, and none of the callbacks below hides it.
        loadingProgress.setVisibility(View.VISIBLE);
        loadingBackground.setVisibility(View.VISIBLE);
        b.e call = client.a(request);
        call.a(new f() {
            @Override
            public void a(b.e call, IOException e) {
                e.printStackTrace();
                // The overload receiving an IOException falls back to opening the player with name
                // "unknown" and is_video true, unless the user already backed out.
                if (exited) {
                    Log.i(logTag, "recv failure, but is exited");
                    return;
                }
                Log.i(logTag, "get file name fail");
                openPlayer("unknown", code, true, 10013);
                StatsReporter.getInstance().reportEvent("fn_request_failed", "", "", text);
            }

            @Override
            public void a(b.e call, ae response) {
                if (exited) {
                    Log.i(logTag, "recv response, but is exited");
                    // The response body is closed even when the result is ignored.
                    response.h().close();
                    return;
                }
                try {
                    String fileName = response.h().e();
                    // The body text is taken as the file name. When it is empty or reading it
                    // throws, the same "unknown"/video fallback is used and a distinct event is
                    // reported.
                    if (fileName.isEmpty()) {
                        Log.i(logTag, "recv file name empty");
                        openPlayer("unknown", code, true, 10013);
                        StatsReporter.getInstance().reportEvent("fn_response_empty", "", "", text);

                    } else {
                        Log.i(logTag, "recv file name: " + fileName);
                        // The file is flagged as video only when its media type is 4.
                        openPlayer(fileName, code, UrlUtil.getMediaType(fileName.toLowerCase()) == 4, 10013);

                        String fileType = "";
                        // The extension reported is lower-cased and keeps its dot, so "Movie.MP4"
                        // reports ".mp4" and a name without a dot reports "".
                        int temp = fileName.lastIndexOf(".");
                        if (temp != -1) {
                            fileType = fileName.substring(temp).toLowerCase();
                        }
                        StatsReporter.getInstance().reportEvent("sharezone_file", fileType, "", text);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(logTag, "onResponse exception");
                    openPlayer("unknown", code, true, 10013);
                    StatsReporter.getInstance().reportEvent("fn_response_exception", "", "", text);
                }
            }
        });
    }

    private void openPlayer(String fileName, final QrCode code, boolean is_video, int requestCode) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("http_path", QrParser.getHttpPath(getApplicationContext(), code));
        intent.putExtra("from", 105);
        intent.putExtra("file_protocol", "HTTP");
        intent.putExtra("file_name", fileName);
        intent.putExtra("is_video", is_video);
        intent.putExtra("intentFromNotice", false);
        String pos = code.getPos();
        // Only the part of pos before the first "-" is kept, with "000" appended, so "12-34"
        // becomes "12000". A pos with no "-" is not passed at all.
        if (pos != null && pos.indexOf("-") >= 0) {
            intent.putExtra("pos", pos.substring(0, pos.indexOf("-")) + "000");
        }
        intent.putExtra("isScanner", true);
        // The request code lets onActivityResult recognise the player's return.
        startActivityForResult(intent, requestCode);
    }
}
