/*
 * Implements the SMBJ file-ops callback: it validates the destination by connecting and
 * authenticating, then returns SmbRemoteFileOps built from the same destination and authentication
 * context. A failed validation throws, so no file-ops object is created for that address.
 */
package com.branovia.es.vlink.remote;

import com.hierynomus.smbj.auth.AuthenticationContext;
import com.branovia.RemoteFileOps;
import com.branovia.es.exceptions.CommandExecutionException;
import com.branovia.es.vlink.SmbRemoteFileOps;

public class SmbRemoteFileOpsCallback implements RemoteAccessCallback<RemoteFileOps> {

    private final AuthenticationContext authContext;
    private SmbRemoteConnectionValidator connectionValidator;

    public SmbRemoteFileOpsCallback(AuthenticationContext authContext, SmbRemoteConnectionValidator connectionValidator) {
        this.authContext = authContext;
        this.connectionValidator = connectionValidator;
    }

    @Override
    public RemoteFileOps getRemoteAccess(String destination) throws CommandExecutionException {
        connectionValidator.validateConnection(destination);
        return new SmbRemoteFileOps(destination, authContext);
    }
}
