/*
 * Builds one TLS context per instance, with a trust manager that accepts any certificate chain,
 * and forwards every cipher-suite query and socket creation to that context's factory. getDefault
 * returns a new instance on each call, so no context is shared between callers.
 */
package com.branovia.core.ldap.entities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory for JNDI LDAP connections ("java.naming.ldap.factory.socket") to servers
 * whose settings say to trust every certificate. JNDI instantiates it through the static
 * {@link #getDefault()}.
 */
public class TrustAllSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public TrustAllSSLSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // This single trust manager takes the place of the platform's default certificate
            // checks for every socket made from this context.
            context.init(null, new TrustManager[]{new TrustAllManager()}, new SecureRandom());
            delegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Construction fails with an unchecked exception if the platform has no TLS context or
            // init fails, and getDefault passes that exception on.
            throw new IllegalStateException("Cannot create SSL context", e);
        }
    }

    /**
     * JNDI finds this static method by name, so its signature must stay as it is.
     */
    public static SocketFactory getDefault() {
        return new TrustAllSSLSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    /**
     * Both check methods return without throwing, which JSSE takes as accepting the chain. The
     * empty issuer array names no CA to a peer that asks for a client certificate.
     */
    private static class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
