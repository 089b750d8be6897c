/*
 * Keeps one shared ConfigBean parsed from JSON and answers feature questions from it. The JSON
 * comes from the cached file under the app's files directory, or from the bundled asset when that
 * file is missing or does not parse. Each feature query scans that feature's rule list for the
 * first entry whose version range and channel match this app, then checks the device's percentage
 * bucket for that one entry. init or readConfig must set the context first, because cache paths,
 * lazy downloads and the version-name fallback all depend on it. Downloaded files are written to a
 * temporary file and renamed, and versioned .so copies in the lib folder are ranked by their
 * version suffix so older copies can be pruned.
 */
package com.iqiyi.amoeba.common.config;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.iqiyi.amoeba.common.AppInfo;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.config.bean.ConfigBean;
import com.iqiyi.amoeba.common.config.bean.DefaultPlayer;
import com.iqiyi.amoeba.common.config.bean.DownloadSite;
import com.iqiyi.amoeba.common.config.bean.FeatureSwitch;
import com.iqiyi.amoeba.common.config.bean.InjectRule;
import com.iqiyi.amoeba.common.config.bean.JsInject;
import com.iqiyi.amoeba.common.config.bean.NearbyShare;
import com.iqiyi.amoeba.common.config.bean.NetdiskDownload;
import com.iqiyi.amoeba.common.config.bean.OnlinePlayShare;
import com.iqiyi.amoeba.common.config.bean.PeerVersion;
import com.iqiyi.amoeba.common.config.bean.Promotion;
import com.iqiyi.amoeba.common.config.bean.Score;
import com.iqiyi.amoeba.common.config.bean.Screencast;
import com.iqiyi.amoeba.common.config.bean.SiteImportExport;
import com.iqiyi.amoeba.common.config.bean.WebDownload;
import com.iqiyi.amoeba.common.config.bean.YoutubeDownload;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.util.AssetUtils;
import com.iqiyi.amoeba.common.util.EncryptUtil;
import com.iqiyi.amoeba.common.util.FileUtils3;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The remote config: read from the cached copy or the asset shipped with the app, refreshed by a
 * ConfigDownloader, and asked by the features whether they are open for this app version, channel
 * and device. Also keeps the lazily downloaded files (native libraries, scripts, font).
 */
public class ConfigUtil {
    private static final String TAG = "AMB_UTIL_ConfigUtil";
    private static final String CONFIG_FILE = "wlanplay_config.json";
    /** The system property "wlanplay.cdn" points the downloads at another server (tests, the local stand-in). */
    private static final String CDN = "https://dl.static.cdn.example/product/wnplay/android/";
    /**
     * A signature equal to this constant is treated like an empty one: the build counts as
     * unsigned.
     */
    private static final String INVALID_SIGNATURE = "11111111111111111111111111111111";

    /**
     * Volatile so threads other than the one running readConfig see the flag after the config has
     * been loaded.
     */
    public static volatile boolean isConfigReady;
    /** Idle time after which the receive service refreshes its state. */
    public static long refreshIntervalMs = 60 * 1000L;
    /** The cast receiver version asked for when the peer is too old. */
    public static String upperBoundVersion = "";
    /** End of the screencast trial of this build, from the config. */
    public static String screencastValidDate = "";

    /**
     * Null until init, readConfig or loadConfig runs; getCacheDir dereferences it and throws
     * NullPointerException before then.
     */
    private static Context appContext;
    /**
     * Zero or less means "not given", and appVersionCode() then derives the code from the version
     * name.
     */
    private static long appVersionCode;
    private static boolean debug;
    /**
     * Replaced as a whole by parse and never modified in place; readers copy it into a local
     * first, so each query works on one bean even if a download swaps it midway.
     */
    private static volatile ConfigBean config;
    /**
     * Set by beforeReadConfig and read by afterReadConfig; the logged duration is only meaningful
     * when each pair runs in that order.
     */
    private static long readStartTime;

    public static void init(Context context, long versionCode, boolean isDebug) {
        appContext = context.getApplicationContext();
        appVersionCode = versionCode;
        debug = isDebug;
    }

    static String getConfigUrl() {
        // The property value is used as a plain prefix, so it must end with a path separator for
        // the file name to join correctly.
        return System.getProperty("wlanplay.cdn", CDN) + CONFIG_FILE;
    }

    static ConfigBean getConfig() {
        return config;
    }

