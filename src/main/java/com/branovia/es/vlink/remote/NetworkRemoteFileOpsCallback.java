/*
 * Implements the jcifs file-ops callback: it validates the destination first, so an unreachable or
 * rejecting host fails with the validator's exception before anything is built. On success it
 * returns NetworkRemoteFileOps bound to that destination and the NTLM credentials.
 */
package com.branovia.es.vlink.remote;

import com.branovia.RemoteFileOps;
import com.branovia.es.exceptions.CommandExecutionException;
import com.branovia.es.vlink.NetworkRemoteFileOps;

import jcifs.smb.NtlmPasswordAuthentication;

public class NetworkRemoteFileOpsCallback implements RemoteAccessCallback<RemoteFileOps> {

    private final NtlmPasswordAuthentication auth;
    private NetworkRemoteConnectionValidator connectionValidator;

    public NetworkRemoteFileOpsCallback(NtlmPasswordAuthentication auth, NetworkRemoteConnectionValidator connectionValidator) {
        this.auth = auth;
        this.connectionValidator = connectionValidator;
    }

    @Override
    public RemoteFileOps getRemoteAccess(String destination) throws CommandExecutionException {
        connectionValidator.validateConnection(destination);
        return new NetworkRemoteFileOps(destination, auth);
    }
}
