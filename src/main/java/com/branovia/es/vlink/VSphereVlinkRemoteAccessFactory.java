/*
 * Remote access to a VM's guest is opened on the first getRemoteAccess call and reused until
 * close. On Windows the guest file operations are wrapped directly. Other systems use
 * RemoteTempOpsSsh rooted at the configured Linux temp dir. Failures become
 * RecoverableCommunicationGeneralException, the only kind that shouldRetryDueTo retries.
 */
package com.branovia.es.vlink;

import com.branovia.RemoteFileOps;
import com.branovia.TempDirFileOps;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.driver.vsphere.VSphereRemoteFileOpsFactory;
import com.branovia.es.exceptions.CommandExecutionException;
import com.branovia.es.exceptions.RecoverableCommunicationGeneralException;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.os.OsFamily;
import com.branovia.worker.drivers.vsphere.client.VSphereClientFactory;

import java.io.File;

/**
 * Deploys the connector through vSphere guest operations (VMware tools): the guest's files and
 * programs are reached through vCenter, not over the network.
 */
public class VSphereVlinkRemoteAccessFactory extends GenericVlinkRemoteAccessFactory implements VlinkRemoteAccessFactory {

	/**
	 * Command exceptions pass unchanged. All others are wrapped so that shouldRetryDueTo treats
	 * them as retryable.
	 */
	private static final ExceptionTranslator EXCEPTION_TRANSLATOR = e -> e instanceof CommandExecutionException
			? (CommandExecutionException) e
			: new RecoverableCommunicationGeneralException(e);

	private final VSphereClientFactory clientFactory;

	public VSphereVlinkRemoteAccessFactory(VSphereClientFactory clientFactory) {
		super(InstallMethods.VSPHERE);
		this.clientFactory = clientFactory;
	}

	@Override
	protected VlinkRemoteAccess getRemoteAccess(ServerDriverData vm) {
		return new VSphereVlinkRemoteAccess(vm);
	}

	/**
	 * This is an inner class, so each access uses the enclosing factory's clientFactory.
	 */
	public class VSphereVlinkRemoteAccess extends AbstractVlinkRemoteAccess {
		private RemoteFileOps fileOps;
		private TempDirFileOps tempOps;

		public VSphereVlinkRemoteAccess(ServerDriverData server) {
			super(server);
		}

		@Override
		public TempDirFileOps getRemoteAccess() {
			// The cached operations are returned until close clears them.
			if (tempOps != null) {
				return tempOps;
			}
			fileOps = new VSphereRemoteFileOpsFactory(clientFactory).getRemoteFileOps(server);
			OsFamily osFamily = server.getOsProperties().getOsFamily();
			if (osFamily == OsFamily.WINDOWS) {
				tempOps = new WrappingTempDirFileOps(fileOps, EXCEPTION_TRANSLATOR);
			} else {
				// "/tmp" is passed to the configuration lookup.
				String tempDir = SystemConfig.getInstance().getLocalPathForLinuxTemp("/tmp");
				tempOps = new RemoteTempOpsSsh(server.getCredentials(), fileOps, tempDir).setOsFamily(osFamily);
			}
			return tempOps;
		}

		@Override
		public void close() {
			if (tempOps != null) {
				// The temp operations are closed before the file operations they wrap. Nulling
				// both lets a later getRemoteAccess open a fresh guest session.
				tempOps.close();
				tempOps = null;
			}
			if (fileOps != null) {
				try {
					fileOps.close();
				} catch (Exception e) {
					// the guest session ends with vCenter's own timeout
				}
				fileOps = null;
			}
		}

		@Override
		public boolean shouldWaitInExec() {
			// runInTempDir is asked not to wait for the installer to exit.
			return false;
		}

		@Override
		public boolean shouldRetryDueTo(Exception e) {
			return e instanceof RecoverableCommunicationGeneralException;
		}

		@Override
		protected String getRemoteFileName(File localName) {
			if (server.getOsProperties().getOsFamily() == OsFamily.WINDOWS) {
				return super.getRemoteFileName(localName);
			}
			// On non-Windows guests the unique part goes after the whole name: "setup.sh" becomes
			// "setup.sh_<unique part>", not "setup_<unique part>.sh".
			return localName.getName() + "_" + getUniqueFilePart();
		}
	}
}
