/*
 * Implements the WinRM-plus-SMB temp-directory callback: it runs the combined WinRM and SMB check
 * on the destination first. Only when both pass does it create WinRmSmbTempDirFileOps with that
 * destination, the authentication context, the WinRM configuration and the install log name.
 */
package com.branovia.es.vlink.remote;

import com.hierynomus.smbj.auth.AuthenticationContext;
import com.branovia.TempDirFileOps;
import com.branovia.es.exceptions.CommandExecutionException;
import com.branovia.es.vlink.WinRmConfiguration;
import com.branovia.es.vlink.WinRmSmbTempDirFileOps;

public class WinRmSmbTempDirFileOpsCallback implements RemoteAccessCallback<TempDirFileOps> {

    private final WinRmConfiguration winRmConfiguration;
    private WinRmSmbRemoteConnectionValidator connectionValidator;

    private AuthenticationContext authentication;
    private String installLogName;

    public WinRmSmbTempDirFileOpsCallback(
            AuthenticationContext authentication,
            WinRmConfiguration winRmConfiguration,
            String installLogName,
            WinRmSmbRemoteConnectionValidator connectionValidator) {
        this.authentication = authentication;
        this.installLogName = installLogName;
        this.connectionValidator = connectionValidator;
        this.winRmConfiguration = winRmConfiguration;
    }

    @Override
    public TempDirFileOps getRemoteAccess(String destination) throws CommandExecutionException {
        // A throw here means neither SMB nor WinRM was confirmed for this address, and
        // MultipleRemoteAccessTemplate then moves on or aborts depending on the exception type.
        connectionValidator.validateConnection(destination);
        return new WinRmSmbTempDirFileOps(destination, authentication, winRmConfiguration, installLogName);
    }
}
