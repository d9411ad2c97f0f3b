/*
 * Builds smbj file access for a guest from its credentials, sharing one authentication context
 * between the file callback and its connection validator.
 */
package com.branovia.es.driver.winrmsmb;

import com.hierynomus.smbj.auth.AuthenticationContext;
import com.branovia.RemoteFileOps;
import com.branovia.es.data.Credentials;
import com.branovia.es.driver.RemoteFileOpsFactory;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.vlink.remote.MultipleRemoteAccessTemplate;
import com.branovia.es.vlink.remote.SmbRemoteConnectionValidator;
import com.branovia.es.vlink.remote.SmbRemoteFileOpsCallback;
import com.branovia.management.securestrings.services.SecureStringStatic;

/**
 * Opens SMB (smbj) file operations on a guest with the server's credentials, trying its host name
 * and then its IPs.
 */
public class SmbRemoteFileOpsFactory implements RemoteFileOpsFactory {

	@Override
	public RemoteFileOps getRemoteFileOps(ServerDriverData server) {
		Credentials credentials = server.getCredentials();
		// A password that reads back as null becomes an empty char array, so AuthenticationContext
		// always gets an array.
		String password = SecureStringStatic.read(credentials.getPassword());
		// User and domain come from the split user name, so "CORP\\jdoe" passes "jdoe" and "CORP",
		// and a name without a domain passes null.
		AuthenticationContext auth = new AuthenticationContext(credentials.getUser(),
				password == null ? new char[0] : password.toCharArray(), credentials.getDomain());
		SmbRemoteFileOpsCallback callback = new SmbRemoteFileOpsCallback(auth, new SmbRemoteConnectionValidator(auth));
		return new MultipleRemoteAccessTemplate(server.getGuestHostName(), server.getIps()).getRemoteAccess(callback);
	}
}
