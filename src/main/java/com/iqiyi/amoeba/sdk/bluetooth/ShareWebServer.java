/*
 * Runs a NanoHTTPD web server that serves registered file shares, APK assets, media thumbnails and
 * a token-gated JSON media API, and accepts POST uploads. serve() sends POSTs under /api/ to
 * serveApi and parses other POSTs into temp files for AppService; the rest go through serveRequest
 * to serveUri, which dispatches by path prefix. registerShare fills localShares and nearbyShares,
 * addAliasFile fills aliasShares, the auth API issues sessionKeys once onResult stores the user's
 * decision in authResults, and media_download leaves file lists in zipLists for zip_download.
 * Share downloads are wrapped in ProgressInputStream, whose onProgress and onFinished callbacks
 * drive statistics for nearby shares. Until setMediaProvider is called, every API route except
 * auth is refused.
 */
package com.iqiyi.amoeba.sdk.bluetooth;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.iqiyi.amoeba.common.data.DownloadTask;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.TransInfo;
import com.iqiyi.amoeba.common.stats.TransInfoManager;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.common.util.StreamUtils;
import com.iqiyi.wlanplay.R;
import com.iqiyi.amoeba.sdk.service2.AppService;
import com.iqiyi.amoeba.sdk.listener.DataRepository;
import com.iqiyi.amoeba.sdk.listener.ResultListener;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.MediaItem;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.persistent.TransferRecordManager;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import fi.iki.elonen.NanoHTTPD;
import com.iqiyi.amoeba.sdk.util.ImageUtils;
import com.iqiyi.amoeba.sdk.util.ProgressInputStream;
import com.iqiyi.amoeba.sdk.util.PromotionUtils;
import com.iqiyi.amoeba.sdk.util.SdkUtils;
import com.iqiyi.amoeba.sdk.util.ZipUtils;
import com.iqiyi.amoeba.sdk.card.ImageCard;
import com.iqiyi.amoeba.sdk.card.MessageCard;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResultListener so the data repository can hand back the user's allow or deny for an
 * auth request, and ProgressListener so each share download stream reports progress and completion
 * back here.
 */
