package com.branovia.es.vlink;

import com.hierynomus.smbj.auth.AuthenticationContext;
import com.branovia.TempDirFileOps;
import com.branovia.es.data.Credentials;
import com.branovia.es.exceptions.ConnectTimeoutCommunicationException;
import com.branovia.es.exceptions.SmbConnectionStateException;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.vlink.remote.MultipleRemoteAccessTemplate;
import com.branovia.es.vlink.remote.RemoteAccessCallback;
import com.branovia.management.securestrings.services.SecureStringStatic;

/**
 * Remote access over SMB (smbj): the server's credentials authenticate against its guest host
 * name and then its IPs; a subclass gives the temp dir operations of its method.
 */
public abstract class BaseSmbVlinkRemoteAccess extends AbstractVlinkRemoteAccess {

	public BaseSmbVlinkRemoteAccess(ServerDriverData server) {
		super(server);
	}

	protected abstract RemoteAccessCallback<TempDirFileOps> getTempOpsCallback(AuthenticationContext auth);

	@Override
	public TempDirFileOps getRemoteAccess() {
		Credentials cred = server.getCredentials();
		String password = SecureStringStatic.read(cred.getPassword());
		AuthenticationContext auth = new AuthenticationContext(cred.getUser(),
				password == null ? new char[0] : password.toCharArray(), cred.getDomain());
		MultipleRemoteAccessTemplate template = new MultipleRemoteAccessTemplate(server.getGuestHostName(), server.getIps());
		return template.getRemoteAccess(getTempOpsCallback(auth));
	}

	/**
	 * Each temp dir operation holds its own SMB connection and closes it itself.
	 */
	@Override
	public void close() {
	}

	@Override
	public boolean shouldWaitInExec() {
		return true;
	}

	@Override
	public boolean shouldRetryDueTo(Exception e) {
		return e instanceof SmbConnectionStateException || e instanceof ConnectTimeoutCommunicationException;
	}
}
