/*
 * Builds a TLS socket factory whose trust store holds just the given certificates, with an
 * optional PKCS#12 key for client authentication. The create that takes a Context opens raw
 * resources and passes the streams to the other create, which closes them.
 */
package org.velreren.network.ssl;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.velreren.network.DebugLog;

/**
 * Socket factories that trust the certificates bundled with the app, for the retry after an SSL
 * error.
 */
public final class SslSocketFactories {

    private SslSocketFactories() {
    }

    /**
     * @param certificates X.509 certificates to trust
     * @param clientKey    optional PKCS#12 client key, or null
     * @param password     password of the client key
     */
    public static SSLSocketFactory create(InputStream[] certificates, InputStream clientKey, String password) {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null gives an empty store, so only the certificates added below are
            // trusted.
            trustStore.load(null, null);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            int index = 0;
            for (InputStream in : certificates) {
                Certificate certificate = factory.generateCertificate(in);
                // Aliases follow the array order: cert0, cert1 and so on.
                trustStore.setCertificateEntry("cert" + index++, certificate);
                closeQuietly(in);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            KeyManager[] keyManagers = null;
            if (clientKey != null) {
                // A null password becomes an empty one, used both to open the store and to read
                // the key.
                char[] secret = password == null ? new char[0] : password.toCharArray();
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(clientKey, secret);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, secret);
                keyManagers = kmf.getKeyManagers();
                closeQuietly(clientKey);
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, tmf.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (Exception e) {
            // Any failure, such as a malformed certificate or a wrong password, yields null rather
            // than an exception, so callers must check the result for null.
            DebugLog.error("create ssl socket factory failed: %s", e.toString());
            return null;
        } finally {
            // Closes every stream on success and on failure. Streams already closed above are
            // closed again, and closeQuietly ignores any IOException from that.
            if (certificates != null) {
                for (InputStream in : certificates) {
                    closeQuietly(in);
                }
            }
            closeQuietly(clientKey);
        }
    }

    /**
     * @param rawIds raw resources holding the certificates
     */
    public static SSLSocketFactory create(Context context, int[] rawIds) {
        InputStream[] streams = new InputStream[rawIds.length];
        for (int i = 0; i < rawIds.length; i++) {
            streams[i] = context.getResources().openRawResource(rawIds[i]);
        }
        return create(streams, null, null);
    }

    private static void closeQuietly(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }
}
