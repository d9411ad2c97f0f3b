package com.branovia.es.vlink;

import com.branovia.TempDirFileOps;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.model.AgentPackage;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

/**
 * Deploys the connector through the temp dir operations of a subclass: the installer is copied
 * to the temp dir under a name of this deployment and run there with the command line of the
 * server's package; it writes its state file under getInstallLogName().
 */
public abstract class AbstractVlinkRemoteAccess implements VlinkRemoteAccessFactory.VlinkRemoteAccess {

	protected final ServerDriverData server;
	private final String uniqueFilePart;
	private String remoteInstallerName;

	protected AbstractVlinkRemoteAccess(ServerDriverData server) {
		this.server = server;
		this.uniqueFilePart = Long.toString(System.currentTimeMillis());
	}

	@Override
	public long getTimeoutMillis() {
		return SystemConfig.getInstance().getVlinkinstallCommandCommunicationTimeoutInMilli();
	}

	@Override
	public String getUniqueFilePart() {
		return uniqueFilePart;
	}

	@Override
	public String getInstallLogName() {
		return "install_state." + uniqueFilePart + ".txt";
	}

	@Override
	public void runVlinkInstaller(File installerFile, Long configurationId, AgentPackage agentPackage) throws IOException {
		String[] args = SpringBeanContainer.getInstance().getVLinkCommandLineUtils().createCommandLineArgs(
				server.getOsProperties().getOsFamily(), server.getVlinkId(), getInstallLogName(), configurationId);
		TempDirFileOps ops = getRemoteAccess();
		try {
			remoteInstallerName = getRemoteFileName(installerFile);
			ops.runInTempDir(installerFile, remoteInstallerName, args, shouldWaitInExec());
		} finally {
			ops.closeIfNotReusing();
		}
	}

	@Override
	public void cleanVlinkInstaller() throws IOException {
		if (remoteInstallerName == null) {
			return;
		}
		TempDirFileOps ops = getRemoteAccess();
		try {
			ops.cleanRunInTempDir(remoteInstallerName);
		} finally {
			ops.closeIfNotReusing();
		}
	}

	/**
	 * The installer's name in the temp dir: e.g. "setup.exe" becomes "setup_<unique part>.exe".
	 */
	protected String getRemoteFileName(File localName) {
		String baseName = FilenameUtils.getBaseName(localName.getName());
		String ext = FilenameUtils.getExtension(localName.getName());
		return baseName + "_" + uniqueFilePart + (ext.isEmpty() ? "" : "." + ext);
	}
}
