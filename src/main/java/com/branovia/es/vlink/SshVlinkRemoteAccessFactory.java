/*
 * Supplies SSH-based remote access objects for a server, and SSH is the only install method that
 * yields one: get builds an SSHVlinkRemoteAccess for SSH and throws
 * ConnectorUnsupportedDeployMethodException for any other method. The nested access class opens a
 * temp-dir file-ops session on the first getRemoteAccess call and caches it, along with the
 * RemoteFileOps taken from it. close releases both and clears them, so the next getRemoteAccess
 * opens a new session.
 */
package com.branovia.es.vlink;

import com.branovia.RemoteFileOps;
import com.branovia.TempDirFileOps;
import com.branovia.es.exceptions.ConnectorUnsupportedDeployMethodException;
import com.branovia.es.exceptions.DriverBadCredentialsException;
import com.branovia.es.exceptions.SshTransportResponseWaitTimeout;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.vlink.remote.MultipleRemoteAccessTemplate;
import com.branovia.es.vlink.remote.SshTempDirFileOpsCallback;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshVlinkRemoteAccessFactory implements VlinkRemoteAccessFactory {

	static final Logger logger = LoggerFactory
			.getLogger(SshVlinkRemoteAccessFactory.class);

	

	public static class SSHVlinkRemoteAccess extends AbstractVlinkRemoteAccess{

		
		/**
		 * Cached temp-dir session; null means no session is open yet or it was closed.
		 */
		private TempDirFileOps tempOps = null;
		/**
		 * File ops taken from the same SSH session as tempOps, kept so close can release them
		 * separately.
		 */
		private RemoteFileOps ops = null;
		
		public SSHVlinkRemoteAccess(ServerDriverData vm) {
			super(vm);
		}

		@Override
		public TempDirFileOps getRemoteAccess() throws DriverBadCredentialsException {
			// Repeated calls share one session until close clears this field.
			if(tempOps!=null) return tempOps;

			MultipleRemoteAccessTemplate multipleRemoteAccessTemplate = new MultipleRemoteAccessTemplate(server.getGuestHostName(), server.getIps());
			// The template tries the guest host name and the server's IPs; the cast means a
			// callback result that is not a RemoteTempOpsSsh fails with ClassCastException.
			RemoteTempOpsSsh remoteTempOpsSsh = (RemoteTempOpsSsh) multipleRemoteAccessTemplate.getRemoteAccess(new SshTempDirFileOpsCallback(server.getCredentials(),server.getOsProperties().getOsFamily()));
			ops=remoteTempOpsSsh.getFileOps();
			tempOps=remoteTempOpsSsh;
			
			return tempOps;
		}

		@Override
		public void close(){
			// Temp ops are closed before the file ops. Both fields are nulled, so calling close
			// again does nothing and getRemoteAccess reconnects.
			if(null!=tempOps){
				tempOps.close();
				tempOps = null;
			}
			
			if (null!=ops){
				try {
					ops.close();
				} catch (IOException e) {
					logger.error("unexpected exception at ssh close", e);
				}
				ops=null;
			}
			
		}

		@Override
		public boolean shouldWaitInExec() {

			return false;
		}

		@Override
		public boolean shouldRetryDueTo(Exception e) {
			// Only an SSH response-wait timeout is treated as worth retrying; every other
			// exception returns false.
			return e instanceof SshTransportResponseWaitTimeout;
		}

		@Override
		protected String getRemoteFileName(File localName){
			// For a local file agent.bin at millisecond 1234 the remote name is agent.bin_1234,
			// because ext is empty.
			String baseName = localName.getName();
			String ext = ""; //no extension at linux.
			// a timestamp keeps the remote name unique per run
			return baseName + "_" + System.currentTimeMillis() + ext;

		}
	}

	@Override
	public VlinkRemoteAccess getDefaultForServer(ServerDriverData vm) {
		// The default for every server is SSH, so this never reaches the unsupported-method
		// exception.
		return get(vm,InstallMethods.SSH);
	}

	@Override
	public VlinkRemoteAccess fromConf(ServerDriverData vm) throws ConnectorUnsupportedDeployMethodException {
		InstallMethods im = InstallMethods.fromConf();
		// When the configuration names no method, this returns null instead of throwing, so
		// callers must check.
		if(im==null) return null;
		return get(vm,im);
	}

	protected VlinkRemoteAccess get(ServerDriverData vm, InstallMethods im) throws ConnectorUnsupportedDeployMethodException{

		// A null im would throw NullPointerException here; both callers pass a non-null value.
		switch(im){
		case SSH:
			return new SSHVlinkRemoteAccess(vm);
		}

		throw new ConnectorUnsupportedDeployMethodException(im.name());
	}

}
