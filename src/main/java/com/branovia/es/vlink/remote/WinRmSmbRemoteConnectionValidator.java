/*
 * Checks a Windows destination in two stages: SMB connect and authenticate through
 * SmbRemoteConnectionValidator, then a WinRM session that runs one directory-listing command. A
 * failure at either stage is caught and passed through SmbExceptionTranslator before it is thrown.
 */
package com.branovia.es.vlink.remote;

import com.hierynomus.smbj.auth.AuthenticationContext;
import com.branovia.es.utilities.WinRmConnection;
import com.branovia.es.vlink.ExceptionTranslator;
import com.branovia.es.vlink.SmbExceptionTranslator;
import com.branovia.es.vlink.WinRmConfiguration;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class WinRmSmbRemoteConnectionValidator {

    private static final ExceptionTranslator exceptionTranslator = new SmbExceptionTranslator();

    /**
     * Used only as a probe; its output is ignored.
     */
    private static final String WIN_RM_COMMAND = "dir c:\\";

    static {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private final WinRmConfiguration winRmConfiguration;
    private final AuthenticationContext authContext;
    private SmbRemoteConnectionValidator smbValidator;

    public WinRmSmbRemoteConnectionValidator(AuthenticationContext authContext, WinRmConfiguration winRmConfiguration) {
        this.authContext = authContext;
        this.winRmConfiguration = winRmConfiguration;
        this.smbValidator = new SmbRemoteConnectionValidator(authContext);
    }

    public void validateConnection(String destination) {
        try {
            // WinRM is tried only after the SMB check has passed.
            smbValidator.validateConnection(destination);
            // try-with-resources closes the WinRM connection even when the command throws.
            try (WinRmConnection winRmConnection = new WinRmConnection(destination, authContext, winRmConfiguration)) {
                winRmConnection.createWinRmTool().executeCommand(WIN_RM_COMMAND);
            }
        } catch (Exception e) {
            // Exceptions already translated by smbValidator are caught here too and go through the
            // translator a second time.
            throw exceptionTranslator.translateExceptionNoThrow(e);
        }
    }
}
