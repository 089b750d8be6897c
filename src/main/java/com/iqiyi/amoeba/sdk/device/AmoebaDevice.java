/*
 * Models a peer device for sharing: its reachability details (host, Wi-Fi SSID and password,
 * Bluetooth, LAN and HMS Nearby ids), the media it offers and counters learned from peers.
 * buildConnectString and buildAdvertisement join fields with '+' and, when resources exist, append
 * a count summary from countResourceTypes and up to three Base64 names from buildResourceNames
 * within a 255-character budget. updateCounts and updateShareNames parse those same two formats
 * back into the counters and shareNames. resolveConnectionType picks a transport from whichever
 * identifiers are filled in.
 */
package com.iqiyi.amoeba.sdk.device;

import android.text.TextUtils;
import android.util.Base64;

import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.util.SdkUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmoebaDevice extends CommonDevice {
    public PeerMessage peerMessage;
    /**
     * Stored transport set through setConnectionType; resolveConnectionType never reads it and
     * derives its answer from the identifier fields instead.
     */
    private ConnectionType connectionType = ConnectionType.WIFI_DIRECT;
    private String deviceId = "";
    public String hmsNearbyId = "";

    private int supportService = 0;
    //连接信息
    private String host = "";
    private String macAddress = "";
    /**
     * Resolved from host by setHost; stays null until a host resolves, and keeps its previous
     * value if a later lookup fails.
     */
    private InetAddress address;
    private String ssid = "";
    private String password = "";
    private int tcpPort = 9455;
    private String pin = "";

    //bluetooth
    public String bluetoothId = "";
    public String bluetoothAddress = "";
    public String lanId = "";
    public String osType = "android";
    public int port = 0;

    /**
     * Items whose clientId refreshShareUrls rewrites; kept apart from resources, which feeds the
     * counts and names in advertisements.
     */
    public Map<String, MediaItem> shareItems = new HashMap<>();

    public int scanCount = 0;
    public int pendingCount = 0;
    /**
     * Set by updateCounts from a peer's summary; totalCount can exceed the three typed counts
     * because other media types only raise the total.
     */
    public int totalCount = 0;
    public int videoCount = 0;
    public int audioCount = 0;
    public int imageCount = 0;
    public List<String> shareNames = new ArrayList<>();
    public Map<String, MediaItem> resources = new HashMap<>();

    public long createTime = System.currentTimeMillis();
    public int flags = 0;
    public long lastSeenTime = System.currentTimeMillis();
    public long updateTime = System.currentTimeMillis();
    /**
     * NONE means no override; any other value wins in resolveConnectionType.
     */
    public ConnectionType forcedConnectionType = ConnectionType.NONE;

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setSsidAndPassword(String ssid, String password){
        this.ssid = ssid;
        this.password = password;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
        // getByName may do a DNS lookup for a hostname; on failure only the stack trace is
        // printed, and host keeps the new string.
        try {
            this.address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public InetAddress getAddress() {
        return address;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public void setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public String describe() {
        return super.describe()
                + ", AmoebaDevice{" +
                "type=" + connectionType +
                "" + deviceId + '\'' +
                ", supportService=" + supportService +
                "" + host + '\'' +
                ", mac='" + macAddress + '\'' +
                ", address=" + address +
                ", SSID='" + ssid + '\'' +
                ", password='" + password + '\'' +
                ", tcpPort=" + tcpPort +
                "" + lanId +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null) { return false; }
        if (getClass() != o.getClass()) { return false; }
        if (!super.equals(o)) { return false; }

        AmoebaDevice that = (AmoebaDevice) o;

        // Beyond class and super.equals, only these six fields are compared; connection type,
        // ports, Bluetooth and LAN ids and counts are ignored.
        if (!deviceId.equals(that.deviceId)) { return false; }
        if (supportService != that.supportService) { return false; }
        if (!host.equals(that.host)) { return false; }
        if (!macAddress.equals(that.macAddress)) { return false; }
        if (!ssid.equals(that.ssid)) { return false; }
        if (!password.equals(that.password)) { return false; }

        return true;
    }

    public void refreshShareUrls() {
        for (Map.Entry<String, MediaItem> entry : this.shareItems.entrySet()) {
            MediaItem item = entry.getValue();
            item.clientId = "http://" + getHost() + ":23333/amoeba_share/" + item.shareId;
        }
    }

    /**
     * Fixed priority: a forced type, then LAN when host or lanId is non-empty, then HMS Nearby,
     * then Bluetooth. Example: a device with both a LAN id and a Bluetooth address resolves to
     * LAN.
     */
    public ConnectionType resolveConnectionType() {
        if (forcedConnectionType != ConnectionType.NONE) {
            return forcedConnectionType;
        }
        if (host.length() > 0 || lanId.length() > 0) {
            return ConnectionType.LAN;
        }
        if (!TextUtils.isEmpty(hmsNearbyId)) {
            return ConnectionType.HMS_NEARBY;
        }
        if (!TextUtils.isEmpty(bluetoothAddress)) {
            return ConnectionType.BLUETOOTH;
        }
        return ConnectionType.NONE;
    }

    /**
     * With no SSID the result is just the device name. Otherwise fields are joined with '+': SSID,
     * password, deviceId only for SSIDs starting with AndroidShare or DIRECT-, then name and the
     * avatar character derived from checksum.
     */
    public String buildConnectString() {
        if (ssid == null || ssid.length() == 0) {
            return getName();
        }

        String connect;
        if (ssid.startsWith("AndroidShare") || ssid.startsWith("DIRECT-")) {
            connect = ssid + "+" + password + "+" + deviceId + "+" + name + "+" + SdkUtils.avatarIdToChar(checksum);
        } else {
            connect = ssid + "+" + password + "+" + name + "+" + SdkUtils.avatarIdToChar(checksum);
        }

        // Without resources the string ends here, so no empty count or name fields are appended.
        if (resources.size() == 0) { return connect; }

        connect += "+" + countResourceTypes() + "+";
        // Names only go in while strictly shorter than the remaining budget, so the finished
        // string stays below 254 characters. Example: a 100-character prefix leaves a budget of
        // 154.
        int maxLength = 255 - connect.length() - 1;
        connect += buildResourceNames(maxLength);
        return connect;
    }

    /**
     * Same layout as the SSID-less part of buildConnectString: deviceId, name and avatar
     * character, then the optional counts and names under the same budget.
     */
    public String buildAdvertisement() {
        String advertisement;
        advertisement = deviceId + "+" + name + "+" + SdkUtils.avatarIdToChar(checksum);
        if (resources.size() == 0) { return advertisement; }

        advertisement += "+" + countResourceTypes() + "+";
        int maxLength = 255 - advertisement.length() - 1;
        advertisement += buildResourceNames(maxLength);
        return advertisement;
    }

    /**
     * Returns videos,audios,images,total over resources. Example: two videos and one folder give
     * 2,0,0,3.
     */
    public String countResourceTypes() {
        List<MediaItem> items = new ArrayList<>(resources.values());
        int videos = 0, audios = 0, images = 0;
        for (MediaItem item : items) {
            if (item.mediaType.equals("video")) {
                videos++;
            } else if (item.mediaType.equals("audio")) {
                audios++;
            } else if (item.mediaType.equals("image")) {
                images++;
            }
        }
        return videos + "," + audios + "," + images + "," + items.size();
    }

    // Up to three comma-terminated Base64 names that fit into maxBytes
    public String buildResourceNames(int maxBytes)
    {
        int maxCount = 3;
        List<MediaItem> items = new ArrayList<>(resources.values());
        // Sorted video, audio, image, other and then by name, so names are taken in that order.
        sortItems(items);

        int bytesLeft = maxBytes;
        StringBuilder builder = new StringBuilder();
        int namesLeft = maxCount;
        for (MediaItem item : items) {
            if (item.displayName == null) { continue; }
            String b64 = Base64.encodeToString(item.displayName.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE) + ",";
            // The Base64 text is ASCII, so its character length equals the bytes subtracted from
            // the budget.
            if (b64.length() < bytesLeft) {
                builder.append(b64);
                namesLeft -= 1;
                bytesLeft -= b64.getBytes().length;
            } else {
                // Only while nothing has been added does an oversized name get a second try, cut
                // to about 50 bytes plus "..."; if even that does not fit, the next item is tried.
                // Once a name is in, the first one that does not fit ends the list. Example:
                // budget 100 and a name encoding to 120 characters: the cut name (about 53 bytes,
                // 72 Base64 characters plus comma) is added.
                if (namesLeft == maxCount) {
                    String name = truncateToBytes(item.displayName, 50);
                    b64 = Base64.encodeToString(name.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE) + ",";
                    if (b64.length() < bytesLeft) {
                        builder.append(b64);
                        namesLeft -= 1;
                        bytesLeft -= b64.getBytes().length;
                    }
                } else {
                    break;
                }
            }
            if (namesLeft == 0) { break; }
        }

        return builder.toString();
    }

    /**
     * Returns true only if any of the four counters changed; fewer than four fields leave
     * everything untouched, extra fields are ignored, and a non-numeric field makes parseInt throw
     * NumberFormatException.
     */
    public boolean updateCounts(String countsStr) {
        boolean changed = false;
        String[] counts = countsStr.split(",");
        if (counts.length >= 4) {
            int videos = Integer.parseInt(counts[0]);
            int audios = Integer.parseInt(counts[1]);
            int images = Integer.parseInt(counts[2]);
            int total = Integer.parseInt(counts[3]);
            if (videoCount != videos || audioCount != audios || imageCount != images || totalCount != total) {
                videoCount = videos;
                audioCount = audios;
                imageCount = images;
                totalCount = total;
                changed = true;
            }
        }
        return changed;
    }

    public boolean updateShareNames(String namesStr) {
        boolean changed = false;

        // split drops trailing empty strings, so the comma after the last name adds no extra
        // entry.
        String[] names = namesStr.split(",");
        List<String> nameList = new ArrayList<>();
        for (String name : names) {
            try {
                byte[] bytes = Base64.decode(name, Base64.NO_WRAP | Base64.URL_SAFE);
                // Decodes with the platform default charset, the same one getBytes used when
                // encoding.
                String str = new String(bytes);
                nameList.add(str);
            } catch (IllegalArgumentException ignored) {
                // stop at the first entry that is not valid Base64
                break;
            }
        }
        // A longer list always replaces the stored one; otherwise it replaces it only if some
        // position differs. Example: stored [a,b,c] and received [a,b] returns false; received
        // [a,x] stores [a,x].
        if (nameList.size() > shareNames.size()) {
            shareNames = nameList;
            changed = true;
        } else {
            for (int i = 0; i < nameList.size(); i++) {
                String name = nameList.get(i);
                if (!name.equals(shareNames.get(i))) {
                    shareNames = nameList;
                    changed = true;
                    break;
                }
            }
        }

        return changed;
    }

    private void sortItems(List<MediaItem> items) {
        try {
            Collections.sort(items, (i1, i2) -> compareItems(i1, i2));
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Orders by getMediaTypeCode, then by display name, with null names after named ones.
     */
    private static int compareItems(MediaItem o1, MediaItem o2) {
        int diff = o1.getMediaTypeCode() - o2.getMediaTypeCode();
        if (diff != 0) { return diff; }
        if (o1.displayName == null) { return o2.displayName == null ? 0 : 1; }
        if (o2.displayName == null) { return -1; }
        return o1.displayName.compareTo(o2.displayName);
    }

    /**
     * Grows a prefix one char at a time and stops once its default-charset encoding reaches the
     * limit while still shorter than the whole, then adds "..."; a string within the limit comes
     * back unchanged and null becomes empty. Example: a 60-byte ASCII name with limit 50 yields
     * its first 50 characters plus "...".
     */
    private String truncateToBytes(String raw, int bytes) {
        if (raw == null) { return ""; }
        String target = "";
        int len1 = raw.toCharArray().length;
        int len2 = raw.getBytes().length;
        for (int i = 0; i < len1; i++) {
            target += raw.toCharArray()[i];
            if (target.getBytes().length >= bytes && target.getBytes().length < len2) {
                target += "...";
                break;
            }
        }
        return target;
    }
}
