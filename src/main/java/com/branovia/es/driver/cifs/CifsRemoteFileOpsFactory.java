/*
 * Builds a RemoteFileOps for a server over CIFS. It turns the server's stored domain, user and
 * password into one NTLM authentication object, which both the connection validator and the
 * callback use. A multiple-remote-access template then runs that callback against the server's
 * guest host name and IP addresses. Each call creates new objects and keeps nothing between calls.
 */
package com.branovia.es.driver.cifs;

import com.branovia.RemoteFileOps;
import com.branovia.es.data.Credentials;
import com.branovia.es.driver.RemoteFileOpsFactory;
import com.branovia.es.exceptions.CommandFailedException;
import com.branovia.es.exceptions.CommandFailedOnDriverException;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.vlink.remote.MultipleRemoteAccessTemplate;
import com.branovia.es.vlink.remote.NetworkRemoteConnectionValidator;
import com.branovia.es.vlink.remote.NetworkRemoteFileOpsCallback;
import com.branovia.es.vlink.remote.RemoteAccessCallback;
import com.branovia.management.securestrings.services.SecureStringStatic;

import jcifs.smb.NtlmPasswordAuthentication;

@Deprecated
public class CifsRemoteFileOpsFactory implements RemoteFileOpsFactory {
	 
    @Override
    public RemoteFileOps getRemoteFileOps(ServerDriverData baseVlinkState) throws CommandFailedOnDriverException, CommandFailedException {
    	Credentials credentials = baseVlinkState.getCredentials();
        // The password is read out through SecureStringStatic before it is placed in the NTLM
        // domain/user/password triple.
        NtlmPasswordAuthentication ntlmAuth = new NtlmPasswordAuthentication(credentials.getDomain(), credentials.getUser(), SecureStringStatic.read(credentials.getPassword()));
        // The validator and the callback get the same auth object, so both use identical
        // credentials.
        NetworkRemoteConnectionValidator connectionValidator = new NetworkRemoteConnectionValidator(ntlmAuth);
        RemoteAccessCallback<RemoteFileOps> callback = new NetworkRemoteFileOpsCallback(ntlmAuth, connectionValidator);
        // The template receives both the host name and the address list; it decides which address
        // is used and how failures surface.
        MultipleRemoteAccessTemplate multipleRemoteAccessTemplate = new MultipleRemoteAccessTemplate(baseVlinkState.getGuestHostName(), baseVlinkState.getIps());
        return multipleRemoteAccessTemplate.getRemoteAccess(callback);
    }

}
