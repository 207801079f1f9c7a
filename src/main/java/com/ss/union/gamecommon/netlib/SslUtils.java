/*
 * Builds the SSLSocketFactory and X509TrustManager pair that ApiClient passes to OkHttp.
 * buildSslConfig can load an optional client key store and optional trusted certificates. It picks
 * the trust manager in this order: one passed in, then the first X.509 manager built from the
 * certificates, then the platform default. defaultSslConfig supplies none of these, so it yields a
 * TLS context with the system trust store and no client key managers. Errors loading keys or
 * certificates are printed and fall back to null, while missing TLS algorithms become
 * AssertionError.
 */
package com.ss.union.gamecommon.netlib;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslUtils {
    /**
     * Holds the socket factory together with the trust manager it was initialised with, since
     * OkHttp needs both to match.
     */
    static class SslConfig {
        SSLSocketFactory socketFactory;
        X509TrustManager trustManager;
    }


    static SslConfig defaultSslConfig() {
        // The three nulls fill trustManager, bks and password, and the varargs certificates become
        // an empty array, so no custom trust or key material is loaded.
        return buildSslConfig(null, null, null);
    }

    private static SslConfig buildSslConfig( X509TrustManager trustManager, InputStream bks, String password, InputStream... certificates) {
        SslConfig sslConfig = new SslConfig();
        try {
            KeyManager[] keyManagers = loadKeyManagers(bks, password);
            TrustManager[] trustManagers = loadTrustManagers(certificates);
            if (trustManager == null) {
                // A non-null trustManagers array comes only from successfully loaded certificates;
                // otherwise the platform manager is used.
                trustManager = (trustManagers != null) ? findX509TrustManager(trustManagers) : systemTrustManager();
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the SSLContext use its default source of randomness.
            sslContext.init(keyManagers, new TrustManager[]{trustManager}, null);
            sslConfig.socketFactory = sslContext.getSocketFactory();
            sslConfig.trustManager = trustManager;
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        } catch (KeyManagementException e) {
            throw new AssertionError(e);
        }
        return sslConfig;
    }

    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {
        X509TrustManager trustManager = null;
        // Returns the first X509TrustManager in the array, or null when there is none.
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                trustManager = (X509TrustManager) tm;
                break;
            }
        }
        return trustManager;
    }

    // Platform default trust manager, used when no certificates are supplied.
    private static X509TrustManager systemTrustManager() throws NoSuchAlgorithmException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the factory use the platform's default
            // trusted CA certificates.
            factory.init((KeyStore) null);
            return findX509TrustManager(factory.getTrustManagers());
        } catch (KeyStoreException e) {
            throw new AssertionError(e);
        }
    }

    private static TrustManager[] loadTrustManagers(InputStream... certificates) {
        TrustManager[] trustManagers = null;
        if (certificates != null && certificates.length > 0) {
            try {
                //Get a CertificateFactory
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                //Create a KeyStore
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null) creates an empty key store so certificates can be added to it.
                keyStore.load(null);
                int index = 0;

                for (InputStream certificate : certificates) {

                    // Each certificate is stored under its position as alias: "0", "1" and so on.
                    // A parse error on any stream jumps to the catch, and the method then returns
                    // null.
                    keyStore.setCertificateEntry(Integer.toString(index++), factory.generateCertificate(certificate));
                    if (certificate != null) {
                        //NOTE: It's recommended to close IO streams as soon as possible.
                        try {
                            certificate.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                //Initialize the TrustManagerFactory with this KeyStore
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);
                trustManagers = trustManagerFactory.getTrustManagers();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return trustManagers;

    }

    private static KeyManager[] loadKeyManagers(InputStream bks, String password) {
        KeyManager[] keyManagers = null;
        // Both the BKS stream and its password are needed; the password unlocks both the store and
        // its keys.
        if (bks != null && password != null) {
            try {
                //Client key and certificate sent to server so that it can authenticate us.
                KeyStore clientKeyStore = KeyStore.getInstance("BKS");
                clientKeyStore.load(bks, password.toCharArray());
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(clientKeyStore, password.toCharArray());
                keyManagers = keyManagerFactory.getKeyManagers();
            } catch (Exception e) {
                // On failure null is returned, so the context gets no client key managers.
                e.printStackTrace();
            }
        }
        return keyManagers;
    }


}
