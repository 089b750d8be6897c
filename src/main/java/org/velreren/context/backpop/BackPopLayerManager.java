/*
 * Shows a floating "back to the calling app" layer over this app's activities after it is launched
 * by a link that names a return target. Lifecycle callbacks read each new activity's intent URI
 * for the return action, label, package and sid. A background parse turns a JSON array of per-app
 * entries into a map keyed by sid and by package, and the matching entry fills the shared
 * BackPopupInfo. All showing and hiding runs through a main-looper Handler that builds or reuses a
 * BackPopupWindow on the activity's decor view and wires up close, return, fling and drag
 * handling. Close and position changes are broadcast so every process's instance stays in step,
 * and a sub-process copies the main process's info once through a content provider.
 */
package org.velreren.context.backpop;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velreren.android.debuglog.DebugLog;
import org.velreren.basecore.storage.StreamUtils;
import org.velreren.basecore.storage.prefs.SharedPreferenceManager;
import org.velreren.basecore.sp.CoreExceptionReporter;
import org.velreren.basecore.sp.SharedPreferenceUtils;
import org.velreren.context.QyContext;
import org.velreren.context.utils.ContextHelper;
import org.velreren.context.provider.QyContextProvider;
import org.velreren.android.filecache.StringUtils2;
import com.velreren.baselib.display.ScreenSize;

/**
 * Process-wide singleton; every field below is state shared between the lifecycle callbacks, the
 * background JSON parse and the main-thread Handler.
 */
public class BackPopLayerManager {
    /**
     * App-private broadcast actions; this class both sends them and listens for them, so a close
     * or a drag in one process updates the instance in any other process that registered the
     * receiver.
     */
    private static final String ACTION_LAYER_CLOSED = "action_layer_closed";
    private static final String ACTION_LAYER_POSITION_CHANGED = "action_layer_position_changed";


    /**
     * Lazily created by getInstance; static, so there is one instance per app process.
     */
    private static BackPopLayerManager instance;
    /**
     * Fallback lookup key into entries, used when sourceId finds nothing.
     */
    private String packageName;
    /**
     * Primary lookup key into entries; an empty value makes updateBackPopInfo skip the update.
     */
    private String sourceId;
    /**
     * Filled on a background thread and read on the main thread, hence the concurrent map; one
     * AppEntry can sit under two keys, its sid and its package name.
     */
    private Map<String, AppEntry> entries;
    /**
     * Decor view of the activity the layer should appear on; null means nothing should be shown,
     * and the Handler checks it before showing.
     */
    private View anchorView;
    private LifecycleListener lifecycleListener;
    private GestureDetector gestureDetector;
    private Listener listener;
    /**
     * Single info object mutated in place by the intent handler, the parser, the drag handler and
     * the receiver; its priority field is used as the layer's horizontal offset and topMargin as
     * its vertical position.
     */
    private BackPopupInfo backPopInfo;

    /**
     * Directory that holds local logo and background images and the local config file; empty until
     * init resolves it.
     */
    private String resDir;
    /**
     * True while the stored preference JSON has not yet been parsed successfully; parseJsonConfig
     * sets it to false after a parse of that JSON, so later inits skip re-parsing.
     */
    private boolean switchEnabled = true;
    /**
     * Guards registerCallbacks so lifecycle callbacks and the receiver are registered only once
     * per instance.
     */
    private boolean prepared = false;
    /**
     * Result of hasValidTarget after an intent or a main-process restore; showIfAllowed does
     * nothing while false.
     */
    private boolean allowShow = false;
    /**
     * Class name of the activity whose intent enabled the layer, and its coarse type from
     * getLaunchType; used when the layer is shown only on its launch page.
     */
    private String launchPage = "";
    private String launchPageType = "";
    /**
     * Set to true when the window is dismissed and back to false when it is shown.
     */
    private boolean dismissed = false;

    /**
     * Current window, or null; dismissPopup nulls it so the next show builds a new one for the new
     * anchor.
     */
    private BackPopupWindow popupWindow;

    private BackPopLayerManager() {
        backPopInfo = new BackPopupInfo();
        // Horizontal offset starts at 0, the same value the drag and animation code returns it to.
        backPopInfo.priority = 0;
        entries = new ConcurrentHashMap<>();
        lifecycleListener = new LifecycleListener();
    }

    /**
     * Check-then-create with no locking, so the first call should come from the main thread.
     */
    public static BackPopLayerManager getInstance() {
        if (instance == null) {
            instance = new BackPopLayerManager();
        }
        return instance;
    }

    /**
     *  获取底座浮层信息
     */
    public BackPopupInfo getBackPopInfo() {
        return backPopInfo;
    }

    /**
     * Can run several times per launch, because setSourceId and setPackageName both call it; later
     * calls only re-resolve the directory and re-run the parse or the info update.
     */
    public void init(final Context context) {
        // Registration happens once; prepared stays true afterwards and also lets reloadFromSwitch
        // proceed.
        if (!prepared) {
            registerCallbacks(context);
        }
        prepared = true;
        // The stored base path is resolved to its "thirdapp" subfolder when that folder exists,
        // otherwise it is used as is.
        String resPath = SharedPreferenceUtils.getString(context, "third_app_res_dir", "");
        resDir = resolveResDir(resPath);
        DebugLog.debug("BackPopLayerManager", "prepare data, res dir=", resDir);
        // Once the preference JSON has been parsed, entries is already filled, so only the info is
        // refreshed, synchronously on the caller's thread.
        if (!switchEnabled) {
            updateBackPopInfo();
        } else {
            // Parsing reads preferences and possibly a file, so it runs off the calling thread;
            // true allows falling back to the local or built-in config when the preference value
            // is empty.
            ContextHelper.runAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        parseJsonConfig(context, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, "BackPopLayerManager");
        }
    }

