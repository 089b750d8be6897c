/*
 * Accepts a TLS session when the platform default verifier matches it against the configured
 * environment's server URL. The hostname argument passed in is not consulted.
 */
package fingerprint.cloud;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import fingerprint.url.UrlConfig;

public final class FingerPrintHostVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String s, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(UrlConfig.environment.getServerUrl(), session);
    }
}
