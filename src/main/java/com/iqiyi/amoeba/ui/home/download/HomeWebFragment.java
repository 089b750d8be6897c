/*
 * Runs an in-app browser tab: a URL/search box with a suggestion popup, a configured WebView, and
 * a download button that lists the resources found on the current page. Resources arrive on three
 * paths: WebView download events (onDownloadStart → onFileDownload), file-select callbacks from
 * the web client (checkDownloadFeature → selectFile → addDownloadFile → addDownloadFileOnUi), and
 * the netdisk script bridge (handleUserFileAction → openNetdiskFile). Each path appends FileEntry
 * objects to the static DownloadManager.cache under the current page URL. onPageLoaded reads that
 * cache back to set the button icons and injects the netdisk script. Work that may block runs on
 * TaskExecutor and returns to the UI thread through webView.post or runOnUiThread.
 */
package com.iqiyi.amoeba.ui.home.download;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.iqiyi.amoeba.common.download.CloudFileInfo;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.data.FileEntry;
import com.iqiyi.amoeba.common.data.HistoryItem;
import com.iqiyi.amoeba.common.data.ItemInfo;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.ClickThrottleListener;
import com.iqiyi.amoeba.common.ui.TrackedFragment;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.EncryptUtil;
import com.iqiyi.amoeba.common.util.InputUtils;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StreamUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.common.util.UriUtils;
import com.iqiyi.amoeba.download.MyWebViewClient;
import com.iqiyi.amoeba.download.OctopusJSInterface;
import com.iqiyi.amoeba.download.WebPageJsInterface;
import com.iqiyi.amoeba.download.helper.AmoebaDownloadHelper;
import com.iqiyi.amoeba.download.manager.DownloadManager;
import com.iqiyi.amoeba.download.manager.OctopusDownloader;
import com.iqiyi.amoeba.player.PlayerActivity;
import com.iqiyi.amoeba.player.resource.PlayerHolder;
import com.iqiyi.amoeba.player.util.PlayLauncher;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.amoeba.ui.home.HomeHelper;
import com.iqiyi.wlanplay.R;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment behind the web tab. The host must call setBackHomeListener before goHome can run, and
 * may call setActiveState or goBackOrHome to drive the tab from outside.
 */
public class HomeWebFragment extends TrackedFragment {
    private static final String TAG = "AMB_DOWN_HomeWebView";

    private EditText urlInput;
    public WebView webView;
    /**
     * Created with the fragment so that onViewCreated can wire the activity and the file-select
     * callback into it. resolveDouyinVod also calls notifySelectFile on it to feed a resolved
     * media URL back in.
     */
    private MyWebViewClient webViewClient = new MyWebViewClient();
    private OctopusJSInterface octopusBridge = null;
    private WebPageJsInterface netdiskBridge = null;

    /**
     * Script text for the netdisk bridge. It is null until readNetdiskJsFile finishes on a
     * background thread, and onPageLoaded skips injection while it is empty. Below KitKat it
     * carries a "javascript: " prefix so that loadUrl can run it.
     */
    private String netdiskJs = null;

    private ImageView collectButton;
    private ImageView downloadButton;
    private ImageView downloadGuideView;
    private View toolbar;
    private ProgressBar progressBar;
    private ValueCallback<Uri> fileCallback;
    /**
     * Set by onShowFileChooser. It must be completed exactly once: onActivityResult delivers the
     * picked file, or clearFileCallbacks sends null, and either path nulls the field afterwards.
     */
    private ValueCallback<Uri[]> fileCallbackArray;
    private BackHomeListener backHomeListener;

    DownloadListDialog downloadListDialog;
    /**
     * Static, so every instance shares one value. It is reloaded from the "download" preferences
     * in onCreate and again before each auto popup, so a changed setting takes effect on the next
     * detected resource.
     */
    public static boolean autoPopupEnabled = true;
    /**
     * Page URLs for which the download list has already popped up automatically. This limits the
     * auto popup to once per page URL for the life of this fragment instance.
     */
    private Set<String> autoPopupUrls = new HashSet<>();
    /**
     * Only the first onPageLoaded clears WebView history, and then the flag is set to false. As a
     * result, pressing back from the first loaded page goes home instead of to an earlier entry.
     */
    public boolean clearHistoryOnLoad = true;

    private ViewGroup videoContainer;

    AudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener focusListener;

    /**
     * Music-stream volume captured when the view is created.
     */
    public int systemVolume;

    /***一下是搜索url相关的动作 */
    private CopyUrlPopup suggestPopup;
    /**
     * Timestamp of the last scheduled input check. onInputIdle uses it to debounce suggestion
     * lookups.
     */
    long lastInputTime;
    /**
     * Starts true and is set to false by the first touch on the URL field. afterTextChanged
     * schedules suggestion checks only after that touch.
     */
    boolean userTouched = true;
    String lastText = "";
    Handler handler = new Handler();
    /**
     * Clipboard text read in fetchSuggestions. The popup offers it as a one-tap entry and
     * popupClickListener opens it.
     */
    String pendingText = "";

    public interface BackHomeListener {
        void onBackHome();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_tab_web_view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // Reads the auto-popup switch from the "download" preferences. It defaults to true
            // when the key is absent.
            SharedPreferences prefs = activity.getSharedPreferences("download", Context.MODE_PRIVATE);
            if (prefs != null) {
                autoPopupEnabled = prefs.getBoolean("AutoPopup", true);
            }
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        urlInput = view.findViewById(R.id.url);
        webView = view.findViewById(R.id.web);
        collectButton = view.findViewById(R.id.collect);
        toolbar = view.findViewById(R.id.mytoolbar);
        progressBar = view.findViewById(R.id.pb);
        // 刷新按钮
        View refrashButton = view.findViewById(R.id.refrash);
        refrashButton.setOnClickListener(this::onRefreshClick);

        // 返回按钮
        View backButton = view.findViewById(R.id.back);
        backButton.setOnClickListener(this::onBackClick);
        View homeButton = view.findViewById(R.id.home);
        homeButton.setOnClickListener(v -> onHomeClick(v));
        // 下载入口按钮
        downloadButton = view.findViewById(R.id.download_enter);
        downloadButton.setOnClickListener(new ClickThrottleListener(this::onDownloadEnterClick));

        // 下载引导
        downloadGuideView = view.findViewById(R.id.download_guide);
        downloadGuideView.setOnClickListener(this::onGuideCloseClick);

