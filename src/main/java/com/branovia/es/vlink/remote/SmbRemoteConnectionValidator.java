/*
 * Checks a destination with SMBJ by opening a connection and authenticating a session with the
 * given context, then closing both again. Any failure during connect or authentication is
 * converted by SmbExceptionTranslator and thrown; errors raised while closing are suppressed.
 */
package com.branovia.es.vlink.remote;

import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.branovia.es.vlink.ExceptionTranslator;
import com.branovia.es.vlink.SmbExceptionTranslator;

import java.io.IOException;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SmbRemoteConnectionValidator {

    private static final ExceptionTranslator exceptionTranslator = new SmbExceptionTranslator();
    /**
     * 120,000 ms is two minutes of socket timeout for each SMB read.
     */
    private static final int SOCKET_TIMEOUT_MILLIS = 120_000;

    static {
        // Registers BouncyCastle once per JVM when this class is loaded. The null check avoids
        // adding the provider twice when other classes do the same.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private final AuthenticationContext authContext;

    public SmbRemoteConnectionValidator(AuthenticationContext authContext) {
        this.authContext = authContext;
    }

    public void validateConnection(String destination) {
        Connection connection = null;
        Session session = null;

        try {
            // A new client is built on every call, so no connection is reused between validations.
            SMBClient client = new SMBClient(SmbConfig.builder().withSoTimeout(SOCKET_TIMEOUT_MILLIS).build());
            connection = client.connect(destination);
            session = connection.authenticate(authContext);
        } catch (Exception e) {
            // Catching Exception also covers runtime errors from the client, and each one is
            // returned by the translator and then thrown.
            throw exceptionTranslator.translateExceptionNoThrow(e);
        } finally {
            // The session is closed before its connection. Close failures are dropped so they
            // cannot replace the outcome of the check.
            if (session != null) {
                try {
                    session.close();
                } catch (IOException ignored) {
                    // ignored
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ignored) {
                    // ignored
                }
            }
        }
    }
}
