/*
 * Describes one resource in a transfer, built either from a local MediaItem or from a peer's JSON.
 * For folders the JSON directory listing becomes a FileNode tree, the display name gets a numeric
 * suffix until the local target under external storage /amoeba/<type>/ no longer clashes, and
 * pathName points there; other types get their path from SdkUtils.allocateFilePath. Every received
 * name must pass checkName, so a path separator or dot entry rejects the whole record with a
 * JSONException. Download progress fields are held here for the code that performs the transfer.
 */
package com.iqiyi.amoeba.sdk.device;

import android.os.Environment;
import android.util.Base64;

import com.iqiyi.amoeba.sdk.util.SdkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceData {
    public String resourceId;
    public String shareId;
    public String clientId;
    public MediaItem.Protocol protocol = MediaItem.Protocol.HTTP;

    public String type;
    public String displayName;
    public String pathName;
    public long length;
    public String uri;
    public String thumbUri;
    public byte[] smallThumb;
    public String artist;
    public String duration;
    public Object data;

    //文件夹额外的信息
    public int fileCount = 0;
    public FileNode rootNode;

    public boolean loaded;
    public boolean nearbyShare = false;
    public boolean paused = false;
    public long cacheStart = 0;
    public long cacheEnd = 0;
    public long downloadedBytes = 0;
    public long totalBytes = 0;
    public String bluetoothAddress = "";

    // set by the peer messages and the web server, read by the download and record code
    public int fileType;
    public boolean fromMessage = false;
    public boolean fromList = true;
    public String promotionKey;
    public String userKey;
    public String source;

    public String relativePath;
    public String parentPath;
    public long fileSize;

    public ResourceData() {}

    /**
     * thumbUri is taken from the item's cacheKey; uri and smallThumb stay unset.
     */
    public ResourceData(MediaItem item, String resId) {
        this.resourceId = resId;
        this.shareId = item.shareId;
        this.data = item.payload;
        this.pathName = item.path;
        this.length = item.size;
        this.type = item.mediaType;
        this.displayName = item.displayName;
        this.artist = item.artist;
        this.duration = item.duration;
        this.thumbUri = item.cacheKey;
    }

    /**
     * Every key is optional; a missing key leaves the field at its default.
     */
    public ResourceData(JSONObject j) throws JSONException
    {
        if (j.has("shareId")) {
            this.shareId = j.getString("shareId");
        }
        if (j.has("resourceId")) {
            this.resourceId = j.getString("resourceId");
        }
        if (j.has("filename")) {
            this.displayName = checkName(j.getString("filename"));
        }
        if (j.has("filesize")) {
            this.length = j.getLong("filesize");
        }
        if (j.has("uri")) {
            this.uri = j.getString("uri");
        }
        if (j.has("thumbUri")) {
            this.thumbUri = j.getString("thumbUri");
        }
        if (j.has("artist")) {
            this.artist = j.getString("artist");
        }
        if (j.has("duration")) {
            this.duration = j.getString("duration");
        }
        if (j.has("")) {
            this.cacheStart = j.getLong("");
        }
        // Handled after filename on purpose: the folder path and the uniqueness check both use
        // displayName.
        if (j.has("type")) {
            this.type = j.getString("type");
            if (type.equals("folder")) {
                if (j.has("dirJson")) {
                    parseDirectory(j.getString("dirJson"));
                    makeUniqueName();
                }
                pathName = Environment.getExternalStorageDirectory() + "/amoeba/" + this.type + "/" + displayName;
            } else {
                SdkUtils.allocateFilePath(this);
            }
        }
        if (j.has("protocol")) {
            String name = j.getString("protocol");
            if ("".equals(name)) {
                this.protocol = MediaItem.Protocol.KCP;
            } else if ("".equals(name)) {
                this.protocol = MediaItem.Protocol.BLUETOOTH;
            } else if ("".equals(name)) {
                this.protocol = MediaItem.Protocol.HMS_NEARBY;
            } else {
                // Any other value selects HTTP, the same as the field default.
                this.protocol = MediaItem.Protocol.HTTP;
            }
        }
        if (j.has("smallThumb")) {
            // Base64.decode throws IllegalArgumentException on malformed input, which this
            // constructor does not catch.
            this.smallThumb = Base64.decode(j.getString("smallThumb"), Base64.DEFAULT);
        }
    }

    /**
     * Reads the file count and the tree, then makes the name unique and sets pathName, so callers
     * get a ready target even without the constructor.
     */
    public void parseDirectory(String jstr) throws JSONException
    {
        JSONObject json = new JSONObject(jstr);
        if (json.has("count")) {
            this.fileCount = json.getInt("count");
        }
        if (json.has("list")) {
            JSONObject list = json.getJSONObject("list");
            // The root gets basePath null, so its path is empty and every path below starts with a
            // slash. Example: root Photos holding a.jpg and folder sub with b.jpg gives /a.jpg,
            // /sub and /sub/b.jpg.
            rootNode = parseFileNode(list, null);
        }
        makeUniqueName();
        pathName = Environment.getExternalStorageDirectory() + "/amoeba/" + this.type + "/" + displayName;
    }

    private FileNode parseFileNode(JSONObject json, String basePath) throws JSONException
    {
        FileNode node = new FileNode();

        if (json.has("name")) {
            node.name = checkName(json.getString("name"));
            if ("/".equals(basePath)) {
                node.path = "" + node.name;
            } else if (basePath != null) {
                node.path = basePath + "/" + node.name;
            } else {
                node.path = "";
            }
        }
        if (json.has("files")) {
            JSONArray files = json.getJSONArray("files");
            node.children = new ArrayList<>();
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                // An entry counts as a directory only if it carries a files array; otherwise it
                // becomes a leaf with name, size and time.
                if (!file.has("files")) {
                    FileNode child = new FileNode();
                    if (file.has("name")) {
                        child.name = checkName(file.getString("name"));
                    }
                    if (file.has("length")) {
                        child.size = file.getLong("length");
                    }
                    if (file.has("")) {
                        child.modified = file.getLong("");
                    }
                    child.path = node.path + "/" + child.name;
                    node.children.add(child);
                } else {
                    node.children.add(parseFileNode(file, node.path));
                }
            }
        }

        return node;
    }

    // A received name must be a single path component
    private static String checkName(String name) throws JSONException {
        // One bad name aborts the whole parse, so the resource is rejected rather than written
        // outside its folder.
        if (".".equals(name) || "..".equals(name)
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
            throw new JSONException("Invalid name: " + name);
        }
        return name;
    }

    // Appends "(n)" to the display name until the target folder does not clash with local files
    private void makeUniqueName() {
        // Each suffix is built from the original name, so tries go Name, Name(1), Name(2) and
        // never Name(1)(2).
        String origin = displayName;
        String target;
        int i = 1;
        while (true) {
            if (isTargetAvailable(rootNode)) {
                break;
            }
            target = origin + "(" + i + ")";
            displayName = target;
            i++;
        }
    }

    /**
     * A missing target is free. An existing directory is free only if every child folder is free
     * in turn, every file is accepted by SdkUtils.tryResumeDownload, and no local entries remain
     * beyond the expected names.
     */
    private boolean isTargetAvailable(FileNode node) {
        File target = new File(Environment.getExternalStorageDirectory() + "/amoeba/" + type + "/" + displayName + node.path);
        if (!target.exists()) {
            return true;
        } else {
            if (target.isDirectory()) {
                String[] directoryList = target.list();
                Set<String> dirSet = new HashSet<>(Arrays.asList(directoryList));
                for (FileNode child : node.children) {
                    if (child.children != null) {
                        if (!isTargetAvailable(child)) {
                            return false;
                        }
                    } else {
                        if (!SdkUtils.tryResumeDownload(this, child)) {
                            return false;
                        }
                    }
                    // Removes the expected file and its .ambtemp and .ambinfo companions, so any
                    // leftover local entry marks the folder as taken.
                    dirSet.remove(child.name);
                    dirSet.remove(child.name + ".ambtemp");
                    dirSet.remove(child.name + ".ambinfo");
                }
                return dirSet.isEmpty();
            }
        }
        // An existing plain file with this name always blocks the target.
        return false;
    }

    @Override
    public String toString() {
        return "ResourceData{" +
                "resourceId='" + resourceId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", type='" + type + '\'' +
                ", displayName='" + displayName + '\'' +
                ", pathName='" + pathName + '\'' +
                ", length=" + length +
                ", uri='" + uri + '\'' +
                ", thumbUri='" + thumbUri + '\'' +
                ", artist='" + artist + '\'' +
                ", duration='" + duration + '\'' +
                ", data=" + data +
                '}';
    }

    /**
     * children is null for a file and a list for a directory; isTargetAvailable relies on this to
     * tell them apart.
     */
    public class FileNode {
        public String name;
        public String path;
        public ArrayList<FileNode> children;
        public long size = 0;
        public long modified = 0;
        public long flags = 0;
    }
}
