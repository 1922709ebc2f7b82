/*
 * Lazily builds and caches one TLS SSLContext whose only trust manager is a CustomX509TrustManager
 * built from a null key store. Null is passed for the key managers and the SecureRandom, so the
 * platform defaults are used for both. Every caller of getContext shares the cached context.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.ssl;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SSLContextFactory {
    private static SSLContext _context;

    public static SSLContext getContext()
            throws NoSuchAlgorithmException, KeyStoreException,
            KeyManagementException {
        if (_context == null) {
            _context = createNewContext();
        }
        return _context;
    }

    private static SSLContext createNewContext() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        _context = SSLContext.getInstance("TLS");
        // Any failure from getInstance, the trust manager constructor or init propagates to the
        // caller of getContext.
        _context.init(null, new TrustManager[] { new CustomX509TrustManager(
                null) }, null);
        return _context;
    }

}
