/*
 * Lazily builds one shared HostnameVerifier whose verify method returns true for every host name
 * and session, and hands that same instance to every later caller of getVerifier.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class HostnameVerifierFactory {
    private static HostnameVerifier _verifier;

    public static HostnameVerifier getVerifier() {
        if (_verifier == null) {
            // createHostnameVerifier also assigns the field itself, so this assignment stores the
            // same instance it already holds.
            _verifier = createHostnameVerifier();
        }
        return _verifier;
    }

    // Creates a verifier that accepts every host name.
    private static HostnameVerifier createHostnameVerifier() {
        {
            _verifier = new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
            return _verifier;
        }

    }
}