public class ShareWebServer extends NanoHTTPD
        implements ResultListener, ProgressInputStream.ProgressListener {
    private static final String TAG="AMB_SDK_WebServer";

    /**
     * One static generator backs every session token and zip id that newToken produces.
     */
    private static final SecureRandom TOKEN_RANDOM = new SecureRandom();

    /**
     * Null until setMediaProvider; while null, isAuthorized is false, the auth route only waits
     * out its timeout, and vm/ thumbnail assets answer 404.
     */
    private com.iqiyi.amoeba.sdk.listener.DataRepository mediaProvider;

    /**
     * Shares registered with isNearby false, keyed by the id from StoragePaths.generateId.
     * serveShare and serveThumb check this map before nearbyShares, and openStream reads only this
     * map.
     */
    private Map<String, ShareEntry> localShares = new HashMap<String, ShareEntry>();
    /**
     * Shares listed on the HTML share page. reportDownloadResult returns early for any id not in
     * this map, so only these shares produce download statistics.
     */
    private Map<String, ShareEntry> nearbyShares = new HashMap<String, ShareEntry>();
    /**
     * Keyed by the resourceid request header, so closeStream can cut off a running download.
     * Synchronized because request threads write to it and the progress callbacks remove from it.
     */
    private Map<String, ProgressInputStream> activeStreams = Collections.synchronizedMap(new HashMap<String, ProgressInputStream>());
    /**
     * Keyed by an alias string that serveUri matches as a suffix of the request path; each value
     * points at a file or directory to serve directly.
     */
    private Map<String, ShareEntry> aliasShares = new HashMap<String, ShareEntry>();
    /**
     * Tokens issued by the auth route, each mapped to "1". isAuthorized checks only that the token
     * is present.
     */
    private Map<String, String> sessionKeys = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Keyed by the session object itself. onResult writes "1" for allowed or "0" for denied, and
     * the auth route polls for that entry.
     */
    private Map<NanoHTTPD.IHTTPSession, String> authResults = Collections.synchronizedMap(new HashMap<NanoHTTPD.IHTTPSession, String>());
    /**
     * Maps a random id to the file paths chosen by a media_download call from the app client, so a
     * later zip_download/<id> request can stream them.
     */
    private Map<String, List<String>> zipLists = Collections.synchronizedMap(new HashMap<String, List<String>>());
    /**
     * Time of the last reported not-found failure; reportDownloadResult uses it to report at most
     * one such failure every 120 seconds.
     */
    private long lastFailureTime = 0;
    /**
     * When false, serve prints each GET request's method, URI, headers and parameters to standard
     * output.
     */
    private final boolean quiet;
    /**
     * Null turns off preflight handling and CORS headers in serveRequest. The public constructor
     * always passes null.
     */
    private final String corsOrigin;

    /**
     * Searched in order by serveUri. serve refuses every GET with a 500 if any entry is not a
     * directory.
     */
    private List<File> rootDirs;

    private TransInfoManager statsReporter;

    /**
     * The constant's name is sent as the channel field of each statistics record.
     */
    private enum WebResult {
        WEB_RESULT_SUCCESS,
        WEB_RESULT_FAIL_FILE,
        WEB_RESULT_FAIL_NOT_FOUND,
        WEB_RESULT_FAIL_ENCODING,
        WEB_RESULT_FAIL_ABORT
    }

    /**
     * Serves a single root directory with CORS turned off.
     */
    public ShareWebServer(String host, int port, File wwwroot, boolean quiet) {
        this(host, port, Collections.singletonList(wwwroot), quiet, null);
    }

    /**
     * Copies the root list so later changes to the caller's list do not reach the server.
     */
    private ShareWebServer(String host, int port, List<File> wwwroots, boolean quiet, String corsOrigin) {
        super(host, port);
        // NanoHTTPD builds a manager from this factory for each request, so uploaded body parts
        // land in the app's own temp directory.
        setTempFileManagerFactory(ShareWebServer.TempFileFactory::new);
        this.quiet = quiet;
        this.corsOrigin = corsOrigin;
        this.rootDirs = new ArrayList<>(wwwroots);
        statsReporter = new TransInfoManager();
        // init is an empty hook, so construction does nothing beyond setting the fields above.
        init();
    }

    public void init() {

    }

    /**
     * Java's File(parent, child) joins a child that starts with "/" onto the parent, so "/a.txt"
     * resolves to wwwroot/a.txt rather than to the filesystem root.
     */
    private boolean fileExists(String uri, File wwwroot) {
        File file = new File(wwwroot, uri);
        return file.exists();
    }

    /**
     * The order sets the priority: index.html is tried before index.htm.
     */
    private static final List<String> INDEX_FILES = new ArrayList<String>() {{
        add("index.html");
        add("index.htm");
    }};

    /**
     * Gets the first URI corresponding to a file from the given root directory
     *
     * @return The URI relative to the root directory
     */
    private String findIndexFile(File rootDir) {
        for (String fileName : INDEX_FILES) {
            File file = new File(rootDir, fileName);
            // Returns the bare file name rather than a path; serveUri appends it to the request
            // URI and routes again.
            if (file.isFile()) return fileName;
        }
        return null;
    }

    /**
     * All three error helpers go through newResponse, so they also carry the Accept-Ranges header.
     */
    protected Response forbidden(String s) {
        return newResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + s);
    }

    protected Response internalError(String s) {
        return newResponse(Response.Status.INTERNAL_ERROR, "text/plain","INTERNAL ERROR: " + s);
    }

    protected Response notFound() {
        return newResponse(Response.Status.NOT_FOUND, "text/plain","Error 404, file not found.");
    }

    /**
     * Builds an HTML listing of the files and subdirectories of homeDir.
     */
    protected String directoryListing(String uri, File homeDir) {
        // The title is HTML-escaped. Links are built from uri plus each entry name and
        // URL-path-encoded, while the link text is HTML-escaped.
        String title = "Directory " + TextUtils.htmlEncode(uri);
        StringBuilder buf = new StringBuilder("<html>")
                .append("<head>")
                .append("<meta charset=\"UTF-8\">")
                .append("<title>").append(title).append("</title>")
                .append("<style><!--\n")
                .append("span.dirname { font-weight: bold; }\n")
                .append("span.filesize { font-size: 75%; }\n")
                .append("// -->\n")
                .append("</style>")
                .append("</head>")
                .append("<body>")
                .append("<h1>").append(title).append("</h1>");
        // The parent link drops the last path segment. For "/a/b/", u is "/a/b", slash is 2 and up
        // is "/a/". For "/", the length check leaves up null, so no ".." entry appears.
        String up = null;
        if (uri.length() > 1) {
            String u = uri.substring(0, uri.length() - 1);
            int slash = u.lastIndexOf('/');
            if (slash >= 0 && slash < u.length()) up = uri.substring(0, slash + 1);
        }
        // The filter keeps only regular files; directories are collected by a second pass so they
        // can be listed first.
        List<String> files = Arrays.asList(homeDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return new File(dir, name).isFile();
            }
        }));
        try {
            // Natural String order is case-sensitive, so "B.txt" sorts before "a.txt".
            Collections.sort(files);
        }catch (Exception e){
           e.printStackTrace();
            throw e;
        }

        List<String> dirs = Arrays.asList(homeDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return new File(dir, name).isDirectory();
            }
        }));
        try {
            Collections.sort(dirs);
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
        // With no parent link and no entries, the page holds nothing but the title.
        if (up != null || dirs.size() + files.size() > 0) {
            buf.append("<ul>");
            if (up != null || dirs.size() > 0) {
                buf.append("<section class=\"directories\">");
                if (up != null) {
                   // The parent href is written without URL encoding, unlike the entry links
                   // below.
                   buf.append("<li><a rel=\"directory\" href=\"").append(up).append("\"><span class=\"dirname\">..</span></a></b></li>");
                }
                for (String dir : dirs) {
                    String dirName = dir + "/";
                    buf.append("<li><a rel=\"directory\" href=\"").append(SdkUtils.encodeUrlPath(uri + dirName)).append("\"><span " +
                            "class=\"dirname\">").append(TextUtils.htmlEncode(dirName)).append("</span></a></b></li>");
                }
                buf.append("</section>");
            }
            if (files.size() > 0) {
                buf.append("<section class=\"files\">");
                for (String file : files) {
                    buf.append("<li><a href=\"").append(SdkUtils.encodeUrlPath(uri + file)).append("\"><span " +
                            "class=\"filename\">").append(TextUtils.htmlEncode(file)).append("</span></a>");
                    File curFile = new File(homeDir, file);
                    long len = curFile.length();
                    buf.append("&nbsp;<span class=\"filesize\">(");
                    if (curFile.isDirectory()) {
                        // directories show no size
                    } else if (len < 1024) {
                        buf.append(len).append(" B");
                    } else if (len < 1024 * 1024) {
                        // The fraction is the remainder divided by 10, modulo 100. For len 1536:
                        // 1536/1024 is 1, 1536%1024 is 512, 512/10 is 51, giving "1.51 KB".
                        buf.append(len / 1024).append(".").append(len % 1024 / 10 % 100).append(" KB");
                    } else {
                        // For len 3,500,000: integer division by 1,048,576 gives 3, the remainder
                        // 354,272 divided by 10,000 gives 35, and the result is "3.35 MB".
                        buf.append(len / (1024 * 1024)).append(".").append(len % (1024 * 1024) / 10000 % 100).append(" MB");
                    }
                    buf.append(")</span></li>");
                }
                buf.append("</section>");
            }
            buf.append("</ul>");
        }
        buf.append("</body></html>");
        return buf.toString();
    }
    /**
     * Loads the HTML template named by a string resource from the APK assets and fills its
     * %placeholders% with the app label, this device's avatar and name, the nearby share count and
     * one item per nearby share.
     */
    private String buildSharePage(){
        // A null service instance means the service has stopped; the plain message is then sent
        // back as the HTML body.
        Context context = AmoebaService.getInstance();
        if (context == null) {
            return "service stopped";
        }
        String pageContent;
        try {

            AssetManager assetManager = context.getAssets();
            String indexHttp = context.getString(R.string.share_html);
            InputStream indexInput = assetManager.open(indexHttp);
            pageContent = StreamUtils.readStream(indexInput);
        } catch (IOException e) {
            e.printStackTrace();
            return "cannot get index_html";
        }
        StringBuilder shareList = new StringBuilder();
        // Only nearbyShares appear here. Each item's onclick passes the encoded /amoeba_share/<id>
        // URL, the encoded zip name and the raw byte size to the page's downloadClick script.
        for (Map.Entry<String,ShareEntry> entry : nearbyShares.entrySet()){
            shareList.append("<div class='item'><div class='cont'> <p>");
            // String.valueOf turns a null name into the text "null" before escaping, so a missing
            // name cannot throw here.
            shareList.append(TextUtils.htmlEncode(String.valueOf(entry.getValue().name)));
            shareList.append("</p><small>");
            shareList.append(entry.getValue().sizeText);
            shareList.append("</small> </div> <a class='down' onclick=\"downloadClick('");
            shareList.append(SdkUtils.encodeUrlPath("/amoeba_share/" + entry.getKey()));
            shareList.append("'");
            shareList.append(", '");
            shareList.append(SdkUtils.encodeUrlPath(entry.getValue().zipName));
            shareList.append("', ");
            shareList.append(entry.getValue().size);
            shareList.append(")\"></a> </div>");

        }
        String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        AmoebaDevice selfDeviceInfo = WifiDirectManager.getInstance().getSelfDevice();
        // The avatar is requested through /assets/, so serveAsset loads it from the APK assets by
        // the device checksum.
        String avatarImgUrl = "/assets/avatar_" + selfDeviceInfo.getChecksum() + ".png";
        // String.replace swaps every occurrence of each placeholder, not only the first.
        return pageContent.replace("%title%", title)
                .replace("%userimage%", avatarImgUrl)
                .replace("%username%", selfDeviceInfo.getName())
                .replace("%filecount%", String.valueOf(nearbyShares.size()))
                .replace("%content%", shareList.toString());

    }
    /**
     * Every fixed-length reply built here advertises byte-range support.
     */
    public static Response newResponse(Response.IStatus status, String mime, String data) {
        Response response = newFixedLengthResponse(status, mime, data);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    /**
     * Sits between serve and serveUri. With CORS on, an OPTIONS preflight gets an empty 200
     * without routing, and every reply gets the CORS headers.
     */
    private Response serveRequest(Map<String, String> headers, NanoHTTPD.IHTTPSession session, String uri) {
        Response response;
        if (corsOrigin != null && Method.OPTIONS.equals(session.getMethod())) {
            response = newFixedLengthResponse(Response.Status.OK, "text/plain", null, 0);
        } else {
            response = serveUri(headers, session, uri);
        }
        if (corsOrigin != null) {
           response = addCorsHeaders(headers, response, corsOrigin);
        }
        return response;
    }

    /**
     * Routes a GET path. Fixed prefixes go to the share, thumbnail, asset and API handlers; a few
     * fixed names are handled next; alias files are served directly; anything else gets the share
     * page.
     */
    @SuppressWarnings("deprecation")
    private Response serveUri(Map<String, String> headers, NanoHTTPD.IHTTPSession session, String uri) {
        boolean aliasFile = false;
        // Backslashes become slashes and the query string is cut off, so prefix and suffix tests
        // see a plain path.
        uri = uri.trim().replace(File.separatorChar, '/');
        if (uri.indexOf('?') >= 0) {
            uri = uri.substring(0, uri.indexOf('?'));
        }

        if (!uri.startsWith("/")) {
            try {
                URL u = new URL(uri);
                uri = u.getPath();
            } catch (MalformedURLException e) {
            }
        }

        AlogLogger.info(TAG, "uri: " + uri);
        // Any literal "../" is refused. Share subpaths get a second check in isInsideShare that
        // also catches percent-encoded dot segments.
        if (uri.contains("../"))
            return forbidden("Won't serve ../ for security reasons.");

        File wwwroot = null;
        boolean fileExists = false;
        // When several alias keys are suffixes of the path, the last one in HashMap iteration
        // order wins. wwwroot then points at the alias target itself, which may be a file or a
        // directory.
        for (Map.Entry<String,ShareEntry> kv : aliasShares.entrySet()) {
            if (uri.endsWith(kv.getKey())) {
                wwwroot = new File(kv.getValue().path);
                fileExists = true;
                aliasFile = true;
            }
        }

        if (uri.startsWith("/amoeba_share/")){
            // startsWith already guarantees the prefix sits at index 0, so the handler receives
            // only the text after the prefix.
            return serveShare(uri.substring(uri.indexOf("/amoeba_share/") + "/amoeba_share/".length()), headers);
        } else if (uri.startsWith("/amoeba_thumb/")){
            return serveThumb(uri.substring(uri.indexOf("/amoeba_thumb/") + "/amoeba_thumb/".length()), headers);
        } else if (uri.startsWith("/assets/")) {
            return serveAsset(uri.substring(uri.indexOf("/assets/") + "/assets/".length()));
        } else if (uri.startsWith("/css/") || uri.startsWith("/js/")) {
            // Only the leading slash is dropped, so "/css/a.css" opens "css/a.css" from the APK
            // assets.
            return serveAsset(uri.substring(1));
        } else if (uri.startsWith("/api/")) {
            return serveApi(session, uri.substring("/api/".length()));
        } else {
            // The root search runs only when no alias matched. The first root that contains the
            // path wins; when none does, wwwroot is left at the last root tried.
            int i = 0;
            while (!fileExists && i < rootDirs.size()) {
                wwwroot = rootDirs.get(i);
                fileExists = fileExists(uri, wwwroot);
                i++;
            }

            // Redirects to the first alias key in HashMap iteration order, which is arbitrary when
            // several aliases exist. The no-store header keeps browsers from caching the redirect.
            if ("/get".equalsIgnoreCase(uri) && aliasShares.size() != 0) {
                Map.Entry<String, ShareEntry> kv = aliasShares.entrySet().iterator().next();
                String url = SdkUtils.encodeUrlPath(kv.getKey());
                Response r = newResponse(Response.Status.REDIRECT, "text/html", "<html><body>Redirected: <a href=\"" +
                        url + "\">" + url + "</a></body></html>");
                r.addHeader("Location", url);
                r.addHeader("Cache-Control", "no-store, must-revalidate");
                return r;
            } else if ("/logo.png".equalsIgnoreCase(uri)) {
                return serveLogo();
            } else if ("/favicon.ico".equalsIgnoreCase(uri)) {
                return serveAsset("favicon.ico");
            } else if (!fileExists) {
                return notFound();
            } else if (aliasFile) {
                // special-case it if it's a directory and we're missing a trailing slash
                if (wwwroot.isDirectory() && !uri.endsWith("/")) {
                    // A directory alias without a trailing slash is redirected to the slashed
                    // form, so relative links in its listing resolve inside it.
                    uri = uri + "/";
                    Response r = newResponse(Response.Status.REDIRECT, "text/html", "<html><body>Redirected: <a href=\"" +
                            uri + "\">" + uri + "</a></body></html>");
                    r.addHeader("Location", uri);
                    return r;
                }

                // A path that exists under a root but matched no alias never reaches this branch;
                // it falls to the last else and gets the share page.
                if (wwwroot.isDirectory()) {
                    // first look for index files (index.html, index.htm, etc) and if none found, list the directory if readable
                    String indexFile = findIndexFile(wwwroot);
                    // Without an index file, the directory is listed only if it is readable;
                    // otherwise the reply is 403.
                    if (indexFile == null) {
                        if (wwwroot.canRead()) {
                            return newResponse(Response.Status.OK, "text/html", directoryListing(uri, wwwroot));
                        } else {
                            return forbidden("No directory listing.");
                        }
                    } else {
                        // Routes again through serveRequest with the index name appended, so
                        // prefix, alias and CORS handling all run for the new path.
                        return serveRequest(headers, session, uri + indexFile);
                    }
                } else {
                    // The alias target itself is the file served, with the MIME type taken from
                    // the request path's extension.
                    Response res = serveFile(uri, headers, wwwroot, getMimeTypeForFile(uri));
                    return res == null ? notFound() : res;
                }
            } else {
                return newResponse(Response.Status.OK, "text/html", buildSharePage());
            }
        }


    }

    /**
     * Streams the logo drawable from raw resources, using available() on the opened stream as the
     * response length.
     */
    private Response serveLogo() {
        Context context = AmoebaService.getInstance();
        if (context == null) {
            return internalError("service stopped");
        }
        try {
            InputStream logoInput = context.getResources().openRawResource(R.drawable.ic_logo);
            return newFixedLengthResponse(Response.Status.OK, "image/png", logoInput, logoInput.available());
        } catch (IOException e) {
            return notFound();
        }
    }

    /**
     * Paths under "vm/" are virtual: "vm/media_thumb/<id>" streams a media file from the data
     * repository and "vm/folder_thumb/<id>" a folder thumbnail. Every other path is opened from
     * the APK assets.
     */
    private Response serveAsset(String fileName) {
        Context context = AmoebaService.getInstance();
        if (context == null) {
            return internalError("service stopped");
        }
        if(fileName.startsWith("vm/")){
            if(fileName.indexOf("/") > 0){
                String thumbPath = fileName.substring(fileName.indexOf("/") + 1);
                if (thumbPath.startsWith("media_thumb/")){
                    if (thumbPath.indexOf("/") > 0){
                        String mediaId = thumbPath.substring(thumbPath.indexOf("/") + 1);
                        // Allowing only 1 to 18 digits keeps parseLong from overflowing, because
                        // 18 digits stay below Long.MAX_VALUE.
                        if (this.mediaProvider != null && mediaId.matches("\\d{1,18}")){
                            DownloadTask fileInfo = this.mediaProvider.getResource(Long.parseLong(mediaId));
                            if (fileInfo != null) {
                                AlogLogger.debug(TAG, "serveAssets: get media_thumb for file: " + fileInfo.getPath());
                                try {
                                    InputStream stream = this.mediaProvider.openFileStream(Long.parseLong(mediaId));
                                    if(stream != null){
                                        // The MIME type comes from the whole virtual path, so
                                        // "vm/media_thumb/42" has no extension and NanoHTTPD falls
                                        // back to application/octet-stream.
                                        return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(fileName), stream, stream.available());
                                    }else{
                                        AlogLogger.error(TAG, "serveAssets: get thumb failed for file: " + fileInfo.getPath());
                                    }
                                } catch (IOException e) {
                                    return notFound();
                                }

                            }
                        }
                    }

                } else if(thumbPath.startsWith("folder_thumb/") && this.mediaProvider != null){
                    // The folder id is not pattern-checked; a non-numeric id throws
                    // NumberFormatException, which is caught below and answered with 404.
                    String folderId = thumbPath.substring(thumbPath.indexOf("/") + 1);
                    try {
                        InputStream stream =  this.mediaProvider.openThumbnailStream(Long.parseLong(folderId));
                        if(stream != null){
                            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(fileName), stream, stream.available());
                        }else{
                            AlogLogger.error(TAG, "serveAssets: get thumb failed for folderId: " + folderId);
                        }
                    } catch (IOException | NumberFormatException e) {
                        return notFound();
                    }
                }
            }
            // Every vm/ path that produced no stream ends here, including unknown vm/ kinds and a
            // null stream from the repository.
            AlogLogger.error(TAG, "serveAssets: bad URL mapping: " + fileName);
            return notFound();
        }
        try {
            // A missing asset throws IOException and is answered with 404.
            InputStream stream = context.getAssets().open(fileName);
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(fileName), stream, stream.available());
        } catch (IOException e) {
            return notFound();
        }

    }

    /**
     * Turns 16 random bytes into 32 lowercase hex characters, e.g. byte 0x0a becomes "0a". Used
     * both for session tokens and for zip ids.
     */
    private static String newToken(){
        byte[] bytes = new byte[16];
        TOKEN_RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    /**
     * NanoHTTPD lowercases header names, so a client header sent as "Amoeba-Key" is found under
     * "amoeba-key". A null mediaProvider also refuses, because every authorized route calls it.
     */
    private boolean isAuthorized(NanoHTTPD.IHTTPSession session){
        String token = session.getHeaders().get("amoeba-key");
        return token != null && sessionKeys.get(token) != null && this.mediaProvider != null;

    }

    /**
     * Handles the JSON API under /api/. "auth" issues a token after the user approves, while
     * "get_folder" and "get_media" need that token. "media_download", "media_delete" and
     * "zip_download" read their own parameters. Every reply is marked no-store, and any exception
     * becomes a 500.
     */
    private Response serveApi(NanoHTTPD.IHTTPSession session, String apiName) {
        Context context = AmoebaService.getInstance();
        if (context == null) {
            Response response = internalError("service stopped");
            response.addHeader("Cache-Control", "no-store, must-revalidate");
            return response;
        }
        AlogLogger.debug(TAG, "serveApi: apiName: " + apiName);
        try {
            if(apiName.equals("auth")){
                boolean sharedAuth = false;
                // A session that already holds a "1" from onResult skips the prompt and gets a
                // fresh token straight away.
                if(authResults.get(session) != null && authResults.get(session).equals("1")){
                    sharedAuth = true;
                }
                AlogLogger.info(TAG, "serveApi: Received auth request with current result: " + sharedAuth);
                if(!sharedAuth){
                    if(this.mediaProvider != null){
                        AlogLogger.info(TAG, "serveApi: requesting user's auth");
                        // Passes this server as the listener, so the user's decision arrives later
                        // through onResult, along with the client's "name" header.
                        this.mediaProvider.requestTransfer(session, this, session.getHeaders().get("name"));
                    }

                    // wait up to 60 seconds for the user's decision
                    for(int i = 0 ; i < 60 && authResults.get(session) == null ; i ++){
                        // Polls once a second for up to 60 tries, blocking this request thread for
                        // about a minute at most; the loop ends as soon as any result arrives.
                        Thread.sleep(1000);
                        AlogLogger.debug(TAG, "serveApi: waiting for auth ...");
                    }
                    sharedAuth = (authResults.get(session) != null && authResults.get(session).equals("1"));
                    AlogLogger.debug(TAG, "serveApi: user's auth result: " + sharedAuth);
                }
                if(sharedAuth){
                    // The token is the whole body and must come back in the amoeba-key header. A
                    // denial or timeout gets a 200 with an empty body.
                    String newToken = newToken();
                    sessionKeys.put(newToken, "1");
                    // An empty file name has no extension, so the MIME type falls back to
                    // NanoHTTPD's default.
                    Response response = noStoreResponse(Response.Status.OK, getMimeTypeForFile(""), newToken);
                    response.addHeader("platform", "android");
                    return response;
                }else{
                    return noStoreResponse(Response.Status.OK, getMimeTypeForFile(""), "");
                }
            } else if (apiName.equals("get_folder")) {
                if(!isAuthorized(session)) {
                    AlogLogger.warn(TAG, "serveApi: auth failed");
                    return noStoreResponse(Response.Status.FORBIDDEN, getMimeTypeForFile(""), "");
                }
                AlogLogger.info(TAG, "serveApi: get_folder");
                List<MessageCard> messageCards = this.mediaProvider.listDevices();
                StringBuilder responseMsg = new StringBuilder();
                // The JSON array is assembled by hand from each card's Gson form. An empty card
                // list leaves the body empty rather than "[]".
                for(MessageCard cardInfo : messageCards) {
                    if(responseMsg.length() == 0){
                        responseMsg.append("[");
                    }
                    Gson gson = new Gson();
                    String data = gson.toJson(cardInfo);
                    responseMsg.append(data + ",");

                }
                if(responseMsg.length() > 0) {
                    // Drops the comma after the last element before closing the array; for two
                    // cards the body is "[{...},{...}]".
                    responseMsg.deleteCharAt(responseMsg.length() - 1);
                    responseMsg.append("]");
                }
                AlogLogger.debug(TAG, "serveApi: get_folder responseMsg: " + responseMsg);
                return noStoreResponse(Response.Status.OK, getMimeTypeForFile(""), responseMsg.toString());
            } else if (apiName.startsWith("get_media/")) {
                if(!isAuthorized(session)) {
                    AlogLogger.warn(TAG, "serveApi: auth failed");
                    return noStoreResponse(Response.Status.FORBIDDEN, getMimeTypeForFile(""), "");
                }
                // Keeps the id between "get_media/" and the next slash, e.g. "get_media/17/x"
                // gives "17". A non-numeric id throws from parseLong and becomes a 500.
                int lastIndex = apiName.indexOf("/");
                apiName = apiName.substring(lastIndex + 1);
                if (apiName.indexOf("/") > 0) {
                    apiName = apiName.substring(0, apiName.indexOf("/"));
                }
                List<ImageCard> messageCards = this.mediaProvider.listPeersOf(Long.parseLong(apiName));
                StringBuilder responseMsg = new StringBuilder();
                for (ImageCard cardInfo : messageCards) {
                    if (responseMsg.length() == 0) {
                        responseMsg.append("[");
                    }
                    Gson gson = new Gson();
                    String data = gson.toJson(cardInfo);
                    responseMsg.append(data + ",");

                }
                if (responseMsg.length() > 0) {
                    responseMsg.deleteCharAt(responseMsg.length() - 1);
                    responseMsg.append("]");
                }
                AlogLogger.debug(TAG, "serveApi: get_media responseMsg: " + responseMsg);
                return noStoreResponse(Response.Status.OK, getMimeTypeForFile(""), responseMsg.toString());
            }else if(apiName.equals("media_download") || apiName.equals("media_delete")) {
                // The body must be parsed before getParameters includes form fields. The first
                // "files" value is expected in the form "[5,9]".
                session.parseBody(new HashMap<String, String>());
                Map<String, List<String>> params = session.getParameters();
                List<String> files = params.get("files");
                if(files != null && files.size() > 0) {
                    String nameList = files.get(0);
                    if(nameList.startsWith("[")){
                        // The brackets are stripped and the rest split on commas, so "[5,9]"
                        // yields ids "5" and "9". A value without a leading "[" is ignored and
                        // falls through to the 404.
                        nameList = nameList.substring(1);
                        if(nameList.endsWith("]")){
                            nameList = nameList.substring(0, nameList.length() - 1);
                        }
                        String[] mediaIds = nameList.split(",");
                        Map<String,String> headers = session.getHeaders();
                        if(mediaProvider != null){
                            if(apiName.equals("media_download")){
                                List<String> fileNames = mediaProvider.resolveNames(mediaIds);

                                String userAgent = session.getHeaders().get("user-agent");
                                // A client whose user agent carries the app's own marker gets a
                                // JSON descriptor {id, name, size} and fetches the bytes later
                                // through zip_download/<id>; any other client gets the bytes in
                                // this response.
                                if (userAgent != null && userAgent.contains("Amoeba")) {
                                    String homeUri = newToken();
                                    zipLists.put(homeUri, fileNames);
                                    JSONObject json = new JSONObject();
                                    try {
                                        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
                                        String zipName = "album_" + df.format(new Date()) + ".zip";
                                        long zipSize = 0;
                                        // A single file keeps its own name; several files get a
                                        // timestamped album_ zip name. The size is the sum of the
                                        // files' lengths.
                                        if (fileNames.size() == 1) {
                                            zipName = new File(fileNames.get(0)).getName();
                                        }
                                        for (String name : fileNames) {
                                            zipSize += new File(name).length();
                                        }
                                        json.put("id", homeUri);
                                        json.put("name", zipName);
                                        json.put("size", zipSize);
                                        return noStoreResponse(Response.Status.OK, "text/plain", json.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    String rangeHeader = headers.get("range");
                                    return serveFiles(fileNames, rangeHeader);
                                }
                            }else if(apiName.equals("media_delete")){
                                // Answers "1" or "0" according to hasPermissions for the ids; this
                                // method deletes nothing itself.
                                if(mediaProvider.hasPermissions(mediaIds)){
                                    return noStoreResponse(Response.Status.OK, "text/plain", "1");
                                }else{
                                    return noStoreResponse(Response.Status.OK, "text/plain", "0");
                                }

                            }

                        }
                    }

                }


            } else if(apiName.startsWith("zip_download/")) {
                // The id is whatever follows the first slash. The list stays in zipLists after
                // being served, so the same id can be fetched again, for example to resume with a
                // Range header.
                String zipId = apiName.substring(apiName.indexOf("/")+1);
                List<String> fileNames = zipLists.get(zipId);
                if (fileNames != null) {
                    Map<String, String> headers = session.getHeaders();
                    String rangeHeader = headers.get("range");
                    return serveFiles(fileNames, rangeHeader);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Response response = internalError("Internal Error: " + e.toString());
            response.addHeader("Cache-Control", "no-store, must-revalidate");
            return response;
        }
        // Unknown API names and requests whose input was rejected above end here with a no-store
        // 404.
        Response response = notFound();
        response.addHeader("Cache-Control", "no-store, must-revalidate");
        return response;
    }

    /**
     * Adds no-store so tokens and listings are not cached by the client.
     */
    private Response noStoreResponse(Response.IStatus status, String mime, String txt) {
        Response r = newResponse(status, mime, txt);
        r.addHeader("Cache-Control", "no-store, must-revalidate");
        return r;
    }

    /**
     * A null or empty path list gets a 500 instead of reaching the zip path.
     */
    private Response serveFiles(List<String> files, String rangeHeader) {
        if( files == null || files.size() == 0)
            return internalError("empty file path list");
        return serveFileOrZip(files, rangeHeader);
    }

    /**
     * Sends one file raw or several files as a zip built on the fly, honouring the start of a byte
     * range. The download name goes in an RFC 5987 filename* header.
     */
    private Response serveFileOrZip(List<String> files, String rangeHeader){
        Response res;

        long startFrom = 0;
        long endAt = -1;
        // Only the "bytes=start-end" form is parsed. For "bytes=100-", startFrom is set before
        // parsing the empty end fails, so it stays 100 and endAt stays -1. For "bytes=-500" the
        // dash is at 0 and the header is ignored.
        if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            rangeHeader = rangeHeader.substring("bytes=".length());
            int minus = rangeHeader.indexOf('-');
            if (minus > 0) {
                try {
                    startFrom = Long.parseLong(rangeHeader.substring(0, minus));
                    endAt = Long.parseLong(rangeHeader.substring(minus + 1));
                } catch (NumberFormatException ignored) {
                }
            }

        }

        Response.Status status = Response.Status.OK;
        // Any start above zero turns the status into 206 Partial Content.
        if( startFrom > 0 )
            status = Response.Status.PARTIAL_CONTENT;

        InputStream fis;
        String responseName;
        if ( files.size() == 1) {
            String filePath = files.get(0);
            try {
                File file = new File(filePath);
                responseName = file.getName();
                fis = new FileInputStream(filePath);
                // The length is whatever remains after the skip; a 1000-byte file requested from
                // byte 200 is sent as 800 bytes.
                res = newFixedLengthResponse(status, "application/data", fis, file.length() - startFrom);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return internalError("file not found: " + filePath);
            }
        } else {
            // A "webzip" thread writes the zip into the piped output, and the response reads the
            // other end through a 16 KB pipe buffer with chunked encoding, since the final size is
            // unknown. STORED means entries are not compressed.
            final PipedOutputStream output = new PipedOutputStream();
            final ZipOutputStream zipOutputStream = new ZipOutputStream(output);
            zipOutputStream.setMethod(zipOutputStream.STORED);
            zipOutputStream.setLevel(zipOutputStream.STORED);
            new Thread(() -> ShareWebServer.zipFiles(files, zipOutputStream), "webzip").start();
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
                responseName = "album_" + df.format(new Date()) + ".zip";
                fis = new PipedInputStream(output, 16 * 1024);
                res = newChunkedResponse(status, "application/zip", fis);
            } catch (IOException e) {
                e.printStackTrace();
                return internalError(e.toString());
            }
        }
        try {
            AlogLogger.info(TAG, "skip: " + startFrom);
            // For the zip, skipping reads and throws away the first startFrom bytes of the
            // generated stream.
            fis.skip(startFrom);
        } catch (IOException e) {
            e.printStackTrace();
            return forbidden("Reading file failed.");
        }
        try {
            res.addHeader("content-disposition", "attachment; filename*=UTF-8\'\'" + URLEncoder.encode(responseName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        res.addHeader("Cache-Control", "no-store, must-revalidate");
        return res;
    }

    /**
     * Runs on the "webzip" thread and writes every listed path into the piped zip stream.
     */
    private static void zipFiles(List files, ZipOutputStream zipOut) {
        ZipUtils.zipFileList(files, zipOut);
    }

    private Response serveShare(String uri, Map<String, String> headers) {
        String id = uri;
        String forwardUri = "";
        // Client-supplied tracking headers; the names are read exactly as spelled, since NanoHTTPD
        // stores header names lowercased.
        String resourceId = headers.get("resourceid");
        long taskStartTime, fileSize;
        taskStartTime = System.currentTimeMillis();
        String clientId = headers.get("clientid");
        String listId = headers.get("listid");
        String nearbyFlag = headers.get("nearybyshare");
        boolean isNearbyShare =  nearbyFlag != null && nearbyFlag.equals("1");
        String parentKey = headers.get("promotion_key");
        String selfKey = headers.get("user_key");
        int slashPos = uri.indexOf('/');
        // Without a slash the whole rest is the id and the share root is served; otherwise
        // forwardUri keeps its leading slash, e.g. "ab12/x/y.txt" gives id "ab12" and "/x/y.txt".
        if (slashPos == -1) {
            forwardUri = null;
        } else {
            id = uri.substring(0, slashPos);
            forwardUri = uri.substring(slashPos);
        }
        ShareEntry entry = localShares.get(id);
        if (entry == null) {
            entry = nearbyShares.get(id);
            if (entry == null) {
                // The id is in neither map, so reportDownloadResult returns early and this call
                // records nothing.
                reportDownloadResult(id, WebResult.WEB_RESULT_FAIL_NOT_FOUND, taskStartTime, 0);
                return notFound();
            }
        }

        Response.Status status = Response.Status.OK;
        long startFrom = 0;
        long endAt = -1;
        String urangeHeader = headers.get("range");
        // Parsed the same way as in serveFileOrZip: "bytes=200-" keeps start 200 and leaves endAt
        // at -1.
        if (urangeHeader != null && urangeHeader.startsWith("bytes=")) {
            urangeHeader = urangeHeader.substring("bytes=".length());
            int minus = urangeHeader.indexOf('-');
            if (minus > 0) {
                try {
                    startFrom = Long.parseLong(urangeHeader.substring(0, minus));
                    endAt = Long.parseLong(urangeHeader.substring(minus + 1));
                } catch (NumberFormatException ignored) {
                }
            }
        }

        if( startFrom > 0 )
            status = Response.Status.PARTIAL_CONTENT;
        InputStream fis;
        String responseName;
        String etag;

        // Refuses a subpath with any ".." segment, plain or percent-encoded, before it is appended
        // to the share path.
        if (!isInsideShare(forwardUri)) {
            reportDownloadResult(id, WebResult.WEB_RESULT_FAIL_NOT_FOUND, taskStartTime, 0);
            return notFound();
        }
        String fullPath = entry.path;
        if(forwardUri != null){
            // The subpath is appended as plain text, so for a content URI it extends the URI
            // string.
            fullPath = fullPath + forwardUri;
        }
        Uri targetUri = Uri.parse(fullPath);

        try {

            // A content URI is opened through the ContentResolver, and its display name and size
            // come from a query. If the query yields no row, the stream is closed and the reply is
            // 403.
            if (fullPath.startsWith("content")){
                ContentResolver contentResolver= AmoebaService.getContext().getContentResolver();
                fis = contentResolver.openInputStream(Uri.parse(fullPath));
                if (fis == null) {
                    AlogLogger.info(TAG, "input stream get fail");
                    reportDownloadResult(id, WebResult.WEB_RESULT_FAIL_NOT_FOUND, taskStartTime, 0);
                    return notFound();
                }

                Cursor cursor = contentResolver.query(targetUri, null, null, null, null, null);
                if(cursor != null && cursor.moveToFirst()){
                    int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    responseName = cursor.getString(nameIndex);
                    int fileIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                    fileSize = cursor.getLong(fileIndex);
                    cursor.close();
                }else{
                    if (cursor != null) {
                        cursor.close();
                    }
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
                    reportDownloadResult(id, WebResult.WEB_RESULT_FAIL_FILE, taskStartTime, 0);
                    return forbidden("cursor error");
                }
                // The ETag hashes the URI and size only, since a content URI exposes no
                // modification time here.
                etag = Integer.toHexString((fullPath + fileSize).hashCode());

            } else{
                File file = new File(fullPath);
                if (file.isDirectory()) {
                    // A directory is streamed as a zip of its tree, with no range support and no
                    // progress tracking.
                    return serveDirectoryZip(fullPath, entry.name);
                }
                // For files, the full path serves only to pick the MIME type by extension.
                responseName = fullPath;
                fis = new FileInputStream(file);
                fileSize = file.length();
                etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + fileSize).hashCode());
            }
            // Stores the current size on the entry, so later share-page links carry the size at
            // the time of the last download.
            entry.size = fileSize;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            reportDownloadResult(id, WebResult.WEB_RESULT_FAIL_NOT_FOUND, taskStartTime, 0);
            return notFound();
        }
        try {
            fis.skip(startFrom);
        } catch (IOException e) {
            e.printStackTrace();
            reportDownloadResult(id, WebResult.WEB_RESULT_FAIL_FILE, taskStartTime, fileSize);
            return forbidden("Reading file failed.");
        }
        if (endAt < 0) {
            // With no end given the range runs to the last byte. For a 1000-byte file and
            // "bytes=200-", endAt is 999, newLen is 800 and Content-Range reads "bytes
            // 200-999/1000".
            endAt = fileSize - 1;
        }
        long newLen = endAt - startFrom + 1;
        if (newLen < 0) newLen = 0;
        ProgressInputStream progressInputStream;
        // With a resourceid the download event is logged on the service task thread and the stream
        // is kept in activeStreams for closeStream. Without one, activeSince marks the start time
        // that onFinished uses to report nearby-share results.
        if( resourceId != null ) {
            final ShareEntry shareEntry = entry;
            final String shareId = id;
            AmoebaService.postTask(() -> logDownloadEvent(shareEntry, isNearbyShare, parentKey, selfKey, resourceId, shareId, clientId, fileSize));
            progressInputStream = new ProgressInputStream(fis, id, resourceId, listId, clientId, startFrom, endAt + 1, fileSize, this);
            activeStreams.put(resourceId, progressInputStream);
        } else {
            entry.activeSince = taskStartTime;
            progressInputStream = new ProgressInputStream(fis, id, null, null, null, startFrom, endAt+1, fileSize, this);
        }

        Response res = newFixedLengthResponse(status, getMimeTypeForFile(responseName), progressInputStream, fileSize);

        try {
            res.addHeader("Charset", "UTF-8");
            res.addHeader("Accept-Ranges", "bytes");
            res.addHeader("Content-Length", Long.toString(newLen));
            res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" +  fileSize);
            // An empty share name skips the content-disposition header.
            if(entry.name.length() > 0) {
                res.addHeader("content-disposition", "attachment; filename*=UTF-8\'\'" + URLEncoder.encode(entry.name, "UTF-8"));
            }

            PromotionUtils promotionUtils = PromotionUtils.getInstance();
            // When this device has an invitee key, it sends both promotion keys back to the
            // client.
            if (!TextUtils.isEmpty(promotionUtils.getInviteeKey())) {
                res.addHeader("promotion_key", promotionUtils.getInviteeKey());
                res.addHeader("user_key", promotionUtils.getSelfKey());
            }

            res.addHeader("ETag", etag);
        } catch (UnsupportedEncodingException e) {
            // Encoding failure replaces the reply with a 500, clears the active-download mark and
            // reports the failure.
            res = internalError("UnsupportedEncodingException");
            entry.activeSince = 0;
            reportDownloadResult(id, WebResult.WEB_RESULT_FAIL_ENCODING, taskStartTime, fileSize);
        }

        return res;
    }

    /**
     * A null subpath means the share root and is allowed. Segments are split on both slash kinds,
     * and each is checked raw and percent-decoded, so "/a/%2E%2E/b" is refused.
     */
    private static boolean isInsideShare(String subPath) {
        if (subPath == null) {
            return true;
        }
        for (String segment : subPath.split("[/\\\\]")) {
            if ("..".equals(segment) || "..".equals(Uri.decode(segment))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs on the service task thread. It builds a ResourceData with source "web" from the share
     * entry and the client's headers and hands it to WifiDirectManager.
     */
    private static void logDownloadEvent(ShareEntry entry, boolean isNearbyShare, String parentKey, String selfKey, String resourceId, String shareId, String clientId, long totalSize) {
        ResourceData resourceData = new ResourceData();
        resourceData.fileType = MediaFileUtils.getFileType(entry.name);
        resourceData.nearbyShare = isNearbyShare;
        resourceData.promotionKey = parentKey;
        resourceData.userKey = selfKey;
        resourceData.source = "web";
        resourceData.resourceId = resourceId;
        resourceData.shareId = shareId;
        resourceData.clientId = clientId;
        resourceData.displayName = entry.name;
        resourceData.pathName = entry.path;
        resourceData.length = totalSize;
        WifiDirectManager.getInstance().addNearbyFileResource(resourceData);
    }

    /**
     * Unlike serveFileOrZip, this connects the pipe before starting the "webzip" thread. The zip
     * is named after the share plus ".zip".
     */
    private Response serveDirectoryZip(String path, String folderName) {
        final PipedOutputStream output = new PipedOutputStream();
        final ZipOutputStream zipOutputStream = new ZipOutputStream(output);
        zipOutputStream.setMethod(zipOutputStream.STORED);
        zipOutputStream.setLevel(zipOutputStream.STORED);
        PipedInputStream fis;
        try {
            fis = new PipedInputStream(output, 16 * 1024);
        } catch (IOException e) {
            e.printStackTrace();
            return internalError(e.toString());
        }
        new Thread(()->ShareWebServer.zipDirectory(path, zipOutputStream), "webzip").start();
        Response res = newChunkedResponse(Response.Status.OK, "application/zip", fis);
        try {
            res.addHeader("content-disposition", "attachment; filename*=UTF-8\'\'" + URLEncoder.encode(folderName + ".zip", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return res;
    }

    private static void zipDirectory(String path, ZipOutputStream zipOut) {
        ZipUtils.zipFileOrDirectory(path, zipOut);
    }

    /**
     * Sends a statistics record only for nearby shares. endTime carries the byte count from the
     * caller and region is "1", while reportUpload uses "0".
     */
    private void reportDownloadResult(String id, WebResult result, long taskStartTime, long endTime) {
        boolean isNearbyShare = nearbyShares.containsKey(id);
        if (!isNearbyShare) return;
        // report "not found" failures at most once every two minutes
        if (result == WebResult.WEB_RESULT_FAIL_NOT_FOUND) {
            // lastFailureTime starts at 0, so the first not-found always reports. A second one 60
            // s later is dropped, and one 130 s after the first is reported again.
            if ((taskStartTime - lastFailureTime) > 120 * 1000) lastFailureTime = taskStartTime;
            else return;
        }
        TransInfo transInfo = new TransInfo();
        transInfo.duration = System.currentTimeMillis() - taskStartTime;
        transInfo.startTime = 1;
        transInfo.platform = "1";
        transInfo.endTime = endTime;
        transInfo.channel = result.toString();
        transInfo.region = "1";
        statsReporter.fillParams(transInfo);
        statsReporter.report();
        AlogLogger.debug(TAG, "TransPost webshare download");
    }

    /**
     * Looks in the local map first; the thumbnail Bitmap is compressed to PNG bytes again on every
     * request.
     */
    private Response serveThumb(String id, Map<String, String> parms) {
        ShareEntry entry = localShares.get(id);
        if (entry == null){
            entry = nearbyShares.get(id);
            // A nearby share without a thumbnail answers 404 here; a local one without a thumbnail
            // reaches the else branch below, with the same result.
            if(entry == null || entry.thumbnail == null){
                return notFound();
            }
        }
        if(entry.thumbnail != null){
            InputStream is;
            byte[] data = ImageUtils.compressToBytes(entry.thumbnail);
            if(data != null) {
                is = new ByteArrayInputStream(data);
                return newFixedLengthResponse(Response.Status.OK, "image/png", is, data.length);
            }else{
                return notFound();
            }
        }else{
            return notFound();
        }

    }

    /**
     * Entry point for every request. POSTs are handled here as uploads unless they target /api/;
     * other requests are optionally logged, the root directories checked, and then routed through
     * serveRequest.
     */
    @Override
    public Response serve(NanoHTTPD.IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        Map<String, List<String>> parms = session.getParameters();
        String uri = session.getUri();
        long taskStartTime, fileSize;
        taskStartTime = System.currentTimeMillis();
        // API POSTs skip the upload path, the root-directory check and the CORS handling in
        // serveRequest.
        if (Method.POST == session.getMethod()) {
            if (uri.startsWith("/api/")) {
                return serveApi(session, session.getUri().substring("/api/".length()));
            }
            Map<String, String> files = new HashMap<>();

            // Adds a UTF-8 charset to the content type when none is given, so parseBody decodes
            // non-ASCII field and file names as UTF-8.
            headers.put("content-type", new ContentType(session.getHeaders().get("content-type")).tryUTF8().getContentTypeHeader());

            try {
                // parseBody stores each uploaded part in a temp file from TempFileFactory and
                // fills files with the field name and temp path.
                session.parseBody(files);
            } catch (IOException e) {
                e.printStackTrace();
                reportUpload(WebResult.WEB_RESULT_FAIL_ABORT, taskStartTime, 0, 0);
                return internalError(e.toString());
            } catch (ResponseException e) {
                e.printStackTrace();
                reportUpload(WebResult.WEB_RESULT_FAIL_ABORT, taskStartTime, 0, 0);
                return internalError(e.toString());
            }
            // Logs the received files, parameters and headers at error level.
            AlogLogger.error(TAG, files.toString() + " " + parms.toString());
            AlogLogger.error(TAG, headers.toString());
            fileSize = 0;
            // Sums the lengths of the temp files that still exist for the upload statistics.
            for (Map.Entry<String, String> entry : files.entrySet()) {
                File f = new File(entry.getValue());
                if (f.exists()){
                    fileSize += f.length();
                }
            }
            reportUpload(WebResult.WEB_RESULT_SUCCESS, taskStartTime, files.size(), fileSize);
            AppService.getInstance().onHttpUpload(files, parms);

            // The reply body echoes the raw query string.
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, session.getQueryParameterString());
        }

        if (!quiet) {
            System.out.println(session.getMethod() + " '" + uri + "' ");

            String key;
            // The print sits in the loop's update clause, so it runs after the body has fetched
            // the key, and each header is printed once.
            for (Iterator headerKeys = headers.keySet().iterator(); headerKeys.hasNext(); System.out.println("  HDR: '" + key + "' = '" +
                    headers.get(key) + "'")) {
                key = (String)headerKeys.next();
            }

            for (Iterator paramKeys = parms.keySet().iterator(); paramKeys.hasNext(); System.out.println("  PRM: '" + key + "' = '" + (parms.get(key)) + "'")) {
                key = (String)paramKeys.next();
            }
        }

        // A single non-directory root makes every GET fail with a 500.
        for(File f : rootDirs) {
            if (!f.isDirectory()) {
                return internalError("given path is not a directory (" + f + ").");
            }
        }
        // The headers are made read-only before routing, so handlers cannot change them.
        return serveRequest(Collections.unmodifiableMap(headers), session, uri);
    }

    /**
     * s, the number of uploaded files, goes into startTime and size, the total bytes, into
     * endTime; region "0" marks uploads.
     */
    private void reportUpload(WebResult webResult, long taskStartTime, long s, long size) {
        TransInfo transInfo = new TransInfo();
        transInfo.duration = System.currentTimeMillis() - taskStartTime;
        transInfo.startTime = s;
        transInfo.platform = "1";
        transInfo.endTime = size;
        transInfo.channel = webResult.toString();
        transInfo.region = "0";
        statsReporter.fillParams(transInfo);
        statsReporter.report();
        AlogLogger.debug(TAG, "TransPost webshare upload");
    }

    /**
     * Serves a file with conditional GET and byte ranges. If-Range must equal the ETag for a range
     * to count, and If-None-Match equal to the ETag or "*" turns a would-be reply into 304.
     */
    Response serveFile(String uri, Map<String, String> header, File file, String mime) {
        Response res;
        // The ETag hashes the absolute path, modification time and length, so editing or resizing
        // the file changes it.
        try {
            // Calculate etag
            String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            // Parsed as elsewhere; a start without an end keeps endAt at -1.
            long endAt = -1;
            String range = header.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // get if-range header. If present, it must match etag or else we
            // should ignore the range request
            String ifRange = header.get("if-range");
            // An If-Range that does not match makes the range be ignored, so the whole file or a
            // 304 is sent instead.
            boolean headerIfRangeMissingOrMatching = (ifRange == null || etag.equals(ifRange));

            String ifNoneMatch = header.get("if-none-match");
            boolean headerIfNoneMatchPresentAndMatching = ifNoneMatch != null && ("*".equals(ifNoneMatch) ||
                    ifNoneMatch.equals(etag));

            // Change return code and add Content-Range header when skipping is requested
            long fileLen = file.length();

            // A satisfiable range starts inside the file; for a 1000-byte file, "bytes=100-199"
            // gives a 206 of 100 bytes with "bytes 100-199/1000".
            if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
                // range request that matches current etag
                // and the startFrom of the range is satisfiable
                if (headerIfNoneMatchPresentAndMatching) {
                    // range request that matches current etag
                    // and the startFrom of the range is satisfiable
                    // would return range from file
                    // respond with not-modified
                    res = newResponse(Response.Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else {
                    if (endAt < 0) {
                        // An open-ended range runs to the last byte; a negative length from end
                        // before start is clamped to 0.
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    FileInputStream fis = new FileInputStream(file);
                    fis.skip(startFrom);

                    res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fis, newLen);
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + newLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else {

                if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                    // return the size of the file
                    // 4xx responses are not trumped by if-none-match
                    res = newResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes */" + fileLen);
                    res.addHeader("ETag", etag);
                } else if (range == null && headerIfNoneMatchPresentAndMatching) {
                    // full-file-fetch request
                    // would return entire file
                    // respond with not-modified
                    res = newResponse(Response.Status.NOT_MODIFIED, mime, "");
                    // A whole-file request whose If-None-Match matches gets 304 with no body.
                    res.addHeader("ETag", etag);
                } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                    // range request that doesn't match current etag
                    // would return entire (different) file
                    // respond with not-modified

                    res = newResponse(Response.Status.NOT_MODIFIED, mime, "");
                    // A range request with a stale If-Range would get the whole new file, so a
                    // matching If-None-Match still answers 304.
                    res.addHeader("ETag", etag);
                } else {
                    // supply the file
                    res = serveWholeFile(file, mime);
                    // The whole-file reply states its length and ETag explicitly.
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", etag);
                }
            }
        } catch (IOException ioe) {
            // Any IOException from opening or skipping becomes a 403.
            res = forbidden("Reading file failed.");
        }

        return res;
    }

    /**
     * Sends the entire file as a 200 with its current length and advertises range support.
     */
    private Response serveWholeFile(File file, String mime) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(file);
        long dataLen = file.length();

        Response res = newFixedLengthResponse(Response.Status.OK, mime, fis, dataLen);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    /**
     * The max age is 42*60*60 = 151,200 seconds, so a browser can reuse the preflight for 42
     * hours.
     */
    protected Response addCorsHeaders(Map<String, String> queryHeaders, Response resp, String cors) {
        resp.addHeader("Access-Control-Allow-Origin", cors);
        resp.addHeader("Access-Control-Allow-Headers", corsAllowHeaders(queryHeaders));
        resp.addHeader("Access-Control-Allow-Credentials", "true");
        resp.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS, HEAD");
        resp.addHeader("Access-Control-Max-Age", "" + 42 * 60 * 60);

        return resp;
    }

    private String corsAllowHeaders(Map<String, String> queryHeaders) {

        // The system property AccessControlAllowHeader, when set, replaces the default header
        // list.
        return System.getProperty("AccessControlAllowHeader", "origin,accept,content-type");
    }

    /**
     * Builds a share download URL on fixed port 23333; a missing IP is replaced by "DUMMY" and
     * logged as an error.
     */
    public static String buildShareUrl(String ip, String id){
        if(ip == null || ip.length() == 0){
            ip = "DUMMY";
            AlogLogger.error(TAG, "no ip when generate uri");
        }
        return "http://" + ip + ":23333/amoeba_share/" + id;
    }

    /**
     * Same URL shape as buildShareUrl for /amoeba_thumb/, but a missing IP is not logged.
     */
    public static String buildThumbUrl(String ip, String id){
        if(ip == null || ip.length() == 0){
            ip = "DUMMY";
        }
        return "http://" + ip + ":23333/amoeba_thumb/" + id;
    }

    /**
     * Returns the id of a share that already exists for the same path in the chosen map. Otherwise
     * it creates an entry with its size, zip name, size text and thumbnail, stores it and returns
     * the new id.
     */
    public String registerShare(MediaItem mediaItem, boolean isNearby){

        String path = mediaItem.path;
        String name = mediaItem.displayName;
        if(isNearby){
            for (Map.Entry<String,ShareEntry> entry :nearbyShares.entrySet()) {
                // Duplicates are checked only in the chosen map, so one path can hold an id in
                // both maps.
                if(entry.getValue().path.equals(path))
                    return entry.getKey();
            }
        } else {
            for (Map.Entry<String,ShareEntry> entry :localShares.entrySet()) {
                if(entry.getValue().path.equals(path))
                    return entry.getKey();
            }
        }
        String id = StoragePaths.generateId();
        AlogLogger.info(TAG, "Register " + path + " to: " + name + " id: " + id);
        File file = new File(path);
        ShareEntry entry = new ShareEntry();
        entry.label = mediaItem.mediaType;
        entry.path = path;
        entry.name = name;
        // A directory's size is summed over its tree and its download name gets ".zip", matching
        // the zip that serveShare streams.
        if (file.isDirectory()) {
            entry.size = MediaFileUtils.getDirSize(file);
            entry.zipName = entry.name + ".zip";
        }else {
            entry.size = file.length();
            entry.zipName = entry.name;
        }
        // The size text is formatted once here; later size updates in serveShare do not change it.
        entry.sizeText = MediaFileUtils.formatFileSize(entry.size);
        entry.thumbnail = mediaItem.thumbnail;

        if(isNearby){
            nearbyShares.put(id, entry);
        } else {
            localShares.put(id, entry);
        }

        return id;
    }

    /**
     * Removes the id from both share maps; alias entries and running streams are left alone.
     */
    public void unregisterShare(String id){
        AlogLogger.info(TAG, "UnRegister " + id);
        localShares.remove(id);
        nearbyShares.remove(id);
        nearbyShares.remove(id);
    }

    /**
     * Opens a local share, or a path under it, for an in-process caller and returns the stream
     * with its length, or null on any failure. The caller owns the returned stream and must close
     * it.
     */
    public Pair<InputStream, Long> openStream(String uuid, String uri){
        ShareEntry entry = localShares.get(uuid);
        if(entry == null){
            AlogLogger.info(TAG, "map not found: " + uuid);
            return null;
        }
        InputStream fis;
        long length;
        // Uses the same ".." segment check as serveShare before the subpath is appended.
        if (!isInsideShare(uri)) {
            AlogLogger.info(TAG, "path outside share: " + uuid);
            return null;
        }
        String fullPath = entry.path;
        if(uri != null){
            fullPath = fullPath + uri;
        }
        try {
            if (fullPath.startsWith("content")) {
                Uri targetUri = Uri.parse(fullPath);
                ContentResolver contentResolver = AmoebaService.getContext().getContentResolver();
                fis = contentResolver.openInputStream(Uri.parse(fullPath));
                if (fis == null) {
                    AlogLogger.info(TAG, "input stream get fail");
                    return null;
                }
                Cursor cursor = contentResolver.query(targetUri, null, null, null, null, null);
                // Only the SIZE column is read; an empty query result closes the stream and
                // returns null.
                if (cursor != null && cursor.moveToFirst()) {
                    int fileIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                    length = cursor.getLong(fileIndex);
                    cursor.close();
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
                    return null;
                }
            } else {
                File file = new File(fullPath);
                // A directory path makes FileInputStream throw FileNotFoundException, so it
                // returns null.
                fis = new FileInputStream(file);
                length = file.length();
            }
        }catch (FileNotFoundException e){
            e.printStackTrace();
            return null;
        }
        return  Pair.create(fis, length);
    }

    /**
     * Closes the download stream registered under this resourceid; onFinished removes the map
     * entry.
     */
    public void closeStream(String key){
        ProgressInputStream inputStream = activeStreams.get(key);
        if(inputStream != null){
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers a file or directory to be served to any request path ending with the alias. Its
     * size is read once here, and adding the same alias again replaces the entry.
     */
    public void addAliasFile(String alias, String path) {
        File file = new File(path);
        ShareEntry s = new ShareEntry();
        s.name = alias;
        s.size = file.length();
        s.path = path;
        aliasShares.put(alias, s);
    }

    /**
     * Per-share record shared by registration, the share page, downloads and thumbnails. path is a
     * filesystem path or a content URI string.
     */
    static public class ShareEntry {
        public String label = "";
        public String path = "";
        public String name = "";
        /**
         * Download name shown on the share page: the share name, plus ".zip" for directories.
         */
        String zipName = "";
        public long size = 0;
        String sizeText = "";
        /**
         * Compressed to PNG again on each thumbnail request.
         */
        Bitmap thumbnail;
        long activeSince = 0;       // start time of the current download, 0 when inactive
    }

    /**
     * Temp file for one uploaded part, created in the factory's directory with an opened output
     * stream.
     */
    static public class TempFile implements NanoHTTPD.TempFile {
        private final File tempFile;
        private final OutputStream tempStream;

        /**
         * The output stream is opened up front, and open() hands back that same stream every time.
         */
        TempFile(File tempDir) throws IOException {
            tempFile = File.createTempFile("Amoeba-", "", tempDir);
            tempStream = new FileOutputStream(tempFile);
        }

        /**
         * Closes the stream before deleting, and throws if the file cannot be removed.
         */
        @Override
        public void delete() throws Exception {
            try {
                tempStream.close();
            } catch (IOException ignored) {
            }
            if (!tempFile.delete()) {
                throw new Exception("could not delete temporary file: " + tempFile.getAbsolutePath());
            }
        }

        @Override
        public String getName() {
            return tempFile.getAbsolutePath();
        }

        @Override
        public OutputStream open() throws Exception {
            return tempStream;
        }
    }

    /**
     * Temp file manager for one request; it tracks every file it creates so clear can delete them
     * all.
     */
    static public class TempFileFactory implements NanoHTTPD.TempFileManager {

        private final File tempDir;

        private final List<NanoHTTPD.TempFile> tempFiles;

        /**
         * Creates the temp directory if it is missing.
         */
        TempFileFactory() {
            tempDir = new File(StoragePaths.getTempDirPath());
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            tempFiles = new ArrayList<>();
        }

        /**
         * Errors from single deletions are swallowed, so the rest are still deleted and the list
         * is emptied.
         */
        @Override
        public void clear() {
            for (NanoHTTPD.TempFile file : tempFiles) {
                try {
                    file.delete();
                } catch (Exception ignored) {
                }
            }
            tempFiles.clear();
        }

        @Override
        public NanoHTTPD.TempFile createTempFile(String filenameHint) throws Exception {
            TempFile tempHandle = new TempFile(tempDir);
            tempFiles.add(tempHandle);
            return tempHandle;
        }
    }

    /**
     * Must be set before any API route other than auth can succeed, and before vm/ thumbnails can
     * be served.
     */
    public void setMediaProvider(DataRepository mediaProvider) {
        this.mediaProvider = mediaProvider;
    }

    /**
     * Passes the path to WifiDirectManager.updateDeviceHeartbeat; nothing is deleted here.
     */
    private static void deleteFile(String path){
        WifiDirectManager.getInstance().updateDeviceHeartbeat(path);
    }
    //
    // ProgressInputStream.ProgressListener
    //
    @Override
    public void onProgress(String id, String subPath, String path, long sent, long total) {
        // Every progress callback posts a task to the service thread with the stream's path.
        AmoebaService.postTask(() -> deleteFile(path));
    }

    /**
     * Two cases: a stream with subPath is only removed from activeStreams. Otherwise a nearby
     * share with an active download is reported: read != sent reports an abort with the bytes
     * sent, and read == total saves a transfer record and reports success. activeSince is then
     * cleared.
     */
    @Override
    public void onFinished(String id, String subPath, String path, long sent, long read, long total) {
        if(subPath != null){
            ProgressInputStream progressInputStream = activeStreams.remove(subPath);
            int sentVal =  Long.compare(sent, total);
        } else {
            ShareEntry entry = nearbyShares.get(id);
            if (entry != null && entry.activeSince != 0) {
                if (read != sent)
                    reportDownloadResult(id, WebResult.WEB_RESULT_FAIL_ABORT, entry.activeSince, sent);
                else if (read == total) {
                    TransferRecordManager.getInstance().saveWebTransfer(entry, false);
                    reportDownloadResult(id, WebResult.WEB_RESULT_SUCCESS, entry.activeSince, sent);
                }
                // Cleared even when neither report ran, so the same download is never reported
                // twice.
                entry.activeSince = 0;
            }

        }
    }
    /**
     * Called by the data repository with the user's decision; the auth route polls authResults for
     * this session's entry.
     */
    @Override
    public void onResult(NanoHTTPD.IHTTPSession request, boolean result) {
        if(result){
            authResults.put(request, "1");
        }else{
            authResults.put(request, "0");
        }
    }
}
