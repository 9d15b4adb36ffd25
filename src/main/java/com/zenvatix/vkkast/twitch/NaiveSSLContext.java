/*
 * Returns SSLContext instances that are already initialized, with one overload for each
 * SSLContext.getInstance form, so callers can use them without calling init. Each overload goes
 * through init, which passes null for the key managers, the trust managers and the random source.
 */
package com.zenvatix.vkkast.twitch;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.net.ssl.SSLContext;


public class NaiveSSLContext {
    /**
     * Private constructor; the class is used only through its static methods.
     */
    private NaiveSSLContext() {
    }

    public static SSLContext getInstance(String protocol)
            throws NoSuchAlgorithmException {
        return init(SSLContext.getInstance(protocol));
    }

    public static SSLContext getInstance(String protocol, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        return init(SSLContext.getInstance(protocol, provider));
    }

    public static SSLContext getInstance(String protocol, Provider provider)
            throws NoSuchAlgorithmException {
        return init(SSLContext.getInstance(protocol, provider));
    }

    private static SSLContext init(SSLContext context) {
        try {
            // null trust managers: the platform's default certificate validation is used
            context.init(null, null, null);
        } catch (KeyManagementException e) {
            // KeyManagementException is wrapped as an unchecked exception, so callers declare only
            // the algorithm and provider exceptions.
            throw new RuntimeException("Failed to initialize an SSLContext.", e);
        }
        return context;
    }
}