    public static String getCacheDir() {
        // mkdirs runs on every call so callers can write here without checking; the path is
        // returned even if the directory could not be created.
        File dir = new File(appContext.getFilesDir(), "config");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    static String getLibDir() {
        return getCacheDir() + File.separator + "lib";
    }

    /**
     * A build signed with a known key: its libraries come from the lazy download; other builds
     * use the libraries packed inside the app and download nothing.
     */
    public static boolean isAppSignatureValid() {
        String signature = AppInfo.getSignature();
        return !TextUtils.isEmpty(signature) && !INVALID_SIGNATURE.equals(signature);
    }

    public static boolean isConfigDownloadEnabled() {
        return isAppSignatureValid();
    }

    public static void beforeReadConfig() {
        readStartTime = System.currentTimeMillis();
    }

    public static void afterReadConfig() {
        AlogLogger.info(TAG, "readConfig took " + (System.currentTimeMillis() - readStartTime) + " ms, ready: " + isConfigReady);
    }

    /**
     * Reads the cached config (or the shipped asset), marks it ready and runs onReady; then, when
     * a downloader is given, refreshes the config and the libraries of that module type.
     */
    public static void readConfig(Context context, int type, ConfigDownloader downloader, Runnable onReady) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        // Order matters: a local config (possibly the asset) is installed and flagged ready before
        // onReady runs, so callers never wait on the network; the downloader only starts
        // afterwards.
        loadLocalConfig();
        isConfigReady = true;
        if (onReady != null) {
            onReady.run();
        }
        if (downloader != null) {
            downloader.start(context, type);
        }
    }