    /**
     * Registers the activity callbacks on the Application and the receiver on the application
     * context, so both outlive any single activity.
     */
    private void registerCallbacks(Context context) {
        Context appContext = context.getApplicationContext();
        // When the application context is not an Application, no lifecycle callbacks are
        // registered and the layer is driven only by explicit calls.
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(lifecycleListener);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.velreren.video.action.ENTER_BACKGROUND");
        filter.addAction(ACTION_LAYER_POSITION_CHANGED);
        filter.addAction(ACTION_LAYER_CLOSED);
        // Android 13 and later take an export flag for runtime receivers; not-exported keeps
        // delivery to this app's own broadcasts, which is all the receiver handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
    }

    /**
     *  重新读取底座数据
     */
    private void reloadFromSwitch(final Context context) {
        // Unlike init this passes false, so an empty preference value does not fall back to local
        // data and entries keeps its current contents.
        if (!prepared) {
            return;
        }
        if (!switchEnabled) {
            return;
        }
        DebugLog.verbose("BackPopLayerManager", "try reload data from fusion switch: ");
        ContextHelper.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    parseJsonConfig(context, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, "BackPopLayerManager");
    }


    /**
     *  如果fusion获取到的Switch为空
     *  则从本地目录里获取底座数据
     */
    private String loadLocalJson() {
        // Returns the "back_3rdapp" string from the JSON object in resDir/third_app_config; on a
        // missing directory, a missing or empty file, unparsable JSON or an empty field it returns
        // the same built-in JSON array instead, so the result is never empty.
        DebugLog.verbose("BackPopLayerManager", "json from fusion switch is empty, load from old local data");
        // With an empty resDir this is a relative path that normally does not exist, which leads
        // to the built-in default below.
        File dir = new File(resDir);
        if (dir.exists() && dir.isDirectory()) {
            File file = new File(dir, "third_app_config");
            if (file.exists() && file.isFile()) {
                String thirdAppConfig = StreamUtils.readFileToString(file.getAbsolutePath());
                if (TextUtils.isEmpty(thirdAppConfig)) {
                    DebugLog.verbose("BackPopLayerManager", "json config is empty, just return");
                    return "[{\"content\":\"返回百度\",\"logo\":\"http:\\/\\/img0.example\\/logo1.png\",\"sid\":\"c806e7c6\",\"display_page\":\"1\",\"package\":\"com.baidu.searchbox\",\"bundle_id\":\"com.baidu.BaiduMobile\",\"show_close\":\"0\",\"show_slideclose\":\"1\"},{\"content\":\"浏览器\",\"sid\":\"9a06d7c3\",\"display_page\":\"1\",\"package\":\"com.android.browser\",\"show_close\":\"0\"},{\"content\":\"返回vivo\",\"sid\":\"m16vpomd\",\"display_page\":\"1\",\"package\":\"com.vivo.browser\",\"show_close\":\"1\"},{\"content\":\"聚好看\",\"sid\":\"KPTTG3wT\",\"display_page\":\"1\",\"package\":\"com.hisense.ms.fly2tv\",\"bundle_id\":\"com.hisense.HsShare3P5\",\"show_close\":\"1\"},{\"content\":\"返回百度\",\"logo\":\"http:\\/\\/img2.example\\/logo2.png\",\"sid\":\"4271d881\",\"display_page\":\"1\",\"package\":\"com.baidu.searchbox\",\"bundle_id\":\"com.baidu.BaiduMobile\",\"show_close\":\"0\",\"show_slideclose\":\"1\",\"logo_webp\":\"http:\\/\\/img2.example\\/logo2.webp\"},{\"content\":\"好看视频\",\"sid\":\"upo2v0gw\",\"display_page\":\"1\",\"package\":\"com.baidu.haokan\",\"bundle_id\":\"com.baidu.haokan\",\"show_close\":\"1\"},{\"content\":\"返回百度\",\"logo\":\"http:\\/\\/img3.example\\/logo3.png\",\"sid\":\"Ud8EhFwf\",\"display_page\":\"1\",\"package\":\"com.baidu.searchbox.lite\",\"bundle_id\":\"com.baidu.BaiduMobileInfo\",\"show_close\":\"0\",\"show_slideclose\":\"1\",\"logo_webp\":\"http:\\/\\/img3.example\\/logo3.webp\"}]";

                }
                String jsonStr = "";
                try {
                    // A parse failure is ignored on purpose: jsonStr stays empty and the check
                    // below swaps in the built-in default.
                    JSONObject configJson = new JSONObject(thirdAppConfig);
                    jsonStr = configJson.optString("back_3rdapp");
                } catch (JSONException e) {
                }
                if (TextUtils.isEmpty(jsonStr)) {
                    return "[{\"content\":\"返回百度\",\"logo\":\"http:\\/\\/img0.example\\/logo1.png\",\"sid\":\"c806e7c6\",\"display_page\":\"1\",\"package\":\"com.baidu.searchbox\",\"bundle_id\":\"com.baidu.BaiduMobile\",\"show_close\":\"0\",\"show_slideclose\":\"1\"},{\"content\":\"浏览器\",\"sid\":\"9a06d7c3\",\"display_page\":\"1\",\"package\":\"com.android.browser\",\"show_close\":\"0\"},{\"content\":\"返回vivo\",\"sid\":\"m16vpomd\",\"display_page\":\"1\",\"package\":\"com.vivo.browser\",\"show_close\":\"1\"},{\"content\":\"聚好看\",\"sid\":\"KPTTG3wT\",\"display_page\":\"1\",\"package\":\"com.hisense.ms.fly2tv\",\"bundle_id\":\"com.hisense.HsShare3P5\",\"show_close\":\"1\"},{\"content\":\"返回百度\",\"logo\":\"http:\\/\\/img2.example\\/logo2.png\",\"sid\":\"4271d881\",\"display_page\":\"1\",\"package\":\"com.baidu.searchbox\",\"bundle_id\":\"com.baidu.BaiduMobile\",\"show_close\":\"0\",\"show_slideclose\":\"1\",\"logo_webp\":\"http:\\/\\/img2.example\\/logo2.webp\"},{\"content\":\"好看视频\",\"sid\":\"upo2v0gw\",\"display_page\":\"1\",\"package\":\"com.baidu.haokan\",\"bundle_id\":\"com.baidu.haokan\",\"show_close\":\"1\"},{\"content\":\"返回百度\",\"logo\":\"http:\\/\\/img3.example\\/logo3.png\",\"sid\":\"Ud8EhFwf\",\"display_page\":\"1\",\"package\":\"com.baidu.searchbox.lite\",\"bundle_id\":\"com.baidu.BaiduMobileInfo\",\"show_close\":\"0\",\"show_slideclose\":\"1\",\"logo_webp\":\"http:\\/\\/img3.example\\/logo3.webp\"}]";
                } else {
                    return jsonStr;
                }
            } else {
                DebugLog.verbose("BackPopLayerManager", "json file not exist or not a file");
                return "[{\"content\":\"返回百度\",\"logo\":\"http:\\/\\/img0.example\\/logo1.png\",\"sid\":\"c806e7c6\",\"display_page\":\"1\",\"package\":\"com.baidu.searchbox\",\"bundle_id\":\"com.baidu.BaiduMobile\",\"show_close\":\"0\",\"show_slideclose\":\"1\"},{\"content\":\"浏览器\",\"sid\":\"9a06d7c3\",\"display_page\":\"1\",\"package\":\"com.android.browser\",\"show_close\":\"0\"},{\"content\":\"返回vivo\",\"sid\":\"m16vpomd\",\"display_page\":\"1\",\"package\":\"com.vivo.browser\",\"show_close\":\"1\"},{\"content\":\"聚好看\",\"sid\":\"KPTTG3wT\",\"display_page\":\"1\",\"package\":\"com.hisense.ms.fly2tv\",\"bundle_id\":\"com.hisense.HsShare3P5\",\"show_close\":\"1\"},{\"content\":\"返回百度\",\"logo\":\"http:\\/\\/img2.example\\/logo2.png\",\"sid\":\"4271d881\",\"display_page\":\"1\",\"package\":\"com.baidu.searchbox\",\"bundle_id\":\"com.baidu.BaiduMobile\",\"show_close\":\"0\",\"show_slideclose\":\"1\",\"logo_webp\":\"http:\\/\\/img2.example\\/logo2.webp\"},{\"content\":\"好看视频\",\"sid\":\"upo2v0gw\",\"display_page\":\"1\",\"package\":\"com.baidu.haokan\",\"bundle_id\":\"com.baidu.haokan\",\"show_close\":\"1\"},{\"content\":\"返回百度\",\"logo\":\"http:\\/\\/img3.example\\/logo3.png\",\"sid\":\"Ud8EhFwf\",\"display_page\":\"1\",\"package\":\"com.baidu.searchbox.lite\",\"bundle_id\":\"com.baidu.BaiduMobileInfo\",\"show_close\":\"0\",\"show_slideclose\":\"1\",\"logo_webp\":\"http:\\/\\/img3.example\\/logo3.webp\"}]";
            }
        } else {
            DebugLog.debug("BackPopLayerManager", "res dir not exist or not a directory, ", dir);
            return "[{\"content\":\"返回百度\",\"logo\":\"http:\\/\\/img0.example\\/logo1.png\",\"sid\":\"c806e7c6\",\"display_page\":\"1\",\"package\":\"com.baidu.searchbox\",\"bundle_id\":\"com.baidu.BaiduMobile\",\"show_close\":\"0\",\"show_slideclose\":\"1\"},{\"content\":\"浏览器\",\"sid\":\"9a06d7c3\",\"display_page\":\"1\",\"package\":\"com.android.browser\",\"show_close\":\"0\"},{\"content\":\"返回vivo\",\"sid\":\"m16vpomd\",\"display_page\":\"1\",\"package\":\"com.vivo.browser\",\"show_close\":\"1\"},{\"content\":\"聚好看\",\"sid\":\"KPTTG3wT\",\"display_page\":\"1\",\"package\":\"com.hisense.ms.fly2tv\",\"bundle_id\":\"com.hisense.HsShare3P5\",\"show_close\":\"1\"},{\"content\":\"返回百度\",\"logo\":\"http:\\/\\/img2.example\\/logo2.png\",\"sid\":\"4271d881\",\"display_page\":\"1\",\"package\":\"com.baidu.searchbox\",\"bundle_id\":\"com.baidu.BaiduMobile\",\"show_close\":\"0\",\"show_slideclose\":\"1\",\"logo_webp\":\"http:\\/\\/img2.example\\/logo2.webp\"},{\"content\":\"好看视频\",\"sid\":\"upo2v0gw\",\"display_page\":\"1\",\"package\":\"com.baidu.haokan\",\"bundle_id\":\"com.baidu.haokan\",\"show_close\":\"1\"},{\"content\":\"返回百度\",\"logo\":\"http:\\/\\/img3.example\\/logo3.png\",\"sid\":\"Ud8EhFwf\",\"display_page\":\"1\",\"package\":\"com.baidu.searchbox.lite\",\"bundle_id\":\"com.baidu.BaiduMobileInfo\",\"show_close\":\"0\",\"show_slideclose\":\"1\",\"logo_webp\":\"http:\\/\\/img3.example\\/logo3.webp\"}]";
        }
    }