        // 视频播放显示的容器
        videoContainer = view.findViewById(R.id.video_container);

        // 收藏按钮
        collectButton.setOnClickListener(this::onCollectClick);

        webViewClient.setActivity(getActivity());
        // File-select events from the web client go through checkDownloadFeature, which drops them
        // when the web-download feature is off.
        webViewClient.setFileSelectCallback(this::onWebDownloadRequest);

        webView.setWebViewClient(webViewClient);

        // remember the original user agent string
        MyWebViewClient.originalUserAgent = webView.getSettings().getUserAgentString();

        // Exposes the netdisk bridge to page scripts as "OctopusJava" and starts loading the
        // script that onPageLoaded later injects. Bridge actions reach postUserFileAction.
        if (ConfigUtil.isNetdiskDownloadOpen()) {
            if (octopusBridge == null) {
                octopusBridge = new OctopusJSInterface();
            }
            octopusBridge.setWebView(webView);
            octopusBridge.setListener(this::postUserFileAction);
            webView.addJavascriptInterface(octopusBridge, "OctopusJava");

            loadNetdiskJs();
        }

        // Exposes a second bridge as "MyWebPageJava". Its commands reach onCmdFromWebPage.
        if (ConfigUtil.isJsInjectionOpen()) {
            if (netdiskBridge == null) {
                netdiskBridge = new WebPageJsInterface();
            }
            netdiskBridge.setWebView(webView);
            netdiskBridge.setListener(this::onCmdFromWebPage);
            webView.addJavascriptInterface(netdiskBridge, "MyWebPageJava");
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets https pages load http subresources, so media links on such pages can still be
            // loaded and detected.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);
        // 通过插件URL加载插件
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportMultipleWindows(true);

        // An optional "url" argument opens a page immediately. The collect icon is set first from
        // the bookmark database for that URL.
        if (getArguments() != null) {
            String url = getArguments().getString("url");
            if (!TextUtils.isEmpty(url)) {
                collectButton.setImageResource(FileDbManager.getInstance().hasWebMarkForUrl(getArguments().getString("url")) ? R.drawable.ic_collected : R.drawable.ic_collect);
                searchOrOpenUrl(getArguments().getString("url"));
            }
        }

        // When storage write permission is missing, a dialog explains why. Both the confirm button
        // and cancelling request the permission with request code 1, and
        // onRequestPermissionsResult ignores the outcome.
        int perm = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            new AmobaDialog().setMessage(getString(R.string.tip_storage_permisson))
                    .setPositiveButton(getString(R.string.confirm_ok), this::requestStoragePermission)
                    .setCancelListener(this::requestStoragePermissionRetry).show(getActivity().getSupportFragmentManager(),
                    "storagePermission");
        }

        urlInput.setOnEditorActionListener(this::onEditorAction);
        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s == null ? "" : s.toString();