    /** Downloads the config and the libraries of one module (1 player, 2 netdoctor, 4 livecast). */
    public static void loadConfig(Context context, int type, ConfigDownloader downloader) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        if (downloader != null) {
            downloader.start(context, type);
        }
    }

    /** Applies the config a downloader just saved. */
    public static void onConfigDownloaded() {
        loadLocalConfig();
    }

    private static void loadLocalConfig() {
        // A null, empty or unparseable cached file falls back to the asset; if the asset fails
        // too, config keeps its previous value, which is null on first load.
        String json = StreamUtils.readFileToString(getCacheDir() + File.separator + CONFIG_FILE);
        if (json == null || !parse(json)) {
            parse(AssetUtils.readAssetText(appContext, CONFIG_FILE));
        }
    }

    /**
     * Returns true only after installing a non-null bean; the JSON literal null yields a null bean
     * and malformed JSON throws a Gson RuntimeException, and both leave config untouched.
     */
    private static boolean parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        try {
            ConfigBean bean = new Gson().fromJson(json, ConfigBean.class);
            if (bean == null) {
                return false;
            }
            config = bean;
            return true;
        } catch (RuntimeException e) {
            AlogLogger.error(TAG, "parse failed: " + e.getMessage());
            return false;
        }
    }

    /** Keeps a downloaded config that parses; false for one that does not. */
    static boolean saveConfig(String json) {
        // Parsing before writing keeps a bad download from overwriting the cached file, and it
        // installs the new config right away, even if the write then fails.
        if (!parse(json)) {
            return false;
        }
        return EncryptUtil.writeFile(getCacheDir() + File.separator + CONFIG_FILE, json);
    }

    // ---- versions ----

    /** "4.0.22.16" gives 4002216: major*1000000 + minor*10000 + patch*100 + build. */
    public static long versionToCode(String version) {
        if (TextUtils.isEmpty(version)) {
            return 0;
        }
        String[] parts = version.trim().split("\\.");
        long[] weights = {1000000L, 10000L, 100L, 1L};
        long code = 0;
        for (int i = 0; i < parts.length && i < weights.length; i++) {
            try {
                code += Long.parseLong(parts[i].replaceAll("[^0-9]", "")) * weights[i];
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return code;
    }

    /** Compares dotted versions part by part; an empty version is the lowest. */
    public static int compareVersions(String a, String b) {
        String[] pa = TextUtils.isEmpty(a) ? new String[0] : a.split("\\.");
        String[] pb = TextUtils.isEmpty(b) ? new String[0] : b.split("\\.");
        // Missing parts count as 0, so "1.2" equals "1.2.0". A non-numeric part also parses as 0.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? parseLong(pa[i]) : 0;
            long y = i < pb.length ? parseLong(pb[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        // Reached only when all parts are numerically equal; it ranks an empty version below any
        // non-empty one, so "" versus "0" returns -1.
        return Integer.compare(pa.length == 0 ? 0 : 1, pb.length == 0 ? 0 : 1);
    }

    private static long parseLong(String s) {
        try {
            // An empty string after stripping, or one too long for a long, throws and yields 0.
            return Long.parseLong(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** min &lt;= versionCode &lt;= max (versions as "4.0.22.16"); an empty bound is open. */
    public static boolean isAppVersionInRange(long versionCode, String maxVer, String minVer) {
        // Note the argument order, max before min. Bounds pass through versionToCode, so an
        // unparseable bound becomes 0: as a minimum it admits every code, and as a maximum it
        // admits only codes of 0 or less.
        return (TextUtils.isEmpty(minVer) || versionCode >= versionToCode(minVer))
                && (TextUtils.isEmpty(maxVer) || versionCode <= versionToCode(maxVer));
    }

    /** The version code given to init, else the one made from the version name. */
    private static long appVersionCode() {
        // Without a context the stored value is returned even when it is 0, and 0 fails any
        // non-empty minimum.
        if (appVersionCode > 0 || appContext == null) {
            return appVersionCode;
        }
        return versionToCode(FileUtils3.getVersionName(appContext));
    }

    /** A rule applies to this app version and channel ("*" or empty: all channels). */
    private static boolean matches(String minVer, String maxVer, String channel) {
        if (!isAppVersionInRange(appVersionCode(), maxVer, minVer)) {
            return false;
        }
        if (TextUtils.isEmpty(channel) || "*".equals(channel)) {
            return true;
        }
        // The channel field is a comma list; each entry is trimmed and must equal
        // AppInfo.getChannel() exactly, so "a, b" matches channel "b".
        for (String c : channel.split(",")) {
            if (c.trim().equals(AppInfo.getChannel())) {
                return true;
            }
        }
        return false;
    }

    /** This device falls in the first ratio percent of devices (null ratio: all). */
    private static boolean inRatio(Integer ratio) {
        if (ratio == null) {
            return true;
        }
        // The bucket comes from the ANDROID_ID hash, so one device gets the same answer on every
        // call. Taking the remainder before abs keeps it in 0..99; ratio 30 opens buckets 0..29, 0
        // opens none and 100 opens all. Devices without a readable id all share one bucket.
        String id = appContext == null ? "" : android.provider.Settings.Secure.getString(
                appContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        int bucket = Math.abs((id == null ? "" : id).hashCode() % 100);
        return bucket < ratio;
    }

    /**
     * Implementations must return at least three entries in the order {minVer, maxVer, channel};
     * firstMatch reads indices 0, 1 and 2.
     */
    interface RuleFields<T> {
        String[] of(T rule);
    }

    /** The first rule of the list matching this app version and channel, or null. */
    static <T> T firstMatch(List<T> rules, RuleFields<T> fields) {
        if (rules == null) {
            return null;
        }
        for (T rule : rules) {
            if (rule == null) {
                continue;
            }
            String[] f = fields.of(rule);
            if (matches(f[0], f[1], f[2])) {
                return rule;
            }
        }
        return null;
    }

    private static FeatureSwitch features() {
        ConfigBean c = config;
        return c == null ? null : c.getFeatureSwitch();
    }

    // ---- features ----

    public static boolean isNearbyShareOpen() {
        FeatureSwitch f = features();
        // Each feature check uses the same pattern: first version and channel match, then the
        // ratio of that rule.
        NearbyShare r = f == null ? null : firstMatch(f.getNearbyShare(), x -> new String[]{x.getMinVer(), x.getMaxVer(), x.getChannel()});
        return r != null && inRatio(r.getRatio());
    }

    public static boolean isWebDownloadOpen() {
        FeatureSwitch f = features();
        WebDownload r = f == null ? null : firstMatch(f.getWebDownload(), x -> new String[]{x.getMinVer(), x.getMaxVer(), x.getChannel()});
        return r != null && inRatio(r.getRatio());
    }

    public static boolean isYoutubeEnabled() {
        FeatureSwitch f = features();
        YoutubeDownload r = f == null ? null : firstMatch(f.getYoutubeDownload(), x -> new String[]{x.getMinVer(), x.getMaxVer(), x.getChannel()});
        return r != null && inRatio(r.getRatio());
    }

    private static NetdiskDownload netdisk() {
        FeatureSwitch f = features();
        NetdiskDownload r = f == null ? null : firstMatch(f.getNetdiskDownload(), x -> new String[]{x.getMinVer(), x.getMaxVer(), x.getChannel()});
        // The rule is returned only when it is in ratio, so the open check and the script download
        // are gated by the same test.
        return r != null && inRatio(r.getRatio()) ? r : null;
    }

    public static boolean isNetdiskDownloadOpen() {
        return netdisk() != null;
    }

    private static Screencast screencast() {
        FeatureSwitch f = features();
        Screencast r = f == null ? null : firstMatch(f.getScreencast(), x -> new String[]{x.getMinVer(), x.getMaxVer(), x.getChannel()});
        return r != null && inRatio(r.getRatio()) ? r : null;
    }

    public static boolean isLiveCastOpen() {
        Screencast r = screencast();
        // screencastValidDate is written only when a rule with a date applies; otherwise it keeps
        // whatever an earlier call stored.
        if (r != null && r.getValidDate() != null) {
            screencastValidDate = r.getValidDate();
        }
        return r != null;
    }

    /**
     * The cast receiver of that type runs at least the version the config asks for; otherwise
     * upperBoundVersion holds that version. Types the config does not list are supported.
     */
    public static boolean isPeerVersionSupported(String devType, String deviceVersion) {
        Screencast r = screencast();
        if (r == null || r.getPeerVersion() == null) {
            return true;
        }
        for (PeerVersion p : r.getPeerVersion()) {
            // The first entry with a matching device type decides, and the type comparison ignores
            // case. A null or empty deviceVersion ranks lowest, so it fails any non-empty minimum
            // version.
            if (p != null && p.getDevType() != null && p.getDevType().equalsIgnoreCase(devType)) {
                if (compareVersions(deviceVersion, p.getMinVer()) < 0) {
                    // upperBoundVersion is written only on failure; after a success it still holds
                    // the last failing value.
                    upperBoundVersion = p.getMinVer();
                    return false;
                }
                return true;
            }
        }
        return true;
    }

    private static OnlinePlayShare onlinePlayShare() {
        FeatureSwitch f = features();
        OnlinePlayShare r = f == null ? null : firstMatch(f.getOnlinePlayShare(), x -> new String[]{x.getMinVer(), x.getMaxVer(), x.getChannel()});
        return r != null && inRatio(r.getRatio()) ? r : null;
    }

    public static boolean isOnlinePlayShareOpen() {
        return onlinePlayShare() != null;
    }

    public static boolean needEncrypt() {
        OnlinePlayShare r = onlinePlayShare();
        // Only exactly 1 enables this; null or any other value means false.
        return r != null && r.getNeedEncrypt() != null && r.getNeedEncrypt() == 1;
    }

    public static boolean needShowTitle() {
        OnlinePlayShare r = onlinePlayShare();
        return r != null && r.getNeedShowTitle() != null && r.getNeedShowTitle() == 1;
    }

    public static boolean isSiteImportExportOpen() {
        FeatureSwitch f = features();
        SiteImportExport r = f == null ? null : firstMatch(f.getSiteImportExport(), x -> new String[]{x.getMinVer(), x.getMaxVer(), x.getChannel()});
        return r != null && inRatio(r.getRatio());
    }

    public static JsInject getJsInject() {
        FeatureSwitch f = features();
        JsInject r = f == null ? null : firstMatch(f.getJsInject(), x -> new String[]{x.getMinVer(), x.getMaxVer(), x.getChannel()});
        return r != null && inRatio(r.getRatio()) ? r : null;
    }

    public static boolean isJsInjectionOpen() {
        return getJsInject() != null;
    }

    public static Promotion getPromotion() {
        ConfigBean c = config;
        Promotion p = c == null ? null : c.getPromotion();
        // Unlike the list-based features, the promotion is a single object, but it is gated by the
        // same version, channel and ratio rules.
        return p != null && matches(p.getMinVer(), p.getMaxVer(), p.getChannel()) && inRatio(p.getRatio()) ? p : null;
    }

    public static Score getScore() {
        ConfigBean c = config;
        // No version, channel or ratio gating applies here; the bean is returned as configured.
        return c == null ? null : c.getScore();
    }

    public static DefaultPlayer getDefaultPlayer() {
        ConfigBean c = config;
        return c == null ? null : c.getDefaultPlayer();
    }

    public static DownloadSite getProperDownloadSite() {
        ConfigBean c = config;
        // Version and channel decide; download sites have no ratio check.
        return c == null ? null : firstMatch(c.getDownloadSites(), x -> new String[]{x.getMinVer(), x.getMaxVer(), x.getChannel()});
    }

    // ---- lazily downloaded files ----

    public static void lazyLoadNetdiskJsFile() {
        NetdiskDownload r = netdisk();
        if (r != null && !TextUtils.isEmpty(r.getJsUrl())) {
            // The script is always saved under this fixed name, whatever its URL.
            lazyLoad(r.getJsUrl(), "octopus_netdisk.js");
        }
    }

    public static void lazyLoadJsInjectionFile() {
        JsInject inject = getJsInject();
        if (inject == null || inject.getInjectRules() == null) {
            return;
        }
        for (InjectRule rule : inject.getInjectRules()) {
            if (rule != null && !TextUtils.isEmpty(rule.getInjectFile())) {
                // The saved name comes from MediaFileUtils.getFileName applied to the URL, so two
                // rules whose URLs give the same name share one file.
                lazyLoad(rule.getInjectFile(), MediaFileUtils.getFileName(rule.getInjectFile()));
            }
        }
    }

    /** The subtitle font, kept as getCacheDir()/arial.ttf. */
    public static void lazyLoadFont() {
        // The base URL follows the same property override as the config URL.
        lazyLoad(System.getProperty("wlanplay.cdn", CDN) + "arial.ttf", "arial.ttf");
    }

    /** Downloads the url into getCacheDir()/name once, off the caller's thread. */
    private static void lazyLoad(String url, String name) {
        if (appContext == null) {
            return;
        }
        File target = new File(getCacheDir(), name);
        // Only existence is checked: once a file is present it is never downloaded again, even if
        // the URL in the config changes.
        if (target.exists()) {
            return;
        }
        TaskExecutor.execute(() -> {
            // Writing to a temporary file first means target only appears once it is complete, so
            // a partial download never passes the existence check above.
            File temp = new File(target.getPath() + ".tmp");
            // try-with-resources closes the Response on every path; IllegalArgumentException
            // covers a malformed URL rejected by Request.Builder.url.
            try (Response response = new OkHttpClient().newCall(new Request.Builder().get().url(url).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    AlogLogger.error(TAG, "lazyLoad failed: " + response.code() + " " + url);
                    return;
                }
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                // If the rename fails, the temporary file is removed and target stays absent, so
                // the next call retries the download.
                if (!temp.renameTo(target)) {
                    temp.delete();
                }
            } catch (IOException | IllegalArgumentException e) {
                temp.delete();
                AlogLogger.error(TAG, "lazyLoad failed: " + url + ": " + e.getMessage());
            }
        });
    }

    /**
     * The newest downloaded copy of a library ("libfoo" finds libfoo_1.2.so before libfoo_1.1.so),
     * or null when none was downloaded.
     */
    public static String findLatestLibFile(String libName) {
        File[] files = new File(getLibDir()).listFiles();
        if (files == null) {
            return null;
        }
        File latest = null;
        for (File f : files) {
            // Any .so whose name starts with libName plus "_" counts as a copy. The unversioned
            // libName.so has version "", which ranks below every versioned copy. Ties keep the
            // first file in listing order, because the comparison is strict.
            if (isCopyOf(f.getName(), libName)
                    && (latest == null || compareVersions(parseLibVersion(f.getName()), parseLibVersion(latest.getName())) > 0)) {
                latest = f;
            }
        }
        return latest == null ? null : latest.getAbsolutePath();
    }

    private static boolean isCopyOf(String fileName, String libName) {
        return fileName.endsWith(".so") && (fileName.equals(libName + ".so") || fileName.startsWith(libName + "_"));
    }

    /** "/x/libfoo_2.3.1.300.so" gives "2.3.1.300"; "" when the name carries no version. */
    public static String parseLibVersion(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String name = new File(path).getName();
        // Trace: "libfoo_1.2.so" becomes "libfoo_1.2", the text after the last underscore is
        // "1.2", and that passes the digits-and-dots check. A suffix like "_beta" gives "".
        if (name.endsWith(".so")) {
            name = name.substring(0, name.length() - 3);
        }
        int index = name.lastIndexOf('_');
        if (index < 0) {
            return "";
        }
        String version = name.substring(index + 1);
        return version.matches("[0-9.]+") ? version : "";
    }

    /** Deletes the downloaded copies of a library older than the newest one. */
    public static void removeHistoricLibFile(String libName) {
        if (appContext == null) {
            return;
        }
        // Computed before listing, so every copy whose path differs from the newest one is
        // deleted, including an unversioned libName.so when a versioned copy exists.
        String latest = findLatestLibFile(libName);
        File[] files = new File(getLibDir()).listFiles();
        if (latest == null || files == null) {
            return;
        }
        for (File f : files) {
            if (isCopyOf(f.getName(), libName) && !f.getAbsolutePath().equals(latest)) {
                f.delete();
            }
        }
    }
}
