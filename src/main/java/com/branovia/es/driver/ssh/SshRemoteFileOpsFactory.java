/*
 * Builds a RemoteFileOps over SSH. The server's credentials go unchanged to an SSH callback, and a
 * multiple-remote-access template runs that callback against the server's guest host name and IP
 * addresses.
 */
package com.branovia.es.driver.ssh;

import com.branovia.RemoteFileOps;
import com.branovia.es.driver.RemoteFileOpsFactory;
import com.branovia.es.exceptions.CommandFailedException;
import com.branovia.es.exceptions.CommandFailedOnDriverException;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.vlink.remote.MultipleRemoteAccessTemplate;
import com.branovia.es.vlink.remote.RemoteAccessCallback;
import com.branovia.es.vlink.remote.SshRemoteFileOpsCallBack;

public class SshRemoteFileOpsFactory implements RemoteFileOpsFactory{

    @Override
    public RemoteFileOps getRemoteFileOps(ServerDriverData baseVlinkState) throws CommandFailedOnDriverException, CommandFailedException {
        // Unlike the CIFS factory, no NTLM conversion happens here; the credentials object is
        // passed as is.
        RemoteAccessCallback<RemoteFileOps> callback = new SshRemoteFileOpsCallBack(baseVlinkState.getCredentials());
        MultipleRemoteAccessTemplate multipleRemoteAccessTemplate = new MultipleRemoteAccessTemplate(baseVlinkState.getGuestHostName(), baseVlinkState.getIps());
        return multipleRemoteAccessTemplate.getRemoteAccess(callback);
    }
    
	
}
