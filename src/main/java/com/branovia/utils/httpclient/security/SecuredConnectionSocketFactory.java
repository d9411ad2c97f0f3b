package com.branovia.utils.httpclient.security;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * The object used to instantiate the SSL connection socket factory with the regular self signed strategy.
 * This strategy should be used when encrypted connection needs to be established but certificates though should be self-signed.
 */
public final class SecuredConnectionSocketFactory {

    private SecuredConnectionSocketFactory() {}

    private static class SingletonHolder {
        private static final SecuredConnectionSocketFactory INSTANCE= new SecuredConnectionSocketFactory();
    }

    /**
     * Getter for this singleton object. uses the lazy holder class idiom in order to return a thread safe singleton object.
     * @return the only instance available of this object (singleton)
     */
    public static SecuredConnectionSocketFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Create an {@link SSLConnectionSocketFactory} object from the specific signing configuration.
     * uses the platform default trust material and the default hostname verifier.
     * @return {@link SSLConnectionSocketFactory} object configured as per the {@link SingletonHolder#INSTANCE} attribute specific settings.
     */
    public SSLConnectionSocketFactory createSignedSocketFactory() {
        return SSLConnectionSocketFactory.getSocketFactory();
    }

    /**
     * Create an {@link SSLConnectionSocketFactory} object from the specific signing configuration.
     * uses {@link #createSignedSocketFactory(HostnameVerifier)} setting the hostname verifier to be a custom verifier which allows any host.
     * @return {@link SSLConnectionSocketFactory} object configured as per the {@link SingletonHolder#INSTANCE} attribute specific settings.
     */
    public SSLConnectionSocketFactory createSelfSignedSocketFactory() {
        return createSignedSocketFactory(new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return true;
            }
        });
    }

    /**
     * Create an {@link SSLConnectionSocketFactory} object from the specific signing configuration.
     * @return {@link SSLConnectionSocketFactory} object configured as per the {@link SingletonHolder#INSTANCE} attribute specific settings.
     */
    private SSLConnectionSocketFactory createSignedSocketFactory(HostnameVerifier hostnameVerifier) {
        try {
            final SSLContextBuilder sslContextBuilder = new SSLContextBuilder();

            sslContextBuilder.loadTrustMaterial(null, new TrustSelfSignedStrategy());

            SSLConnectionSocketFactory sslConnectionSocketFactory;

            if (hostnameVerifier != null) {
                sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContextBuilder.build(), hostnameVerifier);
            } else {
                sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContextBuilder.build());
            }

            return sslConnectionSocketFactory;
        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }
}
