/*
 * Deploys a connector onto a remote server and returns its channel directory and reported status.
 * installVlink skips servers that already have a connector, reads the agent package, picks an
 * installer and opens remote access. It can run a footprint script and compare the endpoint's
 * identity before it runs the installer. It then waits for the install log file, cleans up the
 * installer, parses the install status file for the channel directory and fetches the connector
 * status file. Every remote poll or copy goes through CallEncapsulatedFromVmToolsDown, which
 * retries an EncapsulatedAction under the shared actionWaitTime budget. The shared
 * remoteVlinkAccess must be created by installVlink before any helper runs.
 */
package com.branovia.es.vlink;

import com.google.common.io.CharStreams;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;
import com.branovia.TempDirFileOps;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.data.CommandResult;
import com.branovia.es.data.ResultTypeEnum;
import com.branovia.es.exceptions.CommandExecutionException;
import com.branovia.es.exceptions.CommandFailedException;
import com.branovia.es.exceptions.ConnectorDeployResponseTimeoutOnRun;
import com.branovia.es.exceptions.ConnectorDeployWaitTimeout;
import com.branovia.es.exceptions.ConnectorStatusFileCorruptException;
import com.branovia.es.exceptions.DeployConnectorCopyAndRunInstallerUntranslatedException;
import com.branovia.es.exceptions.DeployStateFileCorruptException;
import com.branovia.es.exceptions.DeployStateFileReadException;
import com.branovia.es.exceptions.DeployVlinkStatusFileReadException;
import com.branovia.es.exceptions.RecoverableCommunicationException;
import com.branovia.es.exceptions.RecoverableCommunicationGeneralException;
import com.branovia.es.exceptions.RecoverableCommunicationUntranslatedDeployConnectorException;
import com.branovia.es.sm.BaseVlinkState;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.model.AgentPackage;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.os.OsName;
import com.branovia.properties.BranoviaProperties;
import com.branovia.service.EndpointServerUpdaterFromRuntime;
import com.branovia.utils.ConnectorInstallStatusFileUtil;
import com.branovia.utils.HostnameUtil;
import com.branovia.utils.LocalizedMessageData;
import com.branovia.vlink.VlinkProtocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VlinkInstaller{

  // wait before the second attempt to delete the installer file
  private static final long VLINK_INSTALLER_UNLOCK_WAIT_TIME = TimeUnit.SECONDS.toMillis(10);  
	/**
	 * Installer error code for which proccessInstallStatus fetches the connector status and passes
	 * it to the server state before it still throws the translated error.
	 */
	private static final long VLINK_INSTALLER_ERR_EXISTS=3;
   /**
    * Footprint script names per OS family, looked up in the bin directory; getPreInstallScript
    * walks an OS's hierarchy, so a specific OS finds its family's entry.
    */
   private static final Map<OsName, String> preInstallScript = new TreeMap<OsName, String>() {{
      put(OsName.ALL_WINDOWS, "windows_get_footprint.bat");
      put(OsName.ALL_LINUX, "linux_get_footprint.sh");
   }};
   /**
    * Name of the file the footprint script writes in the remote temp dir; it is polled for, copied
    * locally and deleted remotely.
    */
   private static final String FOOTPRINT_FILE = "footprint.txt";
	private static final Logger logger= LoggerFactory.getLogger(VlinkInstaller.class);
	private final VlinkRemoteAccessFactory factory;
	/**
	 * Local folder from which the installer file is chosen.
	 */
	private File vlinkFolder;
	private ServerDriverData server;
	private File installerFile;
	/**
	 * Set from the parsed install status file and returned as the second element of the result
	 * data.
	 */
	private String channelDir;
	/**
	 * Null until createRemoteVlinkAccess runs; helpers close it between steps and reopen remote
	 * file access through getRemoteAccess, and installVlink closes it at the end.
	 */
	private VlinkRemoteAccessFactory.VlinkRemoteAccess remoteVlinkAccess;
	/**
	 * Total wait budget in milliseconds for every retry loop, copied from the remote access
	 * timeout; it stays zero until installVlink sets it.
	 */
	private long actionWaitTime;
	private Long configurationId;
    private SpringBeanContainer beanContainer=SpringBeanContainer.getInstance();

	/**
	 * Remote access starts out null and is created lazily in installVlink; the factory must not be
	 * null.
	 */
	public VlinkInstaller(File vlinkFolder, ServerDriverData vm,
			VlinkRemoteAccessFactory factory, Long configurationId) {
		this(vlinkFolder, vm, factory,assertFactoryNotNullAndCreateNullRemoteVlinkAccess(factory), configurationId);
	}

	private VlinkInstaller(File vlinkFolder, ServerDriverData vm,
			VlinkRemoteAccessFactory factory,
			VlinkRemoteAccessFactory.VlinkRemoteAccess remoteVlinkAccess, Long configurationId) {
		super();
		this.vlinkFolder = vlinkFolder;
		this.server = vm;
		this.factory = factory;
		this.remoteVlinkAccess = remoteVlinkAccess;
		this.configurationId = configurationId;
	}
	/**
	 * The null check runs inside the this(...) argument list because no statement may come before
	 * a constructor delegation; the method always returns null.
	 */
	private static VlinkRemoteAccessFactory.VlinkRemoteAccess assertFactoryNotNullAndCreateNullRemoteVlinkAccess(
			VlinkRemoteAccessFactory receivedFactory) {
		if(receivedFactory==null){
			throw new IllegalArgumentException("Factory must not be null");
		}
		return null;
	}
	
	/**
	 * Throws once the wait so far exceeds the maximum, otherwise sleeps and returns the new total.
	 * With a maximum of 6000 and steps of 2000, calls at 0, 2000, 4000 and 6000 sleep (6000 is not
	 * over 6000), and the call at 8000 throws. An interrupt is swallowed, yet the full step is
	 * still counted.
	 */
	private static long sleeper(long msScheduledTime, long msCurrentWaitingSoFar,long msMaxWaitTime) throws ConnectorDeployWaitTimeout {
		if(msCurrentWaitingSoFar > msMaxWaitTime){
			throw new ConnectorDeployWaitTimeout();
		}
		
		try {
			Thread.sleep(msScheduledTime);
		} catch (InterruptedException e) {
			// no need to handle any interruption
			logger.debug("Intrupt exception", e);
		}
		return msCurrentWaitingSoFar+msScheduledTime;
	}
	
	public CommandResult installVlink() throws CommandExecutionException{
       if (server.isConnectorInstalledOnServer()) {
          logger.info("Connector already deployed, skipping connector deployment");
          return new CommandResult(ResultTypeEnum.Success);
       }
		
		// init 
		logger.debug("Starting connector deployment");

		try {
		// A null package makes getBranoviaVersion throw IllegalArgumentException, so nothing
		// remote is started.
		AgentPackage agentPackage = beanContainer.getVLinkCommandLineUtils().readBranovia(configurationId,server.getVlinkId());
		String branoviaVersion=getBranoviaVersion(agentPackage);

		installerFile = beanContainer.getVlinkInstallerUtil().getVLinkAccordingToVmAndBranoviaVersion(vlinkFolder,
				server, branoviaVersion);
		
		// activate installer
    		createRemoteVlinkAccess();
    		// The budget is captured here, before any wait loop reads it.
    		actionWaitTime=remoteVlinkAccess.getTimeoutMillis();
    		logger.debug("configuration: max time out for connector deployment {} seconds", TimeUnit.MILLISECONDS.toSeconds(remoteVlinkAccess.getTimeoutMillis()));
                   
    		try{
                        
                               // The footprint check runs before the installer, so a mismatch
                               // throws CommandFailedException and nothing is installed; the
                               // finally block still runs cleanup.
                               executePreInstallTest();    
                               
                               executeVlinkInstaller(agentPackage);
                               
                               waitUntilInstallerFinished();
                        
    		}catch(ConnectorDeployWaitTimeout e){
    			logger.info("Failing installVlink action because number of retries was exceeded. "+toString());
    			throw e;
    		}
    		finally{
    			// delete installer files
    			try {
    				// Cleanup runs after success and failure alike; its errors are only logged, so
    				// they never hide the original outcome.
    				cleanVlinkInstallation();
    			} catch (RuntimeException | IOException e) {
    				// will not halt installation
    				logger.warn("cleanup of connector deployment files on vm failed " + vmLogData());
    			}
    		}
    		
    		// process status file 
    		setChannelDir(proccessInstallStatus());
    		
    		VlinkStatus st=getVlinkStatus();
    		CommandResult res = createResult(st);
    		logger.info("Connector deployment succeeded");
    		return res;
		}catch(CommandExecutionException c){
			throw c;
		}catch (RuntimeException e){
			logger.error("Runtime exception in connector deployment on {} {}:{}"
					, new Object[]{server.getIps().toString(),e.getClass().getName(),e.getMessage()});
			throw e;
		}
		finally{
			// Releases remote access on every exit path; a failure while closing is only logged.
			try{
			if (remoteVlinkAccess!=null){
				remoteVlinkAccess.close();
			}
			}catch (RuntimeException e){
				logger.error("Error while cleaning resources. vm: "+vmLogData(), e);
			}
		}
	}

      /**
       * Runs only when the footprint test property is on. A footprint is waited for and matched
       * only if the script actually ran, and an unreadable footprint (null) skips matching instead
       * of failing the deployment.
       */
      private void executePreInstallTest() {
         BranoviaProperties properties = beanContainer.getBean(BranoviaProperties.class);
         if (!properties.isConnectorDeployExecuteFootprintTest()) {
            return;
         }
         
         if (executePreInstallScript()) {
			
            waitForFootprintOutput();
            Map<String,String> footprint = readFootprint();
            matchFootprint(footprint, properties.isFootprintMatchByAllParameters());
         }
      }

      /**
       * Parses lines of the form name=value into a sorted map and trims both parts. Lines without
       * "=" are skipped, and text after a second "=" is dropped, so "A=b=c" stores A→b; a repeated
       * key keeps its last value. Returns null when the copy fails or reading throws. The finally
       * block deletes any remote copy that is left (a successful move already removed it, hence
       * the existence check) and the local temp file.
       */
      private Map<String,String> readFootprint() {
		File tmpFootprint = null;
		Map<String,String> footprint = null;
		TempDirFileOps tempDirFileOps = getTempRemoteFileAccess();
        try {
			logger.debug("process footprint file" + vmLogData());
			tmpFootprint = moveFromGuestToLocalTemp(FOOTPRINT_FILE);	// may throw CommandExecutionException
			if(tmpFootprint==null){
				logger.error("Move footprint status file from remote failed");
				return footprint;
			}
			footprint = new TreeMap<>();
            for (String line : Files.readAllLines(tmpFootprint.toPath()) ) {
               String[] nameVal = line.split("=");
               if (nameVal.length < 2) {
                  continue;
               }
               footprint.put(nameVal[0].trim(), nameVal[1].trim());
            }
		} catch (IOException e) {
			logger.error("Cannot read footprint file", e);
			return footprint;
		}
		finally{
			try{
				if (tempDirFileOps.fileExitsInTempDir(FOOTPRINT_FILE)) {
					tempDirFileOps.deleteFile(FOOTPRINT_FILE);
				}
			}catch(Exception e){
				logger.warn("Footprint file clean-up failed: {}", FOOTPRINT_FILE, e);
			}	// delete from guest helper
			if (tmpFootprint != null) {
				deleteFile(tmpFootprint);	// local deletion
			}
			tempDirFileOps.closeIfNotReusing();	// close remote helper
		}
        return footprint;
     }

   /**
    * Compares the footprint's IPs, MAC and hostname with the saved server data. Footprint MACs are
    * lowercased but the server MAC is not, so the server MAC matches only if it is stored in
    * lowercase.
    */
   private void matchFootprint(Map<String, String> footprint, boolean matchAll) {
      if (footprint == null) {
         return;
      }
      String fpIpsString = footprint.get("IP");   // comma separated IP list
      List<String> fpIps = fpIpsString == null ? Collections.emptyList() : Arrays.asList(fpIpsString.split("\\s*,\\s*"));
      String fpHostname = footprint.get("HOSTNAME");  // "mainpc"
      String fpMacString = footprint.get("MAC"); // "0f:14:3d:3f:a0:43, 0f:14:3d:3f:a0:44"
      List<String> fpMac = fpMacString == null? Collections.emptyList(): Stream.of(fpMacString.split("\\s*,\\s*")).map(String::toLowerCase).collect(Collectors.toList());
      List<String> serverIps = server.getIps();
      String serverHostname = server.getGuestHostName(); 
      String serverMac = server.getMacAddress();
      // check ip first
      BranoviaProperties properties = beanContainer.getBean(BranoviaProperties.class);
      boolean preferHostname = properties.isEpCommunicationPreferHostnameEnabled();
      // Saved IPs are compared unless hostname preference is on without the IP fallback.
      boolean matchSavedIps = !preferHostname || properties.isEpCommunicationPreferHostnameIpFallback();
      List<String> commonSavedIps = null;
      if (matchSavedIps) {
         commonSavedIps = new LinkedList<>(serverIps);
         commonSavedIps.retainAll(fpIps);
      }
      List<String> commonResolvedIps = null;
      List<String> resolvedIps = Collections.emptyList();
      // Resolved hostname IPs are tried only when no saved IP matched and either there are no
      // saved IPs or the hostname is preferred.
      if ((commonSavedIps == null || commonSavedIps.isEmpty()) && (serverIps.isEmpty() || preferHostname)) {
         resolvedIps = getResolvedIps(serverHostname);
         commonResolvedIps = new LinkedList<>(resolvedIps);
         commonResolvedIps.retainAll(fpIps);
      }
      // Without a server MAC, IPs and hostname must both match. With matchAll, all three must
      // match. Otherwise any two of the three suffice: for example, a matching IP and MAC with a
      // different hostname passes.
      boolean match = serverMac == null? hasCommonIps(commonSavedIps, commonResolvedIps) && matchHostname(fpHostname, serverHostname)
            : matchAll ? hasCommonIps(commonSavedIps, commonResolvedIps) && fpMac.contains(serverMac) && matchHostname(fpHostname, serverHostname)
                  : (hasCommonIps(commonSavedIps, commonResolvedIps) && fpMac.contains(serverMac)) || (hasCommonIps(commonSavedIps, commonResolvedIps) && matchHostname(fpHostname, serverHostname)) || (fpMac.contains(serverMac) && matchHostname(fpHostname, serverHostname));
      if (!match) {
         // The failure message lists only the IPs that were actually compared.
         List<String> matchedIps = new LinkedList<>();
         if (matchSavedIps) {
            matchedIps.addAll(serverIps);
         }
         matchedIps.addAll(resolvedIps);
         throw new CommandFailedException("connector_deploy_footprint_not_matched"
               , "Endpoint footprint don't match to saved data: [%s, %s, %s] <> [%s, %s, %s]"
               , fpHostname, fpMacString, fpIpsString, serverHostname, serverMac, String.join(",", matchedIps));
      }
   }

   /**
    * True when either intersection has at least one element; a null list counts as not compared.
    */
   private boolean hasCommonIps(List<String> commonSavedIps, List<String> commonResolvedIps) {
      return (commonSavedIps != null && !commonSavedIps.isEmpty()) || (commonResolvedIps != null && !commonResolvedIps.isEmpty());
   }

   /**
    * Any lookup failure yields an empty list, so the IP criterion then fails unless the saved IPs
    * matched.
    */
   private List<String> getResolvedIps(String serverHostname) {
      try {
         return Stream.of(InetAddress.getAllByName(serverHostname)).map(addr -> addr.getHostAddress()).collect(Collectors.toList());
      } catch(Exception e2) {
      }
      return Collections.emptyList();
   }

   private boolean matchHostname(String fpHostname, String serverHostname) {
      return HostnameUtil.matchHostName(fpHostname, serverHostname);
   }

   private int indexOf(String text, String lookFor) {
      int i = text.indexOf(lookFor);
      if (i == -1) {
         i = text.length();
      }
      return i;
   }

   /**
    * Returns false when the OS has no script or running it throws; in both cases no footprint is
    * checked. The script runs with no arguments, and the remote helper is closed afterwards unless
    * it is being reused.
    */
   private boolean executePreInstallScript() {
		File preInstallScript = getPreInstallScript(server.getOsProperties().getOsName());
		if (preInstallScript == null) {
         return false;
		}
		TempDirFileOps tempDirFileOps = remoteVlinkAccess.getRemoteAccess();
		try {
			tempDirFileOps.runInTempDir(preInstallScript, preInstallScript.getName(), new String[0], remoteVlinkAccess.shouldWaitInExec());
		} catch (Exception e) {
			logger.error("Filed to run pre-deployment script", e);
			return false;
		} finally {
			tempDirFileOps.closeIfNotReusing();
		}
      return true;
	}

   /**
    * The first OS in the hierarchy that has an entry decides the result; if its script file is
    * missing, null is returned without checking further ancestors.
    */
   private File getPreInstallScript(OsName osName) {
		for (OsName os : osName.getHierarchyToRoot()) {
         String script = preInstallScript.get(os);
         if (script != null) {
            File scriptFile = new File(SystemConfig.getInstance().getBinDir(), script);
            return scriptFile.exists() ? scriptFile : null;
         }
		}
		return null;
	}

   /**
    * Closing first makes each poll open fresh file access; the wait ends when the footprint file
    * exists or throws once the budget runs out.
    */
   private void waitForFootprintOutput() {
		closeTempRemoteFileAccess();
		CallEncapsulatedFromVmToolsDown runner = new CallEncapsulatedFromVmToolsDown();
	    ExistFootprintFile action = new ExistFootprintFile(FOOTPRINT_FILE);
		runner.run(action);
		logger.debug("Found file {} - stop waiting", FOOTPRINT_FILE);
	}

    private String getBranoviaVersion(AgentPackage agentPackage) {
    	if(agentPackage!=null){
    	return agentPackage.getAgent().getVersion();
    	}
    	throw new IllegalArgumentException("Can't find Branovia package to install");
	}

	public String toString(){
		if (installerFile!=null)
		  return "vLinkInstaller properties: channel dir: " + channelDir + ", vlink folder: "+vlinkFolder+", installer file: "+installerFile.toString();
		else
			  return "vLinkInstaller properties: channel dir: " + channelDir + ", vlink folder: "+vlinkFolder+", installer file is null ";
	}

	/**
	 * The result data holds the status first and the channel directory second.
	 */
	private CommandResult createResult(VlinkStatus st) {
		Object[] resultData = new Object[] { st, getChannelDir() };
		return new CommandResult(ResultTypeEnum.Success,resultData);
	}

	/**
	 * Tries the binary status file first and falls back to the text-format file; the fallback is
	 * used only when the binary copy returns null. Moving a file also deletes it remotely.
	 */
	private VlinkStatus getVlinkStatus() {
	    String postInstallVlinkStatusFileBin = "status." + remoteVlinkAccess.getUniqueFilePart() + ".bin";
		logger.debug("Fetching a status file from the connector");

		File tmpStatus = null;
		VlinkStatus st = null;
		boolean parseBin = true;
		try{
			tmpStatus = moveFromGuestToLocalTemp(postInstallVlinkStatusFileBin);	// may throw CommandExecutionException
			if(tmpStatus==null){
				String postInstallVlinkStatusFileTxt = "status." + remoteVlinkAccess.getUniqueFilePart() + ".txt";
		        tmpStatus = moveFromGuestToLocalTemp(postInstallVlinkStatusFileTxt);	// may throw CommandExecutionException
		        if(tmpStatus==null){
					// Neither file could be moved, so there is nothing to parse.
					throw new DeployVlinkStatusFileReadException(
							new NullPointerException("Both .bin and .txt status file copy from remote failed"));
				}
		        parseBin = false;
			}

			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				FileUtils.copyFile(tmpStatus, out);				
				
				if (parseBin) {
				  st = new VlinkStatus(VlinkProtocol.Status.parseFrom(out.toByteArray()));					
				}
				else {
				  VlinkProtocol.Status.Builder builder = VlinkProtocol.Status.newBuilder();
				  TextFormat.merge(out.toString(), builder);					
				  st = new VlinkStatus(builder.build());					
				}
			} catch (InvalidProtocolBufferException e) {
				logger.warn("installer failed to process status ", e);
				throw new ConnectorStatusFileCorruptException(e);
			} catch (IOException e) {
				throw new DeployVlinkStatusFileReadException(e);
			}
		}finally{
			if (tmpStatus != null) {
				deleteFile(tmpStatus);	// local deletion
			}
		}
		return st;
	}

	/**
	 * A response timeout from the run is treated as a started installer, and the wait for the
	 * install log decides the outcome. An IOException becomes an untranslated deployment exception
	 * carrying the server IPs.
	 */
	private void executeVlinkInstaller(AgentPackage agentPackage) throws CommandExecutionException {
		try {
			logger.debug("Run connector deployment " + vmLogData());
			remoteVlinkAccess.runVlinkInstaller(installerFile,
					configurationId, agentPackage);
		}catch (ConnectorDeployResponseTimeoutOnRun e){
			logger.warn("{} while running connector deployment, assume install finished, check for the status file: {}"
					, e.getClass().getSimpleName(),e.getMessage());
		}catch (IOException e) {
			logger.info("error running connector deployment at guest"
					+ vmLogData(), e);
			throw new DeployConnectorCopyAndRunInstallerUntranslatedException(server.getIps().toString());
		}catch (CommandExecutionException e) {
			logger.error("error running vlink installer at guest. {}:{}",e.getClass().getName(),e.getMessage());
			throw e;
		}
	}

	/**
	 * Does nothing when access already exists; otherwise the configured access is used, with the
	 * factory's default for the server when none is configured.
	 */
	private void createRemoteVlinkAccess() {
		if (this.remoteVlinkAccess != null) {
			return;
		}
		this.remoteVlinkAccess = factory.fromConf(server);
		if (this.remoteVlinkAccess == null) {			
			this.remoteVlinkAccess = factory.getDefaultForServer(server);
		}
	}

	private void closeTempRemoteFileAccess() {
		remoteVlinkAccess.close();		
	}

	/**
	 * Swallows runtime errors so that a failed close does not override the result of a poll or
	 * copy.
	 */
	private void closeTempIfNotReusing(TempDirFileOps tempRemoteFileAccess) {
		try{
			tempRemoteFileAccess.closeIfNotReusing();
		}catch (RuntimeException e){
		}
		
	}

	/**
	 * The appearance of the install log file in the remote temp dir marks the installer as
	 * finished.
	 */
	private void waitUntilInstallerFinished() throws CommandExecutionException {
		closeTempRemoteFileAccess();
		CallEncapsulatedFromVmToolsDown runner = new CallEncapsulatedFromVmToolsDown();
		ExistStateFile action = new ExistStateFile(remoteVlinkAccess.getInstallLogName());
		runner.run(action);
		logger.debug("Found file {} - stop waiting", remoteVlinkAccess.getInstallLogName());
	}

	private void cleanVlinkInstallation() throws IOException {				
		closeTempRemoteFileAccess();
		CallEncapsulatedFromVmToolsDown runner = new CallEncapsulatedFromVmToolsDown();
		CleanVlinkInstallation action = new CleanVlinkInstallation();
		runner.run(action);
	}
	
	/**
	 * Returns an empty string when the server has no IPs, so log lines carry no location part.
	 */
	private String vmLogData() {
		if(CollectionUtils.isEmpty(server.getIps())){
			return "";
		}
		return " (at vm "+server.getIps().toString() + " )";
	}

	/**
	 * Moves the install log file locally and parses it. A non-zero error code always ends in a
	 * translated exception. A zero code needs a non-empty channel directory, otherwise the file
	 * counts as corrupt.
	 */
	private String proccessInstallStatus() throws CommandExecutionException {
		
		File tmpInstStateLog = null;
		File tmpLogFile = null;
		String channelDir;
	    String postInstallLogFile = "post_install_log." + remoteVlinkAccess.getUniqueFilePart() + ".txt";
		TempDirFileOps tempDirFileOps=getTempRemoteFileAccess();
		try {
			logger.debug("process status file" + vmLogData());
			tmpInstStateLog = moveFromGuestToLocalTemp(remoteVlinkAccess.getInstallLogName());	// may throw CommandExecutionException
			if(tmpInstStateLog==null){
				logger.error("Move deploy status file from remote failed");
				throw new DeployStateFileCorruptException(null, "Move deploy status file from remote failed");
			}
			
			ConnectorInstallStatusFileUtil statusFileUtil = beanContainer.getBean(ConnectorInstallStatusFileUtil.class);

			try {
				ConnectorInstallStatusFileUtil.StatusFileData statusFileData = statusFileUtil.parse(tmpInstStateLog);
				if (0 != statusFileData.errCode) {
					// For this code the connector's status file is fetched and fed to the server
					// state; this cast requires the server to be a BaseVlinkState.
					if (VLINK_INSTALLER_ERR_EXISTS == statusFileData.errCode) {
						VlinkStatus vlinkStatus = getVlinkStatus();
						((BaseVlinkState)server).processIncomingStatus(vlinkStatus);
					}
					else {
						((BaseVlinkState)server).setCommunicationUp();
	              beanContainer.getBean(EndpointServerUpdaterFromRuntime.class).setStatus(server.getVlinkId(), EndpointServerStatus.OK);
					}
					logger.error("Connector deployment error: {}", new LocalizedMessageData(statusFileData.msgid, null).getMessage());
					// The post-install log is copied and logged when configuration asks for it or
					// the code is 5 or higher; for example, code 4 is logged only when configured.
					if (SystemConfig.getInstance().shouldAlwayLogPostInstall() 
							|| (5 <= statusFileData.errCode)) {
						tmpLogFile=moveFromGuestToLocalTemp(postInstallLogFile);
						fileToLog(tmpLogFile, "post install log");
					}
					throw VlinkInstallerExceptionTranslator.translateVlinkInstallerException(statusFileData.msgid,statusFileData.errMsg);
				} else {
					if (StringUtils.isEmpty(statusFileData.channelDir)) {
						// if we were here - something is really wrong with parsing - show in the log as warn
						logger.warn("deploy state file corrupted , channel dir do not exist ");
						if (StringUtils.isNotBlank(statusFileData.errMsg))
							throw new DeployStateFileCorruptException(statusFileData.msgid, statusFileData.errMsg);							
						else
							throw new DeployStateFileCorruptException();
					}
				}
				logger.info("Connector deployed, channel " + statusFileData.channelDir + vmLogData());
				channelDir = statusFileData.channelDir;
			} catch (IOException e) {
				throw new DeployStateFileReadException(e);
			}
		} finally {
			// Removes the remote post-install log if it is still present, deletes the local copies
			// and closes the helper, whatever the outcome.
			try{
				if(tempDirFileOps.fileExitsInTempDir(postInstallLogFile)){
					tempDirFileOps.deleteFile(postInstallLogFile);	// delete from guest helper
				}
			}catch (Exception e) {
				logger.warn("Connector deploment failed, cleanup log file delete also failed: {}", postInstallLogFile, e);
			}

			if (tmpInstStateLog != null) {
				deleteFile(tmpInstStateLog);	// local deletion
			}
			if (tmpLogFile != null) {
				deleteFile(tmpLogFile);	// local deletion
			}
			tempDirFileOps.closeIfNotReusing();	// close remote helper
		}
		return channelDir;
	}

	/**
	 * Dumps a copied file into the info log. A null file (failed copy) and any read error are only
	 * logged, never thrown.
	 */
	private void fileToLog(File tmpLogFile, String message) {
        try{
			if(tmpLogFile==null){
				throw new NullPointerException("File copy from remote failed");
			}
	        try (Reader logReader = new FileReader(tmpLogFile)){
	            String fileContent = CharStreams.toString(logReader);
	            logger.info(message
	            		+ vmLogData() + "\n" + fileContent);
			} catch (Exception e) {
				logger.warn("received exception while reading connector deployment log filet ", e);
			}
        }catch (Exception e2){
        	logger.warn("received exception while reading connector deployment log file or closing it ",e2);
        }		
		
	}

	/**
	 * Returns the last 8 characters of the id, so "abcdef0123456789" gives "23456789"; shorter ids
	 * are returned whole and a null id gives null.
	 */
	private String getLastVlinkIdDigits() {
		String id = server.getVlinkId();
		if(null==id){
			return null;
		}
		if(id.length()<8){
			return id;
		}
		return StringUtils.right(id, 8);
	}

	/**
	 * Creates a uniquely named local temp file, copies the remote file into it through the retry
	 * loop, deletes the remote original and returns the local file. If the copy or the remote
	 * delete throws an IOException or CommandExecutionException, the local file is deleted and
	 * null is returned, so a failed remote delete also discards a good copy. Runtime exceptions
	 * such as a wait timeout propagate.
	 */
	private File  moveFromGuestToLocalTemp(
        final String movedFile) throws CommandExecutionException {
		final File tmpMovedFile;
		try {
			String random = UUID.randomUUID().toString();
			tmpMovedFile = File.createTempFile("tmpVmMovedFile_"+ getLastVlinkIdDigits() + "."+random+".", ".tmp");
		} catch (IOException e) {
			throw new RecoverableCommunicationGeneralException(e,"copy "+movedFile + " from remote ");
		}
				CallEncapsulatedFromVmToolsDown runner = new CallEncapsulatedFromVmToolsDown();
			    CopyToGuestFile action = new  CopyToGuestFile(movedFile,tmpMovedFile);
			    TempDirFileOps tempFileDirOps=getTempRemoteFileAccess();
				try {
					runner.run(action);
					tempFileDirOps.deleteFile(movedFile);
					return tmpMovedFile;
				} catch (IOException | CommandExecutionException e) {
					deleteFile(tmpMovedFile);	// local deletion
					logger.warn(
						"Connector deployment failed, and status file delete failed <"
							+ movedFile + ">" + vmLogData()+"\n" , e);
					return null;
				} finally {
					tempFileDirOps.closeIfNotReusing();
				}
	}

	public TempDirFileOps getTempRemoteFileAccess() throws CommandExecutionException{
		return remoteVlinkAccess.getRemoteAccess();		
	}
	
  /**
   * Repeats an action until it returns true, sleeping 2 seconds after each false result.
   * Recoverable communication errors that the remote access accepts for retry cost 2 more seconds
   * plus a close of remote access; others are rethrown. An IOException is never retried. Sleeps
   * after results and retries share one budget, so with a 10000 ms budget at most six sleeps
   * happen before sleeper throws.
   */
  class CallEncapsulatedFromVmToolsDown {
	public void run(EncapsulatedAction action) {
		long totalWaitCounter = 0; // milli seconds
		while (true)
			try {
				action.logStartAction(totalWaitCounter);
				if (action.makeAction())
					return;
			totalWaitCounter = sleeper(2000, totalWaitCounter, actionWaitTime);
			} catch ( RecoverableCommunicationException e) {
				// will retry and increase totalWaitCounter accordingly
				if (remoteVlinkAccess.shouldRetryDueTo(e)) {
                    logger.info("connector deployment - wait for connection "
							+ "restoration (after installation has run ({} sec) {}", TimeUnit.MILLISECONDS.toSeconds(totalWaitCounter),
							vmLogData());
					totalWaitCounter = sleeper(2000, totalWaitCounter,
							actionWaitTime);
					closeTempRemoteFileAccess();
					continue;
				}
				throw e;
			} catch (IOException e) {
				logger.debug("ioexception received - cannot retry ", e);
				throw new RecoverableCommunicationUntranslatedDeployConnectorException(e);
			}
		}
	}

	/**
	 * makeAction returns true when done and false to be polled again; exceptions go to the
	 * runner's retry rules.
	 */
	interface EncapsulatedAction { 
		void logStartAction(long totalWaitCounter);
		boolean makeAction() throws IOException;
	}
	  
	/**
	 * Polls for a file in the remote temp dir, opening and releasing file access on each check.
	 */
	class ExistStateFile implements EncapsulatedAction{
        @Override
		public void logStartAction(long totalWaitCounter){
          logger.debug("check connector deployment status file {} ({} sec) {}",
          new Object[] { stateFile, TimeUnit.MILLISECONDS.toSeconds(totalWaitCounter), vmLogData()});

        }
		String stateFile;
		ExistStateFile(String filename){
			this.stateFile=filename;
		}
		@Override
		public boolean makeAction() throws IOException {
			TempDirFileOps tempRemoteFileAccess=getTempRemoteFileAccess();
			try {
				return tempRemoteFileAccess.fileExitsInTempDir(stateFile);
			} finally {
				closeTempIfNotReusing(tempRemoteFileAccess);
			}
		}
    }   

   /**
    * Differs from its parent only in the log line.
    */
   class ExistFootprintFile extends ExistStateFile {

		ExistFootprintFile(String filename) {
			super(filename);
		}

		@Override
      public void logStartAction(long totalWaitCounter) {
         logger.debug("check endpoint footprint file {} ({} sec) {}",
               new Object[] { stateFile, TimeUnit.MILLISECONDS.toSeconds(totalWaitCounter), vmLogData() });
		}
	}
	
	/**
	 * Copies a named file from the remote temp dir into the given local file. It reports done as
	 * soon as the copy does not throw, so any failure is left to the runner.
	 */
	class CopyToGuestFile implements EncapsulatedAction {

		File tmpMovedFile = null;
		String movedFile;

		CopyToGuestFile(String movedFile, File tmpMovedFile) {
			this.movedFile = movedFile;
			this.tmpMovedFile = tmpMovedFile;
		}
			
		@Override
		public void logStartAction(long totalWaitCounter){
	        logger.debug("copy file {} to host  ({} sec) ", movedFile,TimeUnit.MILLISECONDS.toSeconds(totalWaitCounter));

		}
		@Override
		public boolean makeAction() throws IOException {
							TempDirFileOps tempRemoteFileAccess=getTempRemoteFileAccess();
							try {
								tempRemoteFileAccess
										.copyFileFromRemoteTempDir(movedFile,
												tmpMovedFile);
							}finally {
								closeTempIfNotReusing(tempRemoteFileAccess);
							}
							return true;
						}
		}	
		

   /**
    * Deletes the installer remotely in at most two tries, 10 seconds apart, and always returns
    * true, so the runner calls it only once and a second failure is only logged.
    */
   class CleanVlinkInstallation implements EncapsulatedAction {
		CleanVlinkInstallation() {
			remoteVlinkAccess.getInstallLogName();
		}
		
		public void logStartAction(long totalWaitCounter){
			logger.debug("clean connector deployment file - {} sec ", TimeUnit.MILLISECONDS.toSeconds(totalWaitCounter));
        }
		
        public boolean makeAction() throws IOException {

			try {
				// first try
				remoteVlinkAccess.cleanVlinkInstaller();

			} catch (IOException | RuntimeException e) {

				// second try after waiting to allow deallocation
				logger.debug("failed to delete installer file at first try. going to sleep for {} seconds",
						VLINK_INSTALLER_UNLOCK_WAIT_TIME);
				geToSleepFor(VLINK_INSTALLER_UNLOCK_WAIT_TIME);

				try {
					logger.debug("trying to delete installer file for the second time");
					remoteVlinkAccess.cleanVlinkInstaller();
				} catch (IOException | RuntimeException e1) {

					// failed deleting installer again.

					logger.debug("failed to delete installer file at second try. will not try again");
				}
			}
			return true;
        }

		/**
		 * An interrupt ends the sleep early and is only traced.
		 */
		private void geToSleepFor(long millisToSleep) {
			try {
				Thread.sleep(millisToSleep);
			} catch (InterruptedException e1) {
				logger.trace("caught exception during thread sleep");
			}
		}
	}  
	
	public String getChannelDir() {
		return channelDir;
	}

	public void setChannelDir(String channelDir) {
		this.channelDir = channelDir;
	}	

	/**
	 * If immediate deletion fails, the file is scheduled for deletion when the JVM exits; null is
	 * ignored.
	 */
	private void deleteFile(File file)
	{
		if(file != null && !file.delete())
		{
			file.deleteOnExit();
		}
	}	
}
