/*
 * Implements the jcifs temp-directory callback: each destination is first checked by the shared
 * validator, and only then is NetworkBasedTempDirFileOps created with the same destination, NTLM
 * credentials and install log name.
 */
package com.branovia.es.vlink.remote;

import com.branovia.TempDirFileOps;
import com.branovia.es.exceptions.CommandExecutionException;
import com.branovia.es.vlink.NetworkBasedTempDirFileOps;

import jcifs.smb.NtlmPasswordAuthentication;

public class NetworkTempDirFileOpsCallback implements RemoteAccessCallback<TempDirFileOps> {

    private NetworkRemoteConnectionValidator connectionValidator;
    private NtlmPasswordAuthentication authentication;
    private String installLogName;

    public NetworkTempDirFileOpsCallback(NtlmPasswordAuthentication authentication, String installLogName, NetworkRemoteConnectionValidator connectionValidator) {
        this.authentication = authentication;
        this.installLogName = installLogName;
        this.connectionValidator = connectionValidator;
    }

    @Override
    public TempDirFileOps getRemoteAccess(String destination) throws CommandExecutionException {
        // If validation throws, no ops object is created and the exception reaches
        // MultipleRemoteAccessTemplate, which either records it or aborts.
        connectionValidator.validateConnection(destination);
        return new NetworkBasedTempDirFileOps(destination, authentication, installLogName);
    }
}