                // Schedules a suggestion check only after the user has touched the field, when the
                // text really changed, and while the keyboard appears to be up. Programmatic
                // setText calls made before any touch only update lastText.
                if (!userTouched && !lastText.equals(text) && isKeyboardShown()) {
                    scheduleInputCheck();
                    lastText = text;
                    return;
                }
                lastText = text;
            }
        });
        urlInput.setOnTouchListener(this::onUrlTouch);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 is treated as page finished. It hides the bar and runs
                // onPageLoaded, which refreshes the icons and may inject the netdisk script.
                if (newProgress == 100) {
                    AlogLogger.debug(TAG, "onProgressChanged: url: " + view.getUrl() + ", original url: " + view.getOriginalUrl());
                    progressBar.setVisibility(View.GONE);
                    onPageLoaded();
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true tells the WebView the app will answer through the stored
                // callback. onActivityResult or clearFileCallbacks must then call onReceiveValue.
                fileCallbackArray = filePathCallback;
                HomeWebFragment.this.openFileChooser();
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The hit-test extra holds the link under the tap. The link is opened in this same
                // WebView, and returning false means no new window is created.
                WebView.HitTestResult result = view.getHitTestResult();
                String data = result.getExtra();
                if (null != data) {
                    Uri uri = Uri.parse(data);
                    if (null != uri) {
                        AlogLogger.debug(TAG, "onCreateWindow: open target for url: " + data);
                        searchOrOpenUrl(data);
                    }
                }

                return false;
            }
        });

        // Downloads the page hands to the system go through onDownloadStart and become cache
        // entries instead of starting immediately.
        webView.setDownloadListener(this::onDownloadStart);

        systemVolume = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void onRefreshClick(View v) {
        webView.reload();
        QosReporter.getInstance().postItemClick(this.getPageName(getActivity()), this.getPageTag(getActivity()), this.getPageName(getActivity()), TrackingKeys.CLICK_REFRESH);
    }

    private void onBackClick(View v) {
        goBackOrHome();
    }

    private void onHomeClick(View v) {
        goHome();
        QosReporter.getInstance().postItemClick(this.getPageName(getActivity()), this.getPageTag(getActivity()), this.getPageName(getActivity()), TrackingKeys.CLICK_HOME);
    }

    private void onDownloadEnterClick(View v) {
        showDownloadList();
    }

    private void onGuideCloseClick(View v) {
        downloadGuideView.setVisibility(View.GONE);
    }

    private void onCollectClick(View v) {
        toggleCollect();
    }

    private void onWebDownloadRequest(String url) {
        checkDownloadFeature(url);
    }

    private void requestStoragePermission() {
        androidx.core.app.ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
    }

    private void requestStoragePermissionRetry() {
        androidx.core.app.ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
    }

    /**
     * Saves the typed text as a search key with the current time, opens it and closes the popup.
     * Returning false leaves the default editor-action handling in place.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        FileDbManager.getInstance().saveSearchKey(new HistoryItem(urlInput.getText().toString(),
                System.currentTimeMillis()));
        searchOrOpenUrl(urlInput.getText().toString());
        if (suggestPopup != null) {
            suggestPopup.dismiss();
        }
        return false;
    }

    private boolean onUrlTouch(View v, MotionEvent event) {
        // KeyEvent.ACTION_DOWN and MotionEvent.ACTION_DOWN share the value 0, so this matches a
        // finger press. The press shows the cursor and schedules a suggestion check.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            urlInput.setCursorVisible(true);
            scheduleInputCheck();
        }
        userTouched = false;
        // Returning false lets the EditText process the touch normally, including focus and cursor
        // placement.
        return false;
    }

    private void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        AlogLogger.debug(TAG, "onDownloadStart: " + url + ", contentDisposition: " + contentDisposition
                + ", mimeType: " + mimeType + ", contentLength: " + contentLength);

        postFileDownload(url, contentDisposition, contentLength);
    }

    /**
     * Treats the keyboard as shown when the visible frame's bottom edge is above two thirds of the
     * decor view height. For example, with a decor height of 1920 the threshold is 1280, so a
     * bottom of 1100 means shown and a bottom of 1920 means hidden.
     */
    private boolean isKeyboardShown() {
        // 应用菜单区大小
        int screenHeight = getActivity().getWindow().getDecorView().getHeight();
        // 用来计算实际显示区大小
        Rect rect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        Log.i(TAG, "screenHigh: " + screenHeight + " rectViewBom : " + rect.bottom);
        // 如果不一致，说明输⼊法弹出了
        if (screenHeight * 2 / 3 > rect.bottom) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Each call stamps the time and posts a new delayed run, so several runs can be pending at
     * once. Only a run with no newer stamp within the last second fetches suggestions.
     */
    private void scheduleInputCheck() {
        lastInputTime = System.currentTimeMillis();
        handler.postDelayed(this::onInputIdle, 1000);
    }

    private void onInputIdle() {
        // Debounce example: calls at t=0 and t=500 post runs for t=1000 and t=1500. At t=1000 only
        // 500 ms have passed, so nothing happens; at t=1500 1000 ms have passed, so suggestions
        // are fetched.
        if (System.currentTimeMillis() - lastInputTime > 999) {
            lastInputTime = System.currentTimeMillis();
            fetchSuggestions();
        }
    }

    private void loadNetdiskJs() {
        AlogLogger.debug(TAG, "loadNetdiskJsFile: start");
        // Cleared before the background read so that a page finishing meanwhile sees an empty
        // script and skips injection rather than using an old one.
        netdiskJs = null;
        TaskExecutor.execute(this::readNetdiskJsFile);
    }

    private void readNetdiskJsFile() {
        // A readable copy in the config cache dir wins over the bundled asset. If reading the
        // cached copy throws IOException, the method falls through to the asset block below.
        File jsFile = new File(ConfigUtil.getCacheDir() + File.separator + "octopus_netdisk.js");
        if (jsFile.exists() && jsFile.canRead()) {
            // load from cache
            try {
                AlogLogger.debug(TAG, "loadNetdiskJsFile: load from cache");
                FileInputStream fis = new FileInputStream(jsFile);
                // The buffer is sized from the file length, so the whole file is read in one call
                // and decoded as UTF-8.
                byte content[] = new byte[(int) jsFile.length()];
                fis.read(content);
                fis.close();
                netdiskJs = new String(content, "UTF-8");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    netdiskJs = "javascript: " + netdiskJs;
                }
                AlogLogger.info(TAG, "loadNetdiskJsFile: load from cache success");
                return;
            } catch (IOException e) {
                AlogLogger.error(TAG, "loadNetdiskJsFile: load from cache failed");
                e.printStackTrace();
            }
        }
        {
            // load from package
            try {
                AlogLogger.info(TAG, "loadNetdiskJsFile: load from package");
                // Fallback path: reads the asset of the same name. If this also fails, netdiskJs
                // stays null and no injection happens.
                netdiskJs = StreamUtils.readStream(getActivity().getAssets().open("octopus_netdisk.js"));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    netdiskJs = "javascript: " + netdiskJs;
                }
                AlogLogger.info(TAG, "loadNetdiskJsFile: load from package success");
            } catch (IOException e) {
                AlogLogger.error(TAG, "loadNetdiskJsFile: load from package failed");
                e.printStackTrace();
            }
        }
    }

    private void postFileDownload(String url, String contentDisposition, long contentLength) {
        // Defers the work to the WebView's message queue, so onFileDownload touches the views and
        // the shared cache on the UI thread.
        webView.post(() -> onFileDownload(url, contentDisposition, contentLength));
    }

    /**
     * Derives a file name and adds the resource to the current page's cache list unless that name
     * is already listed there. Content-Disposition is used first, then the last URL path segment.
     * "AMB_UNKNOWN" marks that neither source produced a name.
     */
    private void onFileDownload(String url, String contentDisposition, long contentLength) {
        AlogLogger.debug(TAG, "onFileDownload: url: " + url + ", contentDisposition: " + contentDisposition + ", contentLength: " + contentLength);
        String webViewUrl = webView.getUrl();
        String filename = "AMB_UNKNOWN";
        if (contentDisposition != null && contentDisposition.indexOf("filename") >= 0) {
            // Lower-cases the RFC 5987 charset marker so that one search string matches either
            // spelling. A plain "filename=" takes priority when both forms are present.
            contentDisposition = contentDisposition.replace("filename*=UTF-8''", "filename*=utf-8''");
            if (contentDisposition.indexOf("filename=") >= 0) {
                int pos = contentDisposition.indexOf("filename=");
                // Example: `attachment; filename="a b.mp4"; size=3` yields `"a b.mp4"; size=3`,
                // then the cut at ';' gives `"a b.mp4"`, then quote stripping gives `a b.mp4`.
                filename = contentDisposition.substring(pos + "filename=".length());
            } else if (contentDisposition.indexOf("filename*=utf-8''") >= 0) {
                int pos = contentDisposition.indexOf("filename*=utf-8''");
                filename = contentDisposition.substring(pos + "filename*=utf-8''".length());
                try {
                    // Example: `filename*=UTF-8''my%20clip.mp4` yields `my%20clip.mp4`, which
                    // decodes to `my clip.mp4`.
                    filename = URLDecoder.decode(filename, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                AlogLogger.warn(TAG, "onFileDownload: found no proper filename in contentDisposition: " + contentDisposition);
            }
            // if filename contains "filename=xxx; yyy;", this output should be "xxx"
            if (filename.indexOf(";") > 0) {
                filename = filename.substring(0, filename.indexOf(";"));
            }
            filename = filename.replace("'", "").replace("\"", "");
        }

        if (filename.equals("AMB_UNKNOWN")) {
            String decodedStr = url;
            try {
                decodedStr = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // remove all the body parts before netloc
            if (decodedStr.indexOf("://") > 0) {
                decodedStr = decodedStr.substring(decodedStr.indexOf("://") + 3);

                if (decodedStr.lastIndexOf("/") > 0 && decodedStr.lastIndexOf("/") != decodedStr.length() - 1) {
                    filename = decodedStr.substring(decodedStr.lastIndexOf("/") + 1);

                    if (filename.indexOf("?") > 0) {
                        filename = filename.substring(0, filename.indexOf("?"));
                    }
                }
            }
        }

        AlogLogger.info(TAG, "onFileDownload: added filename: " + filename + ", pageUrl: " + webViewUrl + ", url: " + url);
        // Holds the page URL, resource URL, derived name, the constant 1 and the current time. The
        // content length is stored through setAccessTime, and later size checks read it back
        // through getAccessTime.
        FileEntry downloadFileinfo = new FileEntry(webViewUrl, url,
                filename, 1, System.currentTimeMillis());
        downloadFileinfo.setAccessTime(contentLength);

        // Duplicates are detected by comparing the derived name with each existing entry's
        // getFolder value. A duplicate is neither shaken nor reported, but the list is still
        // stored again and the icon is still set to enabled.
        boolean existed = false;
        List<FileEntry> infoList = DownloadManager.cache.get(webViewUrl);
        if (infoList != null) {
            for (FileEntry info : infoList) {
                if (info.getFolder().equals(filename)) {
                    existed = true;
                    break;
                }
            }
        } else {
            infoList = new ArrayList<>();
        }
        if (!existed) {
            downloadButton.startAnimation(HomeHelper.createShakeAnimation(4));
            infoList.add(downloadFileinfo);

            // Nondirect increase
            QosReporter.getInstance().postNonSniffUpDown(StringUtil.getHost(webViewUrl), false, StringUtil.getFileExtension(filename));
        }
        DownloadManager.getInstance().putCache(webViewUrl, infoList);
        downloadButton.setImageResource(R.drawable.ic_download_able);
    }

    private void fetchSuggestions() {
        // Runs only while the URL field has focus. searchOrOpenUrl clears focus, so an opened page
        // does not trigger a popup. The clipboard is read here on the UI thread, and the history
        // query runs on TaskExecutor.
        if (!urlInput.hasFocus()) return;

        pendingText = InputUtils.readClipboard(getActivity()).second;
        TaskExecutor.execute(this::loadSuggestionList);
    }

    private void loadSuggestionList() {
        String prefix = urlInput.getText() == null ? "" : urlInput.getText().toString();
        // History matching the current text is de-duplicated by trimmed name. The TreeSet only
        // tracks names already seen, so the kept items stay in query order. Items with a null name
        // are dropped.
        List<HistoryItem> historyItems = FileDbManager.getInstance().querySearchKeys(prefix);
        Set<String> names = new TreeSet<>();
        List<HistoryItem> items = new ArrayList<HistoryItem>();

        for (HistoryItem item : historyItems) {
            if (item.name != null && !names.contains(item.name.trim())) {
                names.add(item.name.trim());
                items.add(item);
            }
        }

        // The popup is posted only when there is history or clipboard text to offer.
        boolean empty = CollectionUtils.isEmpty(items) && TextUtils.isEmpty(pendingText);
        if (!empty) {
            getActivity().runOnUiThread(() -> showSuggestions(items));
        }
    }

    private void showSuggestions(List<HistoryItem> items) {
        // The popup is built once and refreshed through setData afterwards, so the listeners
        // passed at construction stay the same.
        if (suggestPopup == null) {
            suggestPopup = new CopyUrlPopup(getActivity(), pendingText,
                    items, popupClickListener, popupItemListener);
        } else {
            suggestPopup.setData(pendingText, items, popupItemListener);
        }

        // do not show if download guide is showing
        if (downloadGuideView != null && downloadGuideView.getVisibility() != View.VISIBLE) {
            suggestPopup.showBelow(urlInput);
        }
    }

    /**
     * Opens the clipboard entry. The history save runs on TaskExecutor while the page opens at
     * once.
     */
    View.OnClickListener popupClickListener = new View.OnClickListener() {
        private void saveHistory() {
            FileDbManager.getInstance().saveSearchKey(new HistoryItem(pendingText,
                System.currentTimeMillis()));
        }

        @Override
        public void onClick(View v) {
            TaskExecutor.execute(this::saveHistory);
            searchOrOpenUrl(pendingText);
            if (suggestPopup != null) {
                suggestPopup.dismiss();
            }
        }
    };

    /**
     * Handles history rows: a tap saves and opens the entry; edit copies the trimmed keyword into
     * the field with the cursor at the end; delete does nothing here.
     */
    HistoryAdapter.HistoryListener popupItemListener = new HistoryAdapter.HistoryListener() {
        private void saveHistoryItem(String name) {
            FileDbManager.getInstance().saveSearchKey(new HistoryItem(name,
                    System.currentTimeMillis()));
        }

        @Override
        public void onItemClick(View view, int position, String name) {
            TaskExecutor.execute(() -> saveHistoryItem(name));

            searchOrOpenUrl(name);
            if (suggestPopup != null) {
                suggestPopup.dismiss();
            }
        }

        @Override
        public void onDelete(View view, int position) {

        }

        @Override
        public void onEdit(View editView, int position, String keyword) {
            if (TextUtils.isEmpty(keyword)) {
                return;
            }
            urlInput.setText(keyword.trim());
            urlInput.requestFocus();
            try {
                urlInput.setSelection(urlInput.getText().length());
            } catch (Exception e) {
                AlogLogger.error(TAG, "mUrl setSelection error: " + e.getMessage());
            }
        }
    };

    /**
     * Reports the click, then opens the dialog in empty-guide mode (tag "guide") when the current
     * page has no cache entries, or in list mode (tag "downloadable") otherwise. Exceptions, such
     * as a commit after the state has been saved, are logged.
     */
    private void showDownloadList() {
        // report user-action: clicked download button
        QosReporter.getInstance().postItemClick(this.getPageName(getActivity()), this.getPageTag(getActivity()), this.getPageName(getActivity()), TrackingKeys.CLICK_DOWNLOAD);
        try {
            // check if any downloadable file was found for this page
            if (DownloadManager.cache.get(webView.getUrl()) == null || DownloadManager.cache.get(webView.getUrl()).size() == 0) {
                downloadListDialog = DownloadListDialog.newInstance(webView.getUrl(), false);
                // show empty guide dialog
                getChildFragmentManager().beginTransaction().add(downloadListDialog, "guide").commit();
                return;
            } else {
                downloadListDialog = DownloadListDialog.newInstance(webView.getUrl(), true);

                getChildFragmentManager().beginTransaction().add(downloadListDialog, "downloadable").commit();
            }
        } catch (Exception e) {
            AlogLogger.error(TAG, "showDownLoadableListDialog: error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Drops web-client file selections entirely while the web-download feature is off. Otherwise
     * it hops to the UI thread, because pickDownloadFile reads WebView state.
     */
    private void checkDownloadFeature(String url) {
        if (!ConfigUtil.isWebDownloadOpen()) {
            AlogLogger.debug(TAG, "selectFile: isFeatureWebDownloadOpen: " + ConfigUtil.isWebDownloadOpen());
            return;
        }

        webView.post(() -> pickDownloadFile(url));
    }

    /**
     * Passes the page title, the page URL and the resource URL to lookupVideoName. Its callback
     * hands a FileEntry, possibly null, to selectFile.
     */
    private void pickDownloadFile(String url) {
        AmoebaDownloadHelper.lookupVideoName(webView.getTitle(), webView.getUrl(), url,
                downloadFileinfo -> selectFile(url, downloadFileinfo));
    }

    /**
     * Accepts an entry only when it is non-null and its name is not yet in
     * DownloadManager.resolvedNames. The name is recorded at once, mapped to the URL, so later
     * selections with the same name are ignored. The length probe and the insertion then run in
     * addDownloadFile.
     */
    private void selectFile(String url, FileEntry downloadFileinfo) {
        AlogLogger.debug(TAG, "selectFile: webViewUrl: " + webView.getUrl() + ", url: " + url + ", downloadFileinfo: " + downloadFileinfo);
        if (downloadFileinfo != null
                && DownloadManager.resolvedNames.get(downloadFileinfo.getFolder()) == null) {
            AlogLogger.debug(TAG, "selectFile: detect and shake: fileName: " + downloadFileinfo.getFolder() + ", url: " + url);
            DownloadManager.resolvedNames.put(downloadFileinfo.getFolder(), url);
            String userAgent = webView.getSettings().getUserAgentString();
            // A user agent changed by doUaInjection is stored as a per-URL header, so the download
            // request presents the same agent as the page.
            if (userAgent != null && !userAgent.equals(MyWebViewClient.originalUserAgent)) {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-Agent", userAgent);
                DownloadManager.putHeaders(url, headers);
            }

            TaskExecutor.execute(() -> addDownloadFile(downloadFileinfo, url));
        } else {
            // For a rejected or repeated selection, the download icon is still refreshed when this
            // page already has cache entries.
            if (DownloadManager.cache.get(webView.getUrl()) != null) {
                // the url has been resolved before, do not spam users's simultaneously
                AlogLogger.debug(TAG, "selectFile: already existed webviewUrl: " + webView.getUrl() + ", url: " + url);

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(this::resetDownloadIcon);
                }
            }
        }
    }

    /**
     * Runs on TaskExecutor because getContentLength may have to query the resource. A stored
     * length of zero or less triggers the probe. The result is then handed back to the UI thread.
     */
    private void addDownloadFile(FileEntry downloadFileinfo, String url) {
        if (downloadFileinfo.getAccessTime() <= 0) {
            // Some video resources carry no length information, try to resolve the content length now
            downloadFileinfo.setAccessTime(DownloadManager.getInstance().getContentLength(url));
        }

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> addDownloadFileOnUi(downloadFileinfo, url, activity));
        } else {
            AlogLogger.warn(TAG, "selectFile: null activity detected, won't add: url: " + url);
        }
    }

    private void addDownloadFileOnUi(FileEntry downloadFileinfo, String url, Activity activity) {
        // Both gates must pass. isLargeFileAllowed rejects every resource on own-site pages
        // outside the feed, and isValidVideoByLength applies the size limit. The list key is the
        // page URL at the moment this runs.
        if (isLargeFileAllowed(webView.getUrl()) && isValidVideoByLength(downloadFileinfo.getAccessTime())) {
            List<FileEntry> infoList;
            if (DownloadManager.cache.get(webView.getUrl()) == null) {
                infoList = new ArrayList<>();
            } else {
                infoList = DownloadManager.cache.get(webView.getUrl());
            }
            infoList.add(downloadFileinfo);

            DownloadManager.getInstance().putCache(webView.getUrl(), infoList);
            AlogLogger.info(TAG, "selectFile: added videoName: " + downloadFileinfo.getFolder() + ", url: " + url);

            downloadButton.startAnimation(HomeHelper.createShakeAnimation(4));
            downloadButton.setImageResource(R.drawable.ic_download_able);

            // The auto popup opens the list at most once per page URL. The preference is re-read
            // each time, so turning it off takes effect immediately.
            if (!autoPopupUrls.contains(webView.getUrl())) {
                SharedPreferences prefs = activity.getSharedPreferences("download", Context.MODE_PRIVATE);
                autoPopupEnabled
                        = prefs.getBoolean("AutoPopup", true);
                if (autoPopupEnabled) {
                    AlogLogger.info(TAG, "selectFile: auto popup: webView url: " + webView.getUrl() + ", url: " + url);
                    showDownloadList();
                    autoPopupUrls.add(webView.getUrl());
                }
            }
        } else {
            AlogLogger.warn(TAG, "selectFile: won't add large videos: url: " + url);
        }
    }

    private void resetDownloadIcon() {
        downloadButton.setImageResource(R.drawable.ic_download_able);
    }

    private void postUserFileAction(CloudFileInfo info) {
        webView.post(() -> handleUserFileAction(info));
    }

    /**
     * Requires OctopusDownloader.init to succeed and a live activity; otherwise the action is
     * dropped. The action is tracked as download or play depending on info.playable. The first
     * action ever shows a warning dialog gated by "NetdiskFirst" in the "downloadGuide"
     * preferences.
     */
    private void handleUserFileAction(CloudFileInfo info) {
        // init downloader first
        if (!OctopusDownloader.init()) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // report user-action: clicked download button
        if (!info.playable) {
            QosReporter.getInstance().postItemClick(this.getPageName(activity), this.getPageTag(activity), this.getPageName(activity), TrackingKeys.CLICK_NETDISK_DOWNLOAD);
        } else {
            QosReporter.getInstance().postItemClick(this.getPageName(activity), this.getPageTag(activity), this.getPageName(activity), TrackingKeys.CLICK_NETDISK_PLAY);
        }

        // check first time
        SharedPreferences prefs = activity.getSharedPreferences("downloadGuide", Context.MODE_PRIVATE);
        boolean firstPopup = prefs.getBoolean("NetdiskFirst", true);
        if (firstPopup) {
            // warn & update popup state
            QosReporter.getInstance().postItemShow(this.getPageName(activity), this.getPageTag(activity), TrackingKeys.BLOCK_NETDISK_WARN);
            // Only the positive button proceeds. Cancelling leaves the flag true, so the warning
            // appears again on the next action and this file is not opened.
            AmobaDialog warnDialog = new AmobaDialog()
                    .setTitle(activity.getString(R.string.netdist_warn_title))
                    .setMessage(activity.getString(R.string.netdist_warn_message))
                    .setPositiveButton(activity.getString(R.string.netdist_warn_message_ok),
                            () -> confirmNetdiskFirst(activity, prefs, info));
            warnDialog.setCancelable(true);
            warnDialog.show(activity.getSupportFragmentManager(), "NetdiskFirstDialog");
        } else {
            openNetdiskFile(info);
        }
    }

    /**
     * Records the confirmation, persists the flag so the warning never shows again, then performs
     * the pending action.
     */
    private void confirmNetdiskFirst(FragmentActivity activity, SharedPreferences prefs, CloudFileInfo fileInfo) {
        QosReporter.getInstance().postItemClick(this.getPageName(activity), this.getPageTag(activity), TrackingKeys.BLOCK_NETDISK_WARN, TrackingKeys.CLICK_NETDISK_WARN_OK);
        prefs.edit().putBoolean("NetdiskFirst", false).apply();

        openNetdiskFile(fileInfo);
    }

    //------------------------------------------------------------------------------------------------------------
    // Parsing resource info from web page's callbacks

    private void onCmdFromWebPage(String cmd, JSONObject params) {
        if (cmd == null || cmd.isEmpty()) {
            AlogLogger.debug(TAG, "onCmdFromWebPage: empty cmd");
            return;
        }

        // "selectFile" is the only command handled. Its resolution makes a blocking HTTP call, so
        // it runs on TaskExecutor.
        if (cmd.equals("selectFile")) {
            TaskExecutor.execute(() -> resolveDouyinVod(params));
        }
    }

    /**
     * Resolves a media URL from bridge parameters. Missing "url", "site" or "header" keys throw
     * JSONException, which is logged below. The site must equal the one expected value and the URL
     * must contain the expected path; otherwise the method returns quietly.
     */
    private void resolveDouyinVod(JSONObject params) {
        try {
            String url = params.getString("url");
            String site = params.getString("site");
            if (url == null || url.isEmpty()) {
                AlogLogger.debug(TAG, "onCmdFromWebPage: empty url");
                return;
            }

            if (site == null || !site.equals("douyin")
                    || !url.contains("aweme.snssdk.com/aweme")) {
                // resolve douyin vods only
                return;
            }

            JSONObject header = params.getJSONObject("header");
            Request.Builder builder = new Request.Builder();
            // Copies every key of the page-supplied header object onto the request, so the call
            // carries the page's own headers.
            Iterator<String> keysItr = header.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                String value = header.getString(key);
                builder.addHeader(key, value);
            }

            Request request = builder.url(url).build();
            OkHttpClient client = new OkHttpClient.Builder().build();
            Response response;
            String vodUrl = null;
            try {
                // A synchronous OkHttp call. On success, the final request URL after any followed
                // redirects is taken. On a redirect response that was not followed, the Location
                // header is taken. Other status codes and IOException leave vodUrl null.
                response = client.newCall(request).execute();
                if (response != null) {
                    if (response.isSuccessful()) {
                        vodUrl = response.request().url().toString();
                    } else if (response.isRedirect()) {
                        vodUrl = response.header("location");
                    } else {
                        AlogLogger.error(TAG, "onCmdFromWebPage: failed: http code: " + response.code());
                    }
                    response.close();
                }
            } catch (IOException e) {
                AlogLogger.error(TAG, "onCmdFromWebPage: failed: error: " + e.getMessage());
                e.printStackTrace();
            }

            if (vodUrl != null && !vodUrl.isEmpty()) {
                AlogLogger.debug(TAG, "onCmdFromWebPage: vod url: " + vodUrl);
                // Feeds the resolved URL back through the web client, so that it enters the same
                // select-file path as page-detected media.
                webViewClient.notifySelectFile(vodUrl);
            } else {
                AlogLogger.debug(TAG, "onCmdFromWebPage: vod url is empty");
            }

        } catch (JSONException e) {
            AlogLogger.error(TAG, "onCmdFromWebPage: bad json format: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Non-playable files become a download entry for the current page, with duplicates blocked by
     * name through DownloadManager.netdiskTasks. The size is stored via setAccessTime, matching
     * the length convention used elsewhere in this class. Playable files open PlayerActivity
     * instead.
     */
    private void openNetdiskFile(CloudFileInfo info) {
        if (!info.playable) {
            if (DownloadManager.netdiskTasks.get(info.name) != null) {
                // the url has been resolved before, do not spam users's simultaneously
                return;
            }

            downloadButton.startAnimation(HomeHelper.createShakeAnimation(4));
            // Download file
            String webViewUrl = webView.getUrl();

            DownloadManager.netdiskTasks.put(info.name, info);
            AlogLogger.info(TAG, "onUserFileAction: added filename: " + info.name + ", pageUrl: " + webViewUrl);
            FileEntry fileInfo = new FileEntry(
                    webViewUrl,
                    info.url,
                    info.name,
                    1,
                    System.currentTimeMillis());
            fileInfo.setAccessTime(info.size);

            List<FileEntry> infoList = DownloadManager.cache.get(webViewUrl);
            if (infoList == null) {
                infoList = new ArrayList<>();
            }
            infoList.add(fileInfo);

            DownloadManager.getInstance().putCache(webView.getUrl(), infoList);
            downloadButton.setImageResource(R.drawable.ic_download_able);
        } else {
            // Play online
            final Intent intent = new Intent(getActivity(), PlayerActivity.class);
            intent.putExtra("http_path", info.url);
            intent.putExtra("from", 105);
            intent.putExtra("file_protocol", "HTTP");
            intent.putExtra("file_name", info.name);
            intent.putExtra("is_video", MediaFileUtils.getFileType(info.name) == 4);
            intent.putExtra("netdisk", true);
            // The player receives a new CloudFileInfo built from info through the static
            // PlayerHolder.controller before the activity starts.
            PlayerHolder.controller = new CloudFileInfo(info);
            startActivity(intent);
        }
    }

    private boolean isOwnSitePage() {
        String url = webView.getUrl();
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            url = "http://" + url;
        }

        try {
            URL curUrl = new URL(url);
            // this also covers the mobile site
            if (curUrl.getHost().contains("videosite.example")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Length rules: -1 is always accepted. A negative limit becomes 50 MiB (52,428,800 bytes) on
     * own-site pages and means accept elsewhere. A limit of 0 means no limit. Otherwise the length
     * must be positive and at most the limit; for example, 60 MiB under a 50 MiB limit is
     * rejected, and so is a length of 0.
     */
    private boolean isValidVideoByLength(long contentLength) {
        String url = webView.getUrl();
        long limitLength = AmoebaDownloadHelper.getInstance().getSizeLimit(url);
        AlogLogger.debug(TAG, "isValidVideoByLength: url: " + url + ", limitLength: " + limitLength + ", contentLength: " + contentLength);
        if (contentLength == -1) {
            // no length found, always accept
            return true;
        }

        // set robust fallback, take 50M length for the own site only
        if (limitLength < 0) {
            if (isOwnSitePage()) {
                limitLength = 50 * 1024 * 1024;
                AlogLogger.debug(TAG, "isValidVideoByLength: take default limitLength: " + limitLength);
            } else {
                return true;
            }
        }

        return limitLength == 0 || contentLength > 0 && contentLength <= limitLength;
    }

    /**
     * True for a null URL, for any page outside the own site, and for the own-site feed page.
     * False therefore means an own-site page other than the feed.
     */
    private boolean isLargeFileAllowed(String pageUrl) {
        return (pageUrl == null)
                // if not own site page, then return true explicitly
                || !isOwnSitePage()
                // allow the feeds page
                || pageUrl.contains("m.videosite.example/feed");
    }

    /**
     * Needs a listener set through setBackHomeListener. Loads a blank page and hides the WebView
     * behind the progress bar, so the previous page stops and is no longer shown.
     */
    private void goHome() {
        backHomeListener.onBackHome();
        webView.clearCache(false);
        webView.loadUrl("about:blank");
        webView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        InputUtils.hideKeyboard(getActivity());
    }

    /**
     * Adds a bookmark through a dialog when the current URL has none, updating the icon only on
     * confirm. Otherwise it deletes every bookmark for that URL and shows the uncollected icon.
     */
    private void toggleCollect() {
        QosReporter.getInstance().postItemClick(this.getPageName(getActivity()), this.getPageTag(getActivity()), this.getPageName(getActivity()), TrackingKeys.CLICK_COLLECT);
        if (!FileDbManager.getInstance().hasWebMarkForUrl(webView.getUrl())) {
            AddWebmarkDialog dialog = AddWebmarkDialog.newInstance(webView.getUrl(), webView.getTitle());
            dialog.setListener(new AddWebmarkDialog.Listener() {
                @Override
                public void onConfirm(String title, String url) {
                    FileDbManager.getInstance().saveWebMark(new ItemInfo(title, url, 100, "", 0));
                    ToastUtil.showShortToast(getContext(), getString(R.string.collect_succ));
                    collectButton.setImageResource(R.drawable.ic_collected);
                    InputUtils.hideKeyboard(getActivity());
                }

                @Override
                public void onCancel() {
                    InputUtils.hideKeyboard(getActivity());
                }
            });
            dialog.show(getFragmentManager(), "add");
        } else {
            FileDbManager.getInstance().deleteWebMarksByUrl(webView.getUrl());
            ToastUtil.showShortToast(getContext(), getString(R.string.collect_cancel));
            collectButton.setImageResource(R.drawable.ic_collect);
        }
    }

    /**
     * Public entry for back handling. It first records the tracking page and closes the suggestion
     * popup, then steps back in WebView history if possible, else goes home.
     */
    public void goBackOrHome() {
        PrefsHolder.getInstance().setS2(TrackingKeys.RPAGE_WEB);
        PrefsHolder.getInstance().setS3(TrackingKeys.RPAGE_WEB);
        QosReporter.getInstance().postTimeQos(TrackingKeys.RPAGE_WEB, "");

        if (suggestPopup != null) {
            suggestPopup.dismiss();
        }

        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            goHome();
        }
    }

    /**
     * Text containing the share tip string, or ending in ".wpenc", is handed to
     * extractWpencContent. A non-null result opens the player directly. Any exception is treated
     * as not a share.
     */
    private boolean tryOpenPlayerShare(String text) {
        try {
            if (text != null && (text.contains(getString(R.string.online_or_http_share_text_tip))
                    || text.endsWith(".wpenc"))) {
                String url = InputUtils.extractWpencContent(text);
                if (url != null) {
                    PlayLauncher.openUrl(getActivity(), 100, url);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void searchOrOpenUrl(String input) {
        if (TextUtils.isEmpty(input)) {
            return;
        }

        String url = EncryptUtil.decodeBase64(input);
        if (!TextUtils.isEmpty(url) && (url.toLowerCase().startsWith("http://")
                || url.toLowerCase().startsWith("https://"))) {
            input = url;
        }

        // Clearing focus here makes fetchSuggestions skip any check still pending, so no popup
        // appears over the loading page.
        urlInput.clearFocus();
        boolean isPlayerShare = tryOpenPlayerShare(input);
        if (isPlayerShare) {
            // already opened a target player-shared url
            return;
        }

        MyWebViewClient.doUaInjection(webView, input);
        urlInput.setText(input);

        QosReporter.getInstance().postPlayerStart(TrackingKeys.RPAGE_WEB, TrackingKeys.RPAGE_WEB, "", "");
        if (StringUtil.isUrl(input) || input.startsWith("http")) {
            // check if begins with "http"
            boolean hasHttp = input.startsWith("http:") || input.startsWith("https:");
            if (!hasHttp) {
                // fallback to "http://" as scheme if no protocol text present
                input = "http://" + input;
            }
        } else {
            input = AmoebaDownloadHelper.getInstance().getSearchEngine() + input;
        }
        webView.loadUrl(input);
        QosReporter.getInstance().postPageQos(input, "open");
        AlogLogger.debug(TAG, "searh: open url: " + input);

        InputUtils.hideKeyboard(getActivity());
    }


    @Override
    public String getPageName(Activity activity) {
        return TrackingKeys.RPAGE_WEB_HOME;
    }

    public void setBackHomeListener(BackHomeListener backHomeListener) {
        this.backHomeListener = backHomeListener;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes the WebView and releases audio focus only when the host is HomeActivity, the
        // download tab is selected and its toolbar is hidden. Icons are refreshed through
        // onPageLoaded in all cases.
        if (getActivity() instanceof HomeActivity) {
            if (((HomeActivity) getActivity()).selectedNavId == R.id.navigation_download) {
                if (((HomeActivity) getActivity()).toolbar.getVisibility() != View.VISIBLE) {
                    webView.onResume();
                    abandonAudioFocus();
                }
            }
        }

        onPageLoaded();
    }

    @Override
    public void onPause() {
        // Pausing stops the page's media. Taking audio focus here is paired with abandonAudioFocus
        // when the page is shown again.
        webView.onPause();
        requestAudioFocus();
        super.onPause();
    }

    /**
     * Lets the host switch the page on and off. Calls made before the view exists are ignored.
     */
    public void setActiveState(boolean activeState) {
        if (webView == null) {
            return;
        }

        if (activeState) {
            webView.onResume();
            abandonAudioFocus();
        } else {
            webView.onPause();
            requestAudioFocus();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            webView.onPause();
            requestAudioFocus();
        } else {
            webView.onResume();
            abandonAudioFocus();
        }
    }

    /**
     * Also called from onResume, so it must tolerate an unchanged page. The URL field is filled
     * only when there is history to go back to. The collect and download icons are recomputed from
     * the database and the cache for the current URL.
     */
    private void onPageLoaded() {
        String url = webView.getUrl();
        if (webView.canGoBack()) {
            urlInput.setText(url);
        }
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        if (clearHistoryOnLoad) {
            webView.clearHistory();
        }
        clearHistoryOnLoad = false;

        // Check whether current collected
        collectButton.setImageResource(FileDbManager.getInstance().hasWebMarkForUrl(webView.getUrl()) ? R.drawable.ic_collected :
                R.drawable.ic_collect);
        downloadButton.setImageResource(DownloadManager.cache.get(webView.getUrl()) != null &&
                DownloadManager.cache.get(webView.getUrl()).size() > 0 ? R.drawable.ic_download_able :
                R.drawable.ic_download_disable);

        // Inject netdisk js if possible
        if (!TextUtils.isEmpty(url) && url.contains("pan.baidu.com")) {
            if (!TextUtils.isEmpty(netdiskJs)) {
                if (ConfigUtil.isNetdiskDownloadOpen()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        AlogLogger.info(TAG, "onPageLoaded: evaluateJavascript netdisk");
                        webView.evaluateJavascript(netdiskJs, null);
                    } else {
                        AlogLogger.info(TAG, "onPageLoaded: loadUrl netdisk");
                        webView.loadUrl(netdiskJs);
                    }
                } else {
                    AlogLogger.info(TAG, "onPageLoaded: netdisk download not enabled");
                }
            }
        }

        // shouldShowGuide returns true only once ever, so the guide appears on the first finished
        // page load.
        if (shouldShowGuide(getActivity())) {
            downloadGuideView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Does nothing while the fragment is resumed. It obtains the audio manager and listener, then
     * requests transient music-stream focus. Focus changes reach onAudioFocusChanged.
     */
    private void requestAudioFocus() {
        if(isResumed()) {
            return;
        }

        if (getActivity() != null) {
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            focusListener = (focusChange) -> onAudioFocusChanged(focusChange);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 && audioManager != null) {
            // 重试 10 次
            int retryCount = 0;
            // The request is retried back to back with no delay. retryCount reaches 10 after ten
            // refused calls and the loop stops, so at most ten requests are made.
            while (audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                retryCount++;
                if (retryCount >= 10) {
                    break;
                }
            }
        }
    }

    /**
     * Releases only focus taken by an earlier requestAudioFocus. The manager is then nulled, so a
     * repeated call does nothing.
     */
    private void abandonAudioFocus() {
        if(isResumed()) {
            return;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 && audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
            audioManager = null;
        }
    }

    private static void onAudioFocusChanged(int focusChange) {
    }

    /**
     * Request code 130 ties the chooser result to the WebView callback handled in
     * onActivityResult.
     */
    private void openFileChooser() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(
                Intent.createChooser(i, "File Chooser"),
                130);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AlogLogger.debug(TAG, "onActivityResult: resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 130) {
            Uri uri = null;
            if (data != null && resultCode == Activity.RESULT_OK) {
                uri = data.getData();
            }
            if (uri != null) {
                String path = UriUtils.getPath(getContext(), uri);
                if (TextUtils.isEmpty(path)) {
                    clearFileCallbacks();
                    return;
                }
                File file = new File(path);
                if (file.exists() && file.isFile()) {
                    // Nondirect increase
                    QosReporter.getInstance().postNonSniffUpDown(StringUtil.getHost(webView.getUrl()),
                            true, StringUtil.getFileExtension(path));

                    uri = Uri.fromFile(file);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (this.fileCallbackArray != null && uri != null) {
                            this.fileCallbackArray.onReceiveValue(new Uri[]{uri});
                            this.fileCallbackArray = null;
                            return;
                        }
                    } else {
                        if (this.fileCallback != null && uri != null) {
                            this.fileCallback.onReceiveValue(uri);
                            this.fileCallback = null;
                            return;
                        }
                    }
                }
            } else {
                AlogLogger.debug(TAG, "onActivityResult: result is null");
            }

            clearFileCallbacks();

            return;
        }
    }

    /**
     * Completes any pending chooser callback with null and drops it, so no callback is left
     * unanswered.
     */
    private void clearFileCallbacks() {
        if (fileCallbackArray != null) {
            fileCallbackArray.onReceiveValue(null);
            fileCallbackArray = null;
        }

        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    /**
     * Returns true exactly once per install: the first call flips "First" in the "downloadGuide"
     * preferences to false. A null context returns false without touching the preferences.
     */
    public static boolean shouldShowGuide(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences("downloadGuide", Context.MODE_PRIVATE);
        Boolean first = sp.getBoolean("First", true);
        if (first) {
            sp.edit().putBoolean("First", false).apply();

            return true;
        }
        return false;
    }
}
