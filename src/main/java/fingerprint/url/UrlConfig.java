/*
 * Holds the current server environment, DEFAULT unless changed, and derives sign URLs from it.
 * buildSignUrl prefixes a host with https and appends the sign_mix path in SHUMEI mode, or the
 * sign path otherwise. isInternational and isShumei compare the static environment on every call.
 */
package fingerprint.url;

import com.velreren.security.fingerprint.constants.DfpServerUrlEnum;

public class UrlConfig {
    public static DfpServerUrlEnum environment = DfpServerUrlEnum.DEFAULT;

    public static String buildSignUrl(String host) {
        String url = "https://" + host;
        if (isShumei()) {
            url += "/security/dfp/sign_mix";
        } else {
            url += "/security/dfp/sign";
        }
        return url;
    }

    public static boolean isInternational() {
        return environment.equals(DfpServerUrlEnum.INTERNATIONAL);
    }

    public static boolean isShumei() {
        return environment.equals(DfpServerUrlEnum.SHUMEI);
    }
}
