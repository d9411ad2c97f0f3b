/*
 * Runs one request's connector commands on a machine over a remote file-operations channel, or
 * installs the connector when the request action is INSTALL_VLINK. execute first clears core ids
 * for connectors without a version or older than version 2. It then either picks an installer
 * (package-management based or temp-folder) or opens a RemoteFileOps, locates the channel
 * directory, wraps it in a signing or plain FileSessionChannel and hands it to the command logic
 * chosen by VlinkCommandFactory. Both factories are fetched lazily from the repository and cached
 * per instance. Failures are logged, and missing remote resources or directories are reported as
 * VlinkNotFoundOnMachineException.
 */
package com.branovia.es.driver;

import com.google.common.base.Strings;
import com.branovia.RemoteFileOps;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.connector.CommandCallback;
import com.branovia.es.connector.channel.DataType;
import com.branovia.es.connector.channel.FileSessionChannel;
import com.branovia.es.connector.channel.GetFileCommandLogic;
import com.branovia.es.connector.channel.RemoteResourceNotFoundException;
import com.branovia.es.connector.channel.SigningFileSessionChannel;
import com.branovia.es.connector.channel.VlinkCommandFactory;
import com.branovia.es.connector.channel.VlinkCommandLogic;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.CommandResult;
import com.branovia.es.data.ResultTypeEnum;
import com.branovia.es.data.VlinkCommand;
import com.branovia.es.driver.vsphere.VsphereRemoteFileOps;
import com.branovia.es.exceptions.CommandFailedOnDriverException;
import com.branovia.es.exceptions.ConnectTimeoutCommunicationException;
import com.branovia.es.exceptions.DirMissingException;
import com.branovia.es.exceptions.RecoverableCommunicationException;
import com.branovia.es.exceptions.RecoverableCommunicationGeneralException;
import com.branovia.es.exceptions.VlinkNotFoundOnMachineException;
import com.branovia.es.sm.RequestState;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.es.vlink.ConnectorPackageManagementInstaller;
import com.branovia.es.vlink.Strategy;
import com.branovia.es.vlink.VLinkFileOpsDriverRepository;
import com.branovia.es.vlink.VlinkInstaller;
import com.branovia.es.vlink.VlinkInstallerUtil;
import com.branovia.es.vlink.VlinkRemoteAccessFactory;
import com.branovia.os.OsFamily;
import com.branovia.packaging.VlinkVersion;
import com.branovia.properties.BranoviaProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileOpsBasedStrategy implements Strategy  {

	/**
	 * Threshold for removeCoreIdForOldVlink: versions comparing below this one have their core ids
	 * cleared.
	 */
	private final static VlinkVersion V_2 = new VlinkVersion("2");
	
	private final ServerDriverData machine;
	private final VLinkFileOpsDriverRepository vLinkDriverRepository;
	/**
	 * Filled lazily by getVlinkRemoteAccessFactory; read it only through that getter.
	 */
	private VlinkRemoteAccessFactory vlinkRemoteAccessFactory;
	/**
	 * Filled lazily by getRemoteFileOpsFactory; read it only through that getter.
	 */
	private RemoteFileOpsFactory remoteFileOpsFactory;

	private SpringBeanContainer springBeanContainer = SpringBeanContainer.getInstance();

	/**
	 * Each call builds a new instance, so cached factories are never shared between machines.
	 */
	public static FileOpsBasedStrategy getInstance(ServerDriverData serverData, VLinkFileOpsDriverRepository vLinkDriverRepository) {
		return new FileOpsBasedStrategy(serverData,vLinkDriverRepository);
	}

	private FileOpsBasedStrategy(ServerDriverData serverData, VLinkFileOpsDriverRepository vLinkDriverRepository) {
		this.machine = serverData;
		this.vLinkDriverRepository=vLinkDriverRepository;
	}

	@Override
	public void execute(RequestState commands, final CommandCallback callback) throws CommandFailedOnDriverException {

		try{
			logger.debug("Starting execution of {} vLink commands in a row", commands.getVLinkCommandList().size());

			// The command objects are changed in place, so the request's own list also loses its
			// core ids.
			List<VlinkCommand> cmds = removeCoreIdForOldVlink(commands.getVLinkCommandList());

			CommandResult result;
			if (isInstallVlink(commands)) {
				result = installConnector(cmds);
			} else {
				result = executeCommands(commands, cmds);
			}

			// The callback is optional and is only told about a result when no exception was
			// thrown.
			if(callback != null) {
				callback.commandProgress(commands, result);
			}
		} catch (RemoteResourceNotFoundException e) {
			logger.warn("caught exception: {}", e.getLocalizedMessage());
			throw new VlinkNotFoundOnMachineException(machine, e);
		} catch (DirMissingException e) {
			logger.warn("caught exception: {}", e.getLocalizedMessage());
			throw new VlinkNotFoundOnMachineException(machine, e);
		} catch (VlinkNotFoundOnMachineException e) {
			logger.warn("caught exception: {}", e.getLocalizedMessage());
			throw e;
		} catch (RecoverableCommunicationGeneralException | ConnectTimeoutCommunicationException e) {
			logger.warn("caught exception: {}", e.getLocalizedMessage());
			throw e;
		} catch (IOException ioException) {
			logger.warn("caught exception:", ioException);
			throw new RecoverableCommunicationException(ioException,"", ioException.getLocalizedMessage());
		} catch (Exception e){
			logger.warn("caught exception:", e);
			throw e;
		}
	}

	private CommandResult executeCommands(RequestState commands, List<VlinkCommand> cmds) throws IOException {
		final CommandResult result;
		// try-with-resources closes the remote ops once the command logic returns, so the file
		// session must not outlive this block.
		try (RemoteFileOps remoteFileOps = getRemoteFileOpsFactory().getRemoteFileOps(machine)) {
			logger.debug( "Preparing file ops command logic");

			String channelDir = findAndValidateChannelDir(remoteFileOps);
			// This is only logged; commands still run when the machine record says no connector is
			// installed but a channel directory was found.
			if (!machine.isConnectorInstalledOnServer()) {
				logger.error( "Connector has been removed but channel dir still exists - or there where no migration data for this machine");
			}
			FileSessionChannel fsc = getFileSession(remoteFileOps, channelDir);

			logger.debug( "Starting command execution");
			final VlinkCommandLogic vlinkCmdLogic = VlinkCommandFactory.getCommandLogic(cmds,commands.getBaseServer());
			result = vlinkCmdLogic.executeCommand(fsc);
		}
		return result;
	}

	private CommandResult installConnector(List<VlinkCommand> cmds) throws IOException {
		logger.info( "Starting connector deployment");
		// Null when the list has no INSTALL_VLINK command; it is passed on to either installer as
		// the configuration id.
		Long configurationId = getBranoviaAgentPackageIfExplicitInstallation(cmds);

		CommandResult result;
		// The property picks the installer family. Even when it is set, the package-management
		// path falls back to the temp-folder installer for unsupported operating systems.
		if (shouldUsePackageManagementBasedInstaller()) {
			result = installConnector(configurationId);
		} else {
			result = installConnectorUsingTmpFolder(configurationId);
		}
		return  result;
	}

	private CommandResult installConnector(Long configurationId) throws IOException {
		CommandResult result;
		try (RemoteFileOps remoteFileOps = getRemoteFileOpsFactory().getRemoteFileOps(machine)) {
			ConnectorPackageManagementInstaller connectorPackageManagementInstaller =
								springBeanContainer.getBean(ConnectorPackageManagementInstaller.class);
			if (connectorPackageManagementInstaller.supportOs(remoteFileOps)) {
				result = connectorPackageManagementInstaller.
						installConnector(remoteFileOps, machine.getVlinkId(), configurationId);
			} else {
				result = installConnectorUsingTmpFolder(configurationId);
			}
		} catch (RuntimeException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Caught exception {}", e.getMessage());
			}
			result = new CommandResult(ResultTypeEnum.Failed);
		}
		return result;
	}

	private CommandResult installConnectorUsingTmpFolder(Long configurationId) {
		// The installer takes its files from the configured bin directory and reaches the machine
		// through the cached remote access factory.
		VlinkInstaller vlinkInstaller = new VlinkInstaller(SystemConfig.getInstance().getBinDir(), machine,
															getVlinkRemoteAccessFactory(), configurationId);
		return vlinkInstaller.installVlink();
	}

	private boolean shouldUsePackageManagementBasedInstaller() {
		BranoviaProperties branoviaProperties = springBeanContainer.getBean(BranoviaProperties.class);
		return branoviaProperties.shouldUsePackageManagementBasedConnectorInstaller();
	}

	private Long getBranoviaAgentPackageIfExplicitInstallation(List<VlinkCommand> cmds) {
		Long agentPackageId = null;
		// Only the first install command in the list is consulted.
		VlinkCommand installVlinkCommand = springBeanContainer.getVLinkCommandUtil().getFirstByActionType(cmds, ActionTypeEnum.INSTALL_VLINK);
		if (installVlinkCommand != null) {
			agentPackageId = installVlinkCommand.getAgentPackageId();
		}
		return agentPackageId;
	}

	private RemoteFileOpsFactory getRemoteFileOpsFactory(){
		if(remoteFileOpsFactory == null){
			remoteFileOpsFactory= vLinkDriverRepository.getRemoteFileOpsFactory();
		}
		return this.remoteFileOpsFactory;
	}

	private VlinkRemoteAccessFactory getVlinkRemoteAccessFactory() {
		if (vlinkRemoteAccessFactory == null) {
			this.vlinkRemoteAccessFactory = vLinkDriverRepository.getVlinkRemoteAccessFactory(machine);
		}
		return this.vlinkRemoteAccessFactory;
	}

	/**
	 * Core ids are cleared only when the config flag is on and the version is unknown or below
	 * V_2. Example: version null → cleared; version "2" → compareTo returns 0 → kept. The same
	 * list object is returned.
	 */
	private List<VlinkCommand> removeCoreIdForOldVlink(List<VlinkCommand> vLinkCommandList) {
		String ver = machine.getVlinkVersion();
		if (SystemConfig.getInstance().shouldRemoveCoreIdForOldVlink()) {
			boolean shouldRemoveCoreId = false;
			if (ver == null) {
				shouldRemoveCoreId = true;
			} else {
				VlinkVersion vlinkVersion = new VlinkVersion(ver);
				if (vlinkVersion.compareTo(V_2) < 0) {
					shouldRemoveCoreId = true;
				}
			}
			if (shouldRemoveCoreId) {
				for (VlinkCommand cmd : vLinkCommandList) {
					// Each raw id is rebuilt without its core id and set back on the command.
					cmd.setRawId(cmd.getRawId().toBuilder().clearCoreId().build());
				}
			}
		}
		return vLinkCommandList;
	}

	private FileSessionChannel getFileSession(RemoteFileOps remoteVmOps, String channelDir) {
		// The separator follows the machine's OS family; shouldSignPackage decides between the
		// signing and the plain channel.
		char dirSeperator = VlinkInstallerUtil.dirSeperatorByOsFamily(machine.getOsProperties().getOsFamily());
		FileSessionChannel fileSession;
		if (shouldSignPackage()) {
			fileSession = new SigningFileSessionChannel(remoteVmOps, channelDir, dirSeperator);
		} else {
			fileSession = new FileSessionChannel(remoteVmOps, channelDir, dirSeperator);
		}
		return fileSession;
	}

	/**
	 * try get channel folder location by get provided path.
	 * otherwise try to find such a path
	 * @param remoteVmOps - vm remote ops library
	 * @return channel dir
	 * @throws IOException
	 */
	private String findAndValidateChannelDir(RemoteFileOps remoteVmOps) throws IOException {
		String channelDir = machine.getChannelDir();
		// The stored channel directory is used only if it is non-empty and passes isValid;
		// otherwise it is looked up by OS family.
		if (!StringUtils.isEmpty(channelDir) && isValid(remoteVmOps, channelDir)) {
			return channelDir;
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Couldn't find channel folder by path - {}. Trying to detect it from configuration", channelDir);
			}

			OsFamily osFamily = machine.getOsProperties().getOsFamily();
			// Linux, Solaris and AIX share the Unix lookup; every other family, including a null
			// one, goes through the Windows option list.
			if (OsFamily.LINUX.equals(osFamily) || OsFamily.SOLARIS.equals(osFamily) || OsFamily.AIX.equals(osFamily)) {
				return getLinuxChannelDir(remoteVmOps);
			} else {
				return getWindowsChannelDir(remoteVmOps);
			}
		}
	}

	/**
	 * file ops specific logic to validate the vlink channel dir exists.
	 * vsphere file ops are always considered valid
	 * @param remoteVmOps - vm remote ops library
	 * @return true if channel dir exist
	 * @throws IOException
	 */
	private boolean isValid(RemoteFileOps remoteVmOps, String channelDir) throws IOException {
		// vSphere ops skip the existence check entirely, so any non-empty stored path is accepted
		// for them.
		return remoteVmOps instanceof VsphereRemoteFileOps || remoteVmOps.dirExists(channelDir);
	}

	private String getLinuxChannelDir(RemoteFileOps remoteVmOps) throws IOException {
		final String vlinkLinuxChannelDir = getChannelDirForLinux(remoteVmOps);
		if (StringUtils.isNotBlank(vlinkLinuxChannelDir)) {
			return vlinkLinuxChannelDir;
		} else {
			// A null or blank result from both Unix lookups means the connector is not present.
			throw new VlinkNotFoundOnMachineException(machine);
		}
	}

	private String getWindowsChannelDir(RemoteFileOps remoteVmOps) throws IOException {
		List<String> channelFolderLocationsOptions = SystemConfig.getInstance().getChannelFolderLocationsOptions();
		// Options are tried in configured order, and the first existing directory wins.
		for (String possibleChannelFolder : channelFolderLocationsOptions) {
			logger.debug("Validating channel dir for {}", possibleChannelFolder);
			if (remoteVmOps.dirExists(possibleChannelFolder)) {
				return possibleChannelFolder;
			}
		}

		throw new VlinkNotFoundOnMachineException(machine);
	}

	private String getChannelDirForLinux(RemoteFileOps remoteVmOps) throws IOException {
		// The location file takes priority; the configured Unix directory is only a fallback.
		String channelDir = getChannelDirForLinuxByConnectorLocationFile(remoteVmOps);
		if (StringUtils.isBlank(channelDir)) {
			channelDir = getChannelDirForLinuxByVlinkLinuxChannelDir(remoteVmOps);
		}
		return channelDir;
	}

	private String getChannelDirForLinuxByConnectorLocationFile(RemoteFileOps remoteVmOps) throws IOException {
		String channelDir = null;
		String connectorLocationFile = SystemConfig.getInstance().getLinuxConnectorLocationFile();
		if (remoteVmOps.fileExists(connectorLocationFile)) {
			channelDir = getChanneldirFromConnectorLocationFile(remoteVmOps, connectorLocationFile);
		}
		return channelDir;
	}

	private String getChanneldirFromConnectorLocationFile(RemoteFileOps remoteVmOps, String connectorLocationFile) throws IOException {
		String channelDir = null;
		char dirSeperator = VlinkInstallerUtil.dirSeperatorByOsFamily(machine.getOsProperties().getOsFamily());
		// The configured path is split at its last separator. Example: "/opt/x/loc.txt" with '/'
		// gives folder "/opt/x" and file "loc.txt".
		int lastIndex = connectorLocationFile.lastIndexOf(Character.toString(dirSeperator));
		String remoteBaseFolder = connectorLocationFile.substring(0, lastIndex);
		String locationFileName = connectorLocationFile.substring(lastIndex + 1);
		String location = getContentFromLocationFile(remoteVmOps, dirSeperator, remoteBaseFolder, locationFileName);
		if (StringUtils.isNotBlank(location)) {
			// Newlines are removed and "/channel" is appended with a fixed '/'. Example:
			// "/opt/conn\n" → "/opt/conn/channel".
			channelDir = location.replaceAll("\n", "");
			channelDir = channelDir + "/channel";
		}
		return channelDir;
	}

	private String getContentFromLocationFile(RemoteFileOps remoteVmOps, char dirSeperator,
												String remoteBaseFolder, String locationFileName) throws IOException {
		// The file is read through a session channel rooted at the folder that contains the
		// location file.
		FileSessionChannel fileSessionChannel = new FileSessionChannel(remoteVmOps, remoteBaseFolder, dirSeperator);
		GetFileCommandLogic fileCommandLogic = new GetFileCommandLogic();
		ByteArrayOutputStream out = fileCommandLogic.getByteArrayOutputStream(fileSessionChannel, DataType.CONNECTOR_LOCATION,
												locationFileName);
		// The bytes are decoded with the platform default charset.
		return out.toString();
	}

	private String getChannelDirForLinuxByVlinkLinuxChannelDir(RemoteFileOps remoteVmOps) throws IOException {
		String vlinkChannelDir = null;
		String configChannelDir = SystemConfig.getInstance().getVlinkLinuxChannelDir();
		logger.info("[vm - " + machine.getVlinkId() + " ] Check linux channel directory at " + configChannelDir);
		// Returns null when the configured directory does not exist, so the caller then reports
		// the connector as not found.
		if (remoteVmOps.dirExists(configChannelDir)) {
			vlinkChannelDir = configChannelDir;
		}
		return vlinkChannelDir;
	}
	/**
	 * check if execution involve installation of connector
	 */
	private boolean isInstallVlink(RequestState commands) {
		return ActionTypeEnum.INSTALL_VLINK.equals(commands.getAction());
	}

	/**
	 * packages are signed when the config forces it, or when the machine reports
	 * a connector version and package signing is turned on in the config.
	 * @return true if the package should be signed when writing it to the machine
	 */
	protected boolean shouldSignPackage() {
		// if config forces to sign packages
		// always sign package
		if (SystemConfig.getInstance().shouldFourceSignPackages()){
			return true;
		}

		// If getVlinkVersion throws IllegalArgumentException, it is treated like a missing version
		// and the package is not signed.
		try {
			String vlinkVer = machine.getVlinkVersion();
			if(Strings.isNullOrEmpty(vlinkVer)){
				return false;
			}
		}catch(IllegalArgumentException e){
			return false;
		}

		// Once a version is known, only the signing flag in the config decides.
		return SystemConfig.getInstance().shouldSignPackages();

	}

	/**
	 * The logger is static, so it can be used by every method above even though it is declared
	 * last.
	 */
	private final static Logger logger = LoggerFactory.getLogger(FileOpsBasedStrategy.class);
	
}
