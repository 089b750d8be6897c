package org.velreren.network.client;

import android.net.Uri;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves the host of a URL with the system resolver and puts the address in its place.
 */
public final class UrlScheduler {

    private UrlScheduler() {
    }

    /**
     * @return the URL with the host replaced by its address, or null when it cannot be resolved
     */
    public static String scheduleUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        try {
            String address = InetAddress.getByName(host).getHostAddress();
            if (address.indexOf(':') >= 0) {
                address = "[" + address + "]";
            }
            String authority = uri.getPort() > 0 ? address + ":" + uri.getPort() : address;
            return uri.buildUpon().encodedAuthority(authority).build().toString();
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
