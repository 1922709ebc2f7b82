package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Wraps the platform's default X509TrustManager, built from the key store it is given, and
 * forwards most checks to it.
 */
public class CustomX509TrustManager implements X509TrustManager {

    /*
     * The default X509TrustManager. Decisions are delegated to it, except for
     * single-certificate server chains, which are only checked for validity.
     */
    private X509TrustManager trustManager = null;

    /**
     * A null keyStore makes the factory fall back to the platform's default trust store, which is
     * how SSLContextFactory builds this class.
     */
    public CustomX509TrustManager(KeyStore keyStore)
            throws NoSuchAlgorithmException, KeyStoreException {
        // create a trust manager factory
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        // acquire X509 trust manager from factory
        TrustManager trustManagers[] = trustManagerFactory.getTrustManagers();
        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        // Only the first manager returned is used, and the cast assumes it is an X509TrustManager;
        // any other type throws ClassCastException.
        this.trustManager = (X509TrustManager) trustManagers[0];
    }

    /*
     * Delegate to the default trust manager.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws IllegalArgumentException, CertificateException {
        this.trustManager.checkClientTrusted(chain, authType);
    }

    /*
     * A chain of a single certificate is only checked for validity; any other
     * chain is delegated to the default trust manager.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws IllegalArgumentException, CertificateException {

        // A null chain goes to the delegate. checkValidity throws CertificateExpiredException or
        // CertificateNotYetValidException when the current time lies outside the certificate's
        // dates.
        if (chain != null && chain.length == 1) {
            chain[0].checkValidity();
        } else {
            this.trustManager.checkServerTrusted(chain, authType);
        }
    }

    /*
     * Merely pass this through.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return this.trustManager.getAcceptedIssuers();
    }
}
