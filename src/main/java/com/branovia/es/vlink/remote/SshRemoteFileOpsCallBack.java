/*
 * Implements the SSH file-ops callback: unlike the SMB callbacks, no validator runs first, and
 * SshRemoteOps is built directly from the destination and stored credentials.
 */
package com.branovia.es.vlink.remote;

import com.branovia.RemoteFileOps;
import com.branovia.es.data.Credentials;
import com.branovia.es.exceptions.CommandExecutionException;
import com.branovia.es.ssh.SshRemoteOps;

public class SshRemoteFileOpsCallBack implements RemoteAccessCallback<RemoteFileOps> {

    private final Credentials credentials;

    public SshRemoteFileOpsCallBack(Credentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public RemoteFileOps getRemoteAccess(String destination) throws CommandExecutionException {
        return new SshRemoteOps(destination, this.credentials);
    }
}
