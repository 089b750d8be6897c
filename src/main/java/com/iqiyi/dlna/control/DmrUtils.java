/*
 * Supplies device checks, error results and the UPnP action argument tables that the DMR
 * controllers send to renderers. Each argument builder starts from buildInstanceArguments, so
 * every table carries InstanceID "0" and then adds the keys its action needs. The helpers at the
 * end turn text into media types, position strings and volume numbers, and return null, the input
 * or -1 instead of throwing.
 */
package com.iqiyi.dlna.control;

import android.text.TextUtils;

import com.iqiyi.sdk.cast.dlna.control.action.ActionResult;
import com.iqiyi.sdk.cast.dlna.control.spec.ArgumentKey;
import com.iqiyi.sdk.cast.dlna.control.spec.DmrFunction;
import com.iqiyi.sdk.cast.dlna.media.MediaType;

import org.cybergarage.upnp.Device;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

/**
 * Checks and argument builders shared by the DMR controllers.
 */
public class DmrUtils {
    public static final ActionResult SUCCESS = new ActionResult(0, "");

    private static final String AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    /** Manufacturers whose renderers must be stopped before a new URL is pushed (lower case). */
    private static final Set<String> COMPATIBLE_MANUFACTURERS = new HashSet<>(Arrays.asList());

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** A renderer with an AVTransport service. */
    public static boolean isStdDmrDevice(Device device) {
        // The device must be non-null before getDeviceType is read. Its type only has to contain
        // "MediaRenderer", while the service is looked up by the full AVTransport:1 type string.
        return device != null && device.getDeviceType().contains("MediaRenderer")
                && device.getService(AVTRANSPORT) != null;
    }

    /** A standard renderer that also carries the vendor extension (a vendor version). */
    public static boolean isExtendedDmrDevice(Device device) {
        return isStdDmrDevice(device) && device.getQiyiDeviceVersion() > 0;
    }

    public static boolean isCompatibleManufacturer(String manufacturer) {
        // Lowercasing with Locale.US makes the match case-insensitive and independent of the
        // device locale, so entries in the set must be lower case.
        return manufacturer != null && COMPATIBLE_MANUFACTURERS.contains(manufacturer.toLowerCase(Locale.US));
    }

    public static ActionResult unsupportedResult(DmrFunction function) {
        return new ActionResult(200012, "Unsupported function:" + function);
    }

    public static ActionResult invalidArgument(String message) {
        return new ActionResult(200011, message);
    }

    public static ActionResult missingArgument(String message) {
        return new ActionResult(200010, message);
    }

    public static Hashtable<ArgumentKey, String> buildInstanceArguments() {
        Hashtable<ArgumentKey, String> args = new Hashtable<>();
        // InstanceID "0" is put here so every builder below inherits it.
        args.put(ArgumentKey.InstanceID, "0");
        return args;
    }

    public static Hashtable<ArgumentKey, String> buildPlayArguments() {
        Hashtable<ArgumentKey, String> args = buildInstanceArguments();
        // Speed "1" requests normal playback speed.
        args.put(ArgumentKey.Speed, "1");
        return args;
    }

    private static String xmlEscape(String s) {
        // The ampersand is replaced first, because replacing it later would turn the entities just
        // inserted into "&amp;amp;"-style text. A null string throws here, so title and url must
        // be non-null.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** URL plus DIDL-Lite metadata naming the title, the item class of the media type and the maker. */
    public static Hashtable<ArgumentKey, String> buildPushUrlArguments(String url, String title, MediaType mediaType, String manufacturer) {
        Hashtable<ArgumentKey, String> args = buildInstanceArguments();
        args.put(ArgumentKey.CurrentURI, url);
        // The DIDL-Lite block holds the escaped title and, only when manufacturer is non-empty, a
        // dc:creator element. It then adds the upnp class of the media type and the url again as
        // the res element with a wildcard protocolInfo. mediaType must be non-null.
        String meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" + xmlEscape(title) + "</dc:title>"
                + (isEmpty(manufacturer) ? "" : "<dc:creator>" + xmlEscape(manufacturer) + "</dc:creator>")
                + "<upnp:class>" + mediaType.getUpnpClass() + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:*:*\">" + xmlEscape(url) + "</res></item></DIDL-Lite>";
        args.put(ArgumentKey.CurrentURIMetaData, meta);
        return args;
    }

    public static Hashtable<ArgumentKey, String> buildSeekArguments(String alignedTime) {
        Hashtable<ArgumentKey, String> args = buildInstanceArguments();
        // alignedTime is put in unchanged, so it must already be a time string such as
        // formatPosition returns.
        args.put(ArgumentKey.Unit, "REL_TIME");
        args.put(ArgumentKey.Target, alignedTime);
        return args;
    }

    public static Hashtable<ArgumentKey, String> buildFallbackSeekArguments(String alignedTime) {
        Hashtable<ArgumentKey, String> args = buildInstanceArguments();
        // Same target as buildSeekArguments, but with unit ABS_TIME instead of REL_TIME.
        args.put(ArgumentKey.Unit, "ABS_TIME");
        args.put(ArgumentKey.Target, alignedTime);
        return args;
    }

    public static Hashtable<ArgumentKey, String> buildVolumeArguments(int volume) {
        // Built on the get-volume table, so it sends InstanceID "0", Channel "Master" and
        // DesiredVolume. The volume goes out as decimal text with no range check.
        Hashtable<ArgumentKey, String> args = buildGetVolumeArguments();
        args.put(ArgumentKey.DesiredVolume, String.valueOf(volume));
        return args;
    }

    public static Hashtable<ArgumentKey, String> buildGetVolumeArguments() {
        Hashtable<ArgumentKey, String> args = buildInstanceArguments();
        args.put(ArgumentKey.Channel, "Master");
        return args;
    }

    /** The named media type, or null for an unknown name. */
    public static MediaType parseMediaType(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        try {
            // valueOf matches enum constant names exactly, so the name is uppercased first and
            // "video" looks up VIDEO. An unknown name throws and gives null.
            return MediaType.valueOf(name.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** "H:MM:SS" with optional fraction. */
    public static boolean isPositionString(String s) {
        // Hours take one or more digits and minutes and seconds exactly two. "0:01:30" and
        // "12:00:05.250" match, "1:1:30" does not, and null is false.
        return s != null && s.matches("\\d+:\\d{2}:\\d{2}(\\.\\d+)?");
    }

    /** Seconds ("90") become "00:01:30"; a position string is kept; anything else is returned as given. */
    public static String formatPosition(String position) {
        if (isPositionString(position)) {
            return position;
        }
        // For "90" the hours are 90/3600=0, the minutes (90/60)%60=1 and the seconds 90%60=30,
        // giving "00:01:30". Hours are not wrapped, so 360000 gives "100:00:00". Null or
        // non-numeric input throws inside the try and is returned as given.
        try {
            long seconds = Long.parseLong(position.trim());
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        } catch (Exception e) {
            return position;
        }
    }

    /** The volume number, or -1 when the text is not a number. */
    public static int parseVolume(String volume) {
        try {
            // Surrounding spaces are trimmed. Null or non-numeric text throws inside the try and
            // yields -1.
            return Integer.parseInt(volume.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