    /**
     * Synchronized so the async runs started by init and reloadFromSwitch never clear and refill
     * entries at the same time.
     */
    private synchronized void parseJsonConfig(Context context, boolean loadLocalIfEmpty) throws JSONException {

        // Re-checked here because a run queued earlier may start after another run has already
        // parsed the preference JSON.
        if (!switchEnabled) {
            DebugLog.verbose("BackPopLayerManager", "No need to loadJsonConfig");
            return;
        }

        String jsonStr = SharedPreferenceManager.forContext(context).getString("third_app_float_json", "");
        boolean isLocal = false;
        // isLocal marks that the preference value was empty, whether or not local data was then
        // loaded.
        if (TextUtils.isEmpty(jsonStr)) {
            isLocal = true;
            if (loadLocalIfEmpty) {
                DebugLog.verbose("BackPopLayerManager", "json from fusion switch is empty, use local json config");
                jsonStr = loadLocalJson();
            }
        }
        // Only reachable as empty when loadLocalIfEmpty is false, since loadLocalJson never
        // returns an empty string; entries is left untouched.
        if (TextUtils.isEmpty(jsonStr)) {
            DebugLog.verbose("BackPopLayerManager", "json str is empty......");
            return;
        }

        // Throws JSONException for text that is not a JSON array; callers catch it, and entries
        // then keeps its previous contents because it is only cleared after this line.
        JSONArray jsonArray = new JSONArray(jsonStr);
        DebugLog.verbose("BackPopLayerManager", "parse json data start......");
        // Clearing before refilling drops entries that the new config no longer lists.
        entries.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (json != null) {
                AppEntry entry = new AppEntry();
                entry.sid = json.optString("sid", "");
                entry.fSid = json.optString("f_sid", "");
                entry.packageName = json.optString("package", "");
                entry.background = json.optString("background", "");
                entry.logo = json.optString("logo", "");
                entry.content = json.optString("content", "");
                // Flags arrive as strings and count as true only when equal to "1"; a missing
                // show_slideclose defaults to true, while the other two default to false.
                entry.showClose = json.optString("show_close", "0").equals("1");
                entry.showSlideClose = json.optString("show_slideclose", "1").equals("1");
                entry.displayPage = json.optString("display_page", "0").equals("1");
                // An entry without a sid is keyed by its package; for example
                // {"package":"com.example.app"} ends up stored only under "com.example.app".
                if (TextUtils.isEmpty(entry.sid)) {
                    entry.sid = entry.packageName;
                }
                // Entries with neither sid nor package are dropped, and a later entry with the
                // same key replaces an earlier one.
                if (!TextUtils.isEmpty(entry.sid)) {
                    entries.put(entry.sid, entry);
                }
                if (!TextUtils.isEmpty(entry.packageName)) {
                    entries.put(entry.packageName, entry);
                }
            }
        }
        // After a preference-based parse this turns switchEnabled off, stopping further parses;
        // after a local fallback it stays on, so the next init or activity creation tries the
        // preference value again.
        switchEnabled = isLocal;
        DebugLog.verbose("BackPopLayerManager", "parse json data end......isLocal: " + isLocal);
        // Runs on the background thread; the actual window update is handed to the main thread
        // through the Handler at the end of updateBackPopInfo.
        updateBackPopInfo();
    }

    private String resolveResDir(String resPath) {
        if (TextUtils.isEmpty(resPath)) {
            return "";
        }
        // Example: a stored path "/data/res" becomes "/data/res/thirdapp" if that folder exists,
        // otherwise it stays "/data/res".
        File dir = new File(resPath, "thirdapp");
        if (dir.exists() && dir.isDirectory()) {
            resPath = dir.getAbsolutePath();
        }
        return resPath;
    }

    /**
     *  更新底座信息
     */
    private void updateBackPopInfo() {
        if (TextUtils.isEmpty(sourceId)) { // 没有 mapping，不需要展示
            DebugLog.verbose("BackPopLayerManager", "mSourceId is emtpy, no need to update backPopInfo");
            return;
        }
        // Lookup order is sourceId first, then packageName; because entries are keyed by both sid
        // and package, a sourceId that is really a package name still matches.
        AppEntry entry = entries.get(sourceId);
        if (entry == null && !TextUtils.isEmpty(packageName)) {
            entry = entries.get(packageName);
        }

        if (entry != null) {
            if (!TextUtils.isEmpty(entry.packageName)) {
                backPopInfo.setPackageName(entry.packageName);
                DebugLog.info("BackPopLayerManager", "update back pop info with packagename:", entry.packageName);
            }
            // fSid is copied as the subtitle unconditionally, so a missing f_sid clears any
            // previous subtitle to an empty string.
            backPopInfo.setSubTitle(entry.fSid);
            // For this one sid the intent handler takes content from the URL's btn_name, and the
            // config content must not overwrite it.
            if (!"9OveQPGl".equals(sourceId)) {
                // 场景 9OveQPGl 通过url获取内容和待办按钮名称
                backPopInfo.setContent(entry.content);
            }
            // A logo starting with "http" is kept as a URL in guideText for the window to load;
            // anything else is treated as a file name under resDir.
            if (!TextUtils.isEmpty(entry.logo) && entry.logo.startsWith("http")) {
                backPopInfo.setGuideText(entry.logo);
            } else {
                // An empty logo name resolves to resDir itself, which fails isFile, so no logo is
                // set.
                File file = new File(resDir, entry.logo);
                if (file.exists() && file.isFile()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (bitmap != null) {
                        BitmapDrawable logo = new BitmapDrawable(bitmap);
                        backPopInfo.setLogo(logo);
                    }
                }
            }
            // Same file lookup for the background; a missing or undecodable file leaves any
            // earlier icon in place.
            File file = new File(resDir, entry.background);
            if (file.exists() && file.isFile()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    BitmapDrawable bg = new BitmapDrawable(bitmap);
                    backPopInfo.setIcon(bg);
                }
            }
            // The display flags always come from the config entry, overriding values copied from
            // the main process or an intent.
            backPopInfo.showClose = entry.showClose;
            backPopInfo.showSlideClose = entry.showSlideClose;
            backPopInfo.displayAll = entry.displayPage;
        }
        DebugLog.debug("BackPopLayerManager", "updateBackPopInfo end, ", backPopInfo.toString());
        // The literal 3 is MSG_POP_INFO_UPDATE; sending it to the main-looper Handler refreshes an
        // already anchored window on the UI thread.
        handler.sendEmptyMessage(3);
    }

    /**
     *  主进程更新底座数据
     */
    private void restoreFromMainProcess(Context context) {
        // 主进程信息更新
        BackPopupInfo info = (BackPopupInfo) QyContextProvider.getData(context, "backpop_info");
        // The main process may not have published info yet; in that case this process shows
        // nothing until an intent of its own enables it.
        if (info == null) {
            return;
        }
        DebugLog.verbose("BackPopLayerManager", "update backpop info from main process");
        Context appContext = ContextHelper.getApplicationContext(context);
        String action = info.action;
        String content = info.content;
        String packageName = info.packageName;
        String sourceId = info.sourceId;
        // Same rules as handleIntentData: action and content are applied only as a pair.
        if (!StringUtils2.isNullString(action) && !StringUtils2.isNullString(content)) {
            setActionAndContent(action, content);
        } else {
            DebugLog.error("BackPopLayerManager", "obtain back pop info failed for action is null or content is null");
        }

        // setPackageName and setSourceId ignore empty values, and each calls init, which reparses
        // or refreshes with the restored keys.
        if (!StringUtils2.isNullString(packageName) ||
                !StringUtils2.isNullString(sourceId)) {
            setPackageName(appContext, packageName);
            setSourceId(appContext, sourceId);
            setAction(action);
        }
        backPopInfo.showClose = info.showClose;
        backPopInfo.showSlideClose = info.showSlideClose;
        backPopInfo.displayAll = info.displayAll;
        // Copies the main process's horizontal offset and vertical position, so the layer
        // reappears where it was last placed.
        backPopInfo.priority = info.priority;
        backPopInfo.setTopMargin(info.getTopMargin());
        // Computed after all fields are copied, so the restored target decides whether this
        // process may show the layer.
        allowShow = backPopInfo.hasValidTarget();
    }

    /**
     * Reads the return target from the intent's data URI; intents without data leave all state
     * unchanged, so an earlier target stays active.
     */
    public void handleIntentData(final Activity activity, Intent intent) {
        if (intent == null || intent.getData() == null) {
            return;
        }
        Uri data = intent.getData();
        String action = "";
        String content = data.getQueryParameter("content");
        String packageName = "";
        String sourceId = "";

        // Action is taken from the first non-empty of the "deeplink", "action" and "backurl"
        // parameters.
        action = data.getQueryParameter("deeplink");
        if (TextUtils.isEmpty(action)) {
            action = data.getQueryParameter("action");
            if (TextUtils.isEmpty(action)) {
                action = data.getQueryParameter("backurl");
                DebugLog.info("BackPopLayerManager", "action from huawei ads backurl:", action);
            } else {
                DebugLog.info("BackPopLayerManager", (Object) "action from action field");
            }
        } else {
            DebugLog.info("BackPopLayerManager", "action from deeplink field:", action);
        }

        if (TextUtils.isEmpty(action)) {
            String backKey = data.getQueryParameter("qiyibackkey");
            DebugLog.info("BackPopLayerManager", (Object) "action with qiyibackkey");
            if (!TextUtils.isEmpty(backKey)) {
                action = data.getQueryParameter(backKey);
                DebugLog.info("BackPopLayerManager", "action from qiyibackkey:" + backKey + ",action:", action);
            } else {
                DebugLog.info("BackPopLayerManager", (Object) "action from qiyibackkey,backkey is null");
            }
        }

        packageName = data.getQueryParameter("package");
        sourceId = data.getQueryParameter("sid");
        // For this sid the action is replaced by the URL-decoded back_url, and the content by the
        // decoded btn_name, the latter only when the decoded action is non-empty.
        if ("9OveQPGl".equals(sourceId)) { // 需要额外获取 content
            String backUrl = data.getQueryParameter("back_url");
            String btnName = data.getQueryParameter("btn_name");
            DebugLog.infoArgs("BackPopLayerManager", "back_url:", backUrl, " btn_name:", btnName);
            if (!TextUtils.isEmpty(backUrl)) {
                try {
                    action = URLDecoder.decode(backUrl, "utf-8");
                    if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(btnName)) {
                        content = URLDecoder.decode(btnName, "utf-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported, so this branch is not expected; it clears both
                    // values so no half-decoded target is stored.
                    action = "";
                    content = "";
                    CoreExceptionReporter.report(e);
                }
            }
        }
        // Action and content are stored only as a pair; with either missing, the previous pair
        // stays in backPopInfo.
        if (!StringUtils2.isNullString(action) && !StringUtils2.isNullString(content)) {
            setActionAndContent(action, content);
        }

        // A URI with a package but no sid also works, since setPackageName uses the package as the
        // sourceId when none is set yet.
        if (!StringUtils2.isNullString(packageName) ||
                !StringUtils2.isNullString(sourceId)) {
            setPackageName(activity, packageName);
            setSourceId(activity, sourceId);
            setAction(action);
        }

        DebugLog.info("BackPopLayerManager", "store back pop info:", data.toString());
        DebugLog.info("BackPopLayerManager", "store back mBackPopupInfo: ", backPopInfo);

        // Each intent with data recomputes permission to show, so a later intent without a usable
        // target turns the layer off.
        allowShow = backPopInfo.hasValidTarget();
        if (allowShow) {
            // The launch page is recorded only when showing is allowed; showIfAllowed compares
            // against it when displayAll is false.
            launchPage = activity.getClass().getName();
            launchPageType = getLaunchType(launchPage);
            notifyInfoChanged(activity);
        }
    }

    private void notifyInfoChanged(final Context context) {
        // Only the main process notifies the provider URI, letting observers in other processes
        // know that new info is available.
        if (QyContext.isMainProcess(context)) {
            context.getContentResolver().notifyChange(QyContextProvider.buildUri(context, "backpop_info"), null);
        }
    }

    private void broadcastPosition(Context context) {
        Intent intent = new Intent(ACTION_LAYER_POSITION_CHANGED);
        // Extras use the same keys and defaults that the receiver reads back.
        intent.putExtra("offsetX", backPopInfo.priority);
        intent.putExtra("offsetY", backPopInfo.getTopMargin());
        context.sendBroadcast(intent);
    }

    /**
     * Maps an activity class name to a coarse page type by suffix, for example
     * "com.example.PlayerActivity" gives "Player" and "com.example.MyWebViewActivity" gives
     * "Webview"; anything unmatched gives "".
     */
    private String getLaunchType(String launchPage) {
        if (TextUtils.isEmpty(launchPage)) {
            return "";
        }
        if (launchPage.endsWith("PlayerActivity")) {
            return "Player";
        } else if (launchPage.endsWith("MainActivity")) {
            return "Home";
        } else if (launchPage.toLowerCase().contains("webview") || launchPage.endsWith("ADActivity")) {
            return "Webview";
        }
        return "";
    }

    /**
     * Empty ids are ignored, so an earlier sourceId is never cleared here; resetState is what
     * clears it.
     */
    public void setSourceId(Context context, String flag) {
        if (TextUtils.isEmpty(flag)) {
            DebugLog.verbose("BackPopLayerManager", "sourceId is empty then return");
            return;
        }
        sourceId = flag;
        backPopInfo.setSourceId(flag);
        // Re-running init lets the config lookup pick up the new key.
        init(context);
    }

    public void setPackageName(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            DebugLog.verbose("BackPopLayerManager", "packageName is empty then return");
            return;
        }
        this.packageName = packageName;
        backPopInfo.setPackageName(packageName);
        // Without a sid the package doubles as the sourceId; for example setPackageName(ctx,
        // "com.example.app") sets both keys to that value.
        if (TextUtils.isEmpty(sourceId)) {
            setSourceId(context, packageName);
        } else {
            init(context);
        }
    }

    public void setAction(String action) {
        backPopInfo.setAction(action);
    }

    /**
     * Unlike setAction, this also overwrites the displayed label.
     */
    public void setActionAndContent(String action, String content) {
        backPopInfo.setAction(action);
        backPopInfo.setContent(content);
    }

    /**
     *  如果允许显示，则显示底座
     */
    public void showIfAllowed(Activity activity, String pageType) {
        // pageType lets a different activity of the same kind as the launch page show the layer;
        // the lifecycle callback passes "" and calls this only when displayAll is set.
        if (allowShow) {
            View rootView = activity.getWindow().getDecorView();
            // displayAll shows the layer on every activity; otherwise it appears only on the
            // launch page or a page of the same type.
            if (backPopInfo.displayAll) {
                attachView(rootView);
            } else {
                if (isSameLaunchPage(activity.getClass().getName(), pageType)) {
                    attachView(rootView);
                } else {
                    DebugLog.verbose("BackPopLayerManager", "launchPage is not same, do not show");
                }
            }
        } else {
            DebugLog.verbose("BackPopLayerManager", "mAllowShow is false, disable it");
        }
    }

    /**
     * True on an exact class match, or when a launch page was recorded and the page types match;
     * an empty pageType therefore matches when the launch page type was also "".
     */
    private boolean isSameLaunchPage(String pageName, String pageType) {
        if (TextUtils.equals(pageName, launchPage)) {
            return true;
        }
        // The non-empty check stops two empty types from matching before any launch page has been
        // recorded.
        if (!TextUtils.isEmpty(launchPage) && TextUtils.equals(pageType, launchPageType)) {
            return true;
        }
        return false;
    }

    /**
     *  将浮层和当前页面DecorView做绑定
     *  PopupWindow必须要绑定到一个View上面才可以正常显示
     */
    public void attachView(View rootView) {
        // Stored before messaging because the Handler reads anchorView when the message runs; a
        // later dismiss nulls it and cancels the effect of a still-pending show.
        anchorView = rootView;
        handler.sendEmptyMessage(MSG_SHOW_BACK_LAYER);
    }

    /**
     * Pause always hides the layer, even when displayAll is set.
     */
    public void dismissOnPause() {
        dismiss(true);
    }

    /**
     *  关闭浮层
     */
    public void dismiss(boolean ifFullscreen) {
        // When displayAll is set, the layer is kept across pages unless ifFullscreen forces it
        // closed.
        boolean shouldDimiss = ifFullscreen || !backPopInfo.displayAll;
        if (shouldDimiss) {
            anchorView = null;
            handler.sendEmptyMessage(MSG_DISMISS_BACK_LAYER);
        } else {
            DebugLog.verbose("BackPopLayerManager", "cannot dismiss due to global show");
        }
    }

    private static final int MSG_SHOW_BACK_LAYER = 1;
    private static final int MSG_DISMISS_BACK_LAYER = 2;
    private static final int MSG_POP_INFO_UPDATE = 3;
    /**
     * Main-looper handler, so messages sent from the background parse or any other thread touch
     * the window only on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_BACK_LAYER:
                    DebugLog.verbose("BackPopLayerManager", "receive MSG_SHOW_BACK_LAYER");
                    if (anchorView != null) {
                        showPopup();
                    }
                    break;

                case MSG_DISMISS_BACK_LAYER:
                    DebugLog.verbose("BackPopLayerManager", "receive MSG_DISMISS_BACK_LAYER");
                    dismissPopup();
                    break;
                // An info update redraws only when an anchor is set; otherwise the new info waits
                // for the next attachView.
                case MSG_POP_INFO_UPDATE:
                    DebugLog.verbose("BackPopLayerManager", "receive MSG_POP_INFO_UPDATE");
                    if (anchorView != null) {
                        showPopup();
                    }
                    break;
            }

        }
    };

    /**
     *  真正执行弹出动作
     */
    private void showPopup() {
        // Reuse is allowed only while the window is showing on the same root view; the window is
        // then refilled in place rather than rebuilt.
        boolean isShown = popupWindow != null &&
                popupWindow.isShowing() && anchorView.getRootView() == popupWindow.getAnchorView();
        if (isShown) {
            // 如果已有弹窗且DecorView相同，则更新PopupWindow即可
            DebugLog.verbose("BackPopLayerManager", "popupwindow is already display in window, just update");
        } else {
            // 如果DecorView发生变化了，则Window变化了,此时应该先关闭再复用
            dismissPopup();
        }
        // buildPopup runs again for a reused window, refreshing text, images and listeners with
        // the current info.
        if (backPopInfo.canShow() && anchorView != null) {
            buildPopup(anchorView.getRootView());
            // View.post defers showing until the anchor's view is attached and the main queue runs
            // the task; the isShowing check avoids showing a reused window twice.
            anchorView.post(new Runnable() {
                @Override
                public void run() {
                    if (popupWindow != null && !popupWindow.isShowing()) {
                        DebugLog.verbose("BackPopLayerManager", "show popupwindow");
                        // priority serves as the x offset and topMargin as the y position for the
                        // window.
                        popupWindow.show(backPopInfo.priority, backPopInfo.getTopMargin());
                        showSlideGuide();
                        dismissed = false;
                        if (listener != null) {
                            listener.onShown();
                        }
                    }
                }
            });
        }
    }

    /**
     *  显示左滑关闭的引导
     */
    private void showSlideGuide() {
        if (anchorView != null) {
            anchorView.post(new Runnable() {
                @Override
                public void run() {
                    // The slide-in guide plays at most once per install: the preference flag is
                    // set right after the first play, and only when slide-to-close is enabled.
                    if (popupWindow != null && popupWindow.isShowing() &&
                            !SharedPreferenceUtils.getBoolean(popupWindow.getContext(), "slide_guide_show", false) &&
                            backPopInfo.showSlideClose) {
                        popupWindow.slideIn();
                        SharedPreferenceUtils.putBoolean(popupWindow.getContext(), "slide_guide_show", true);
                    }
                }
            });
        }
    }

    /**
     * Closing also wipes the target and the listener, so the layer stays hidden until a new intent
     * or restore sets a target.
     */
    private void dismissAndReset() {
        dismissPopup();
        resetState();
    }

    /**
     * Broadcasts after the local reset so every process's instance, including this one through the
     * receiver, also dismisses and resets.
     */
    private void closeAndBroadcast(Context context) {
        dismissAndReset();
        Intent closeIntent = new Intent(ACTION_LAYER_CLOSED);
        context.sendBroadcast(closeIntent);
    }

    /**
     *  创建浮层,所有的事件回调都在这里
     */
    private void buildPopup(final View anchorView) {
        // The package name is passed only when the window is created; a reused window keeps the
        // one it was built with.
        if (popupWindow == null) {
            popupWindow = new BackPopupWindow(anchorView, backPopInfo.packageName);
        }
        // Captured once for the listeners below, which outlive this call.
        final Context context = popupWindow.getContext();
        popupWindow.setContentText(backPopInfo.content);
        // A URL logo takes precedence; the drawable logo is used only when no URL is set.
        if (!TextUtils.isEmpty(backPopInfo.guideText)) {
            popupWindow.setLogoUrl(backPopInfo.guideText);
        } else {
            popupWindow.setLogoDrawable(backPopInfo.logo);
        }
        popupWindow.setBackgroundDrawable(backPopInfo.icon);
        popupWindow.setCloseVisible(backPopInfo.showClose);
        // The listener is called before closeAndBroadcast because resetState nulls the listener
        // field.
        popupWindow.setOnCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCloseClicked(view);
                }
                closeAndBroadcast(context);
            }
        });

        // Opens the calling app through the stored action first, then notifies and closes in every
        // process.
        popupWindow.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backPopInfo.jumpToThirdParty(view.getContext());
                if (listener != null) {
                    listener.onItemClicked(view);
                }
                closeAndBroadcast(context);
            }
        });

        // Rebuilt on every buildPopup so the fling callback reads the current info and context.
        gestureDetector = new GestureDetector(anchorView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float offsetX = e2.getRawX() - e1.getRawX();
                float offsetY = e2.getRawY() - e1.getRawY();
                DebugLog.verbose("BackPopLayerManager", "onFling offsetX=" + offsetX + ", offsetY=" + offsetY);
                // Closes only on a mostly horizontal leftward fling of at least 100 px while
                // slide-to-close is on; for example dx −150, dy 20 closes, and dx −80 does not.
                if ((Math.abs(offsetX) > Math.abs(offsetY) && offsetX <= -100) && backPopInfo.showSlideClose) {
                    closeAndBroadcast(context);
                } else {
                    return false;
                }
                return true;
            }
        });

        // Implements drag-to-move; returning false lets taps reach the close and back click
        // listeners.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            // State lives in this anonymous listener and is kept for the life of the window.
            MotionEvent downEvent;
            float offsetX;
            float offsetY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                int actionMask = action & MotionEvent.ACTION_MASK;
                // A copy is taken because MotionEvent objects are recycled by the system after
                // dispatch.
                if (actionMask == MotionEvent.ACTION_DOWN) {
                    downEvent = MotionEvent.obtain(event);
                    DebugLog.verbose("BackPopLayerManager",
                            "ACTION_DOWN orgX: " + event.getRawX() + ", orgY: " + event.getRawY());
                }
                // Every event goes to the detector first, so a qualifying fling closes the layer
                // before any move logic runs.
                if (gestureDetector.onTouchEvent(event)) {
                    DebugLog.verbose("BackPopLayerManager", "event handle by GestureDetector");
                    return true;
                }
                switch (actionMask) {
                    case MotionEvent.ACTION_MOVE:
                        // Offsets are measured from the down point in screen coordinates; without
                        // a recorded down event they fall back to raw coordinates.
                        offsetX = event.getRawX() - (downEvent != null ? downEvent.getRawX() : 0);
                        offsetY = event.getRawY() - (downEvent != null ? downEvent.getRawY() : 0);
                        DebugLog.verbose("BackPopLayerManager",
                                "ACTION_MOVE offsetX: " + offsetX + ", offsetY: " + offsetY);
                        // x is clamped to at most 0, so the layer can move left but not right of
                        // its start; for example priority 0 and dx 50 give x 0.
                        int newX = Math.min(backPopInfo.priority + (int) offsetX, 0);
                        // y is topMargin minus the vertical movement; for example topMargin 300
                        // and dy 30 give 270.
                        int newY = backPopInfo.getTopMargin() - (int) offsetY;
                        DebugLog.verbose("BackPopLayerManager",
                                "ACTION_MOVE update popupwindow location newX: " + newX + ", newY: " + newY);
                        popupWindow.updatePosition(newX, newY);
                        break;
                    case MotionEvent.ACTION_UP:
                        offsetX = event.getRawX() - (downEvent != null ? downEvent.getRawX() : 0);
                        offsetY = event.getRawY() - (downEvent != null ? downEvent.getRawY() : 0);
                        DebugLog.verbose("BackPopLayerManager",
                                "ACTION_UP offsetX: " + offsetX + ", offsetY: " + offsetY);

                        int newX1 = Math.min(backPopInfo.priority + (int) offsetX, 0);
                        int newY1 = backPopInfo.getTopMargin() - (int) offsetY;
                        DebugLog.verbose("BackPopLayerManager",
                                "ACTION_UP update popupwindow location newX: " + newX1 + ", newY: " + newY1);
                        popupWindow.updatePosition(newX1, newY1);
                        // The horizontal offset is always reset to 0, since the layer springs back
                        // to x 0, while the new vertical position is kept.
                        backPopInfo.priority = 0;
                        backPopInfo.setTopMargin(newY1);
                        // Movement of 10 px or more on either axis counts as a drag and is
                        // consumed; smaller movement falls through as a tap.
                        if (Math.abs(offsetX) >= 10 || Math.abs(offsetY) >= 10) {
                            animateBack(newX1, newY1);
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Slides the layer from x priority back to 0 at the fixed topMargin, then saves and broadcasts
     * the final position.
     */
    private void animateBack(int priority, int topMargin) {
        final ValueAnimator returnAnim = ValueAnimator.ofInt(priority, 0);
        // Two milliseconds per pixel; for example x −40 gives an 80 ms animation, and x 0 gives no
        // visible animation.
        returnAnim.setDuration(Math.abs(priority) * 2);
        returnAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int layerX = (int) animation.getAnimatedValue();
                // The window can be dismissed while the animation runs; then updates are skipped
                // but the end handler still saves the position.
                if (popupWindow != null) {
                    popupWindow.updatePosition(layerX, topMargin);
                }
            }
        });
        returnAnim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                backPopInfo.priority = 0;
                backPopInfo.setTopMargin(topMargin);
                // Uses the app context because the popup may be gone by the time the animation
                // ends.
                broadcastPosition(QyContext.getAppContext());
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        returnAnim.start();
    }

    /**
     * Does nothing unless a window is showing, so the listener's onDismissed fires only for a real
     * dismissal.
     */
    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            DebugLog.verbose("BackPopLayerManager", "dismiss popupWindow");
            // The exception from dismiss is swallowed so the state below is still cleared.
            try {
                popupWindow.dismiss();
            } catch (IllegalArgumentException e) {

            }
            dismissed = true;
            // Nulling forces buildPopup to create a new window on the next show.
            popupWindow = null;
            if (listener != null) {
                listener.onDismissed();
            }
        }
    }

    /**
     * Does not touch the window; callers dismiss first, as dismissAndReset does.
     */
    private void resetState() {
        anchorView = null;
        backPopInfo.reset();
        backPopInfo.priority = 0;
        // Sets the fixed value −9999 as the top margin until a new position is received.
        backPopInfo.setTopMargin(-9999);
        sourceId = "";
        packageName = "";
        listener = null;
    }

    /**
     * Registered once in registerCallbacks; it also receives this process's own close and position
     * broadcasts.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("org.velreren.video.action.ENTER_BACKGROUND".equals(intent.getAction())) {
                dismissAndReset();
            } else if (ACTION_LAYER_POSITION_CHANGED.equals(intent.getAction())) {
                int offsetX = intent.getIntExtra("offsetX", 0);
                // Missing extras default to x 0 and one fifth of the cached screen height for y,
                // for example 400 on a 2000 px tall screen.
                int offsetY = intent.getIntExtra("offsetY", ScreenSize.getCachedScreenHeight(context) / 5);
                backPopInfo.priority = offsetX;
                backPopInfo.setTopMargin(offsetY);
            } else if (ACTION_LAYER_CLOSED.equals(intent.getAction())) {
                dismissAndReset();
            }
        }
    };

    /**
     *  浮层状态的监听器
     */
    public interface Listener {
        /**
         * Callbacks arrive on the main thread; the listener is cleared by resetState after any
         * close.
         */
        void onShown();
        void onItemClicked(View v);
        void onCloseClicked(View v);
        void onDismissed();
    }


    /**
     * Drives the layer from Activity lifecycle events once registered by init.
     */
    private class LifecycleListener implements Application.ActivityLifecycleCallbacks {
        /**
         * Limits the main-process restore to the first activity created in this sub-process.
         */
        private boolean created = false;

        private boolean isDisplayPage() {
            return backPopInfo.displayAll;
        }

        @Override
        public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
            DebugLog.verbose("BackPopLayerManager", "onActivityCreated");
            // The intent is handled first, then a reload is tried, so the config lookup can use
            // the ids just read.
            handleIntentData(activity, activity.getIntent());
            reloadFromSwitch(activity);
            // Sub-processes have no launching intent of their own, so they copy the info published
            // by the main process.
            if (!created && QyContext.isSubProcess(activity)) {
                restoreFromMainProcess(activity);
                created = true;
            }
        }

        @Override
        public void onActivityStarted(final Activity activity) {
        }

        @Override
        public void onActivityResumed(final Activity activity) {
            DebugLog.verbose("BackPopLayerManager", "onActivityResumed");
            // Resume and pause manage the layer here only for displayAll; otherwise showing is
            // left to explicit showIfAllowed calls.
            if (isDisplayPage()) {
                showIfAllowed(activity, "");
            }
        }


        @Override
        public void onActivityPaused(final Activity activity) {
            DebugLog.verbose("BackPopLayerManager", "onActivityPaused");
            if (isDisplayPage()) {
                dismissOnPause();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * One parsed config item; defaults match those used by parseJsonConfig for missing fields.
     */
    private class AppEntry {
        String sid;
        String fSid;
        String packageName;
        String background;
        String logo;
        String content;
        boolean showClose = false;
        boolean showSlideClose = true;
        boolean displayPage = false;
    }
}
