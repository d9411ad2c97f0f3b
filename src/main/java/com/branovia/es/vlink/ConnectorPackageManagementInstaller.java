/*
 * Drives a remote connector install through shell commands taken from BranoviaProperties, all of
 * which go through runProgram. installConnector returns a Failed CommandResult with an
 * INTERNAL_PROBLEM VlinkError when deploy or configure exits non-zero, and it runs the remove
 * command before returning if configure failed. On success the result carries the parsed
 * VlinkStatus and the channel folder path, or a NO_CHANNEL error when that folder is absent. The
 * configure step passes the server id and a core server URL, read from the package that
 * vLinkCommandLineUtils returns, to two reconfigure commands.
 */
package com.branovia.es.vlink;

import com.branovia.ExitCodeOutputMsg;
import com.branovia.RemoteFileOps;
import com.branovia.core.agentpackages.controllers.ManagementServiceConverter;
import com.branovia.core.time.services.TimeService;
import com.branovia.es.connector.VlinkError;
import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.data.CommandResult;
import com.branovia.es.data.ResultTypeEnum;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageProperty;
import com.branovia.packaging.VariableType;
import com.branovia.properties.BranoviaProperties;
import com.branovia.vmanage.server.service.FileUtilsService;
import com.branovia.vmanage.server.service.TempFileCreatorService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Installs a connector on a remote host by running the package-management commands named in
 * BranoviaProperties. The steps run in this order: deploy, wait for the status command, configure,
 * then read the status file.
 */
@Service
public class ConnectorPackageManagementInstaller {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Remote root folder. Whether it exists decides if a status can be read at all, and the path
     * is returned beside the status on success.
     */
    static final String CHANNEL_FOLDER = "/usr/local/branovia/vAgentManager/channel";

    /**
     * Ends in a slash so that names from the directory listing can be appended directly to form
     * full remote paths.
     */
    static final String STATUS_FOLDER = CHANNEL_FOLDER + "/status/";

    @Autowired
    private VLinkCommandLineUtils vLinkCommandLineUtils;

    @Autowired
    private TimeService timeService;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private TempFileCreatorService tempFileCreatorService;

    @Autowired
    private FileUtilsService fileUtilsService;

    @Autowired
    private ManagementServiceConverter managementServiceConverter;

    /**
     * Each failing step ends the call early. A failed deploy is left as it is, while a failed
     * configure triggers removeConnector, whose exit code is ignored.
     */
    public CommandResult installConnector(RemoteFileOps remoteFileOps, String serverId, Long configurationId) {
        ExitCodeOutputMsg deploy = deployConnector(remoteFileOps);
        if (deploy.getExitCode() != 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Got exit code {} during connector deployment with the following output {}",
                        deploy.getExitCode(),
                        deploy.getOutputMsg());
            }
            // The command output becomes the message of the wrapped exception, so the failure
            // reason travels with the result.
            VlinkError vlinkError = new VlinkError(new IllegalArgumentException(deploy.getOutputMsg()),
                    VlinkError.Error.INTERNAL_PROBLEM);
            return new CommandResult(ResultTypeEnum.Failed, vlinkError);
        }
        // Configuration runs after the wait whether the status command succeeded or the deadline
        // passed, because the wait returns nothing.
        waitForCompletion(remoteFileOps);
        ExitCodeOutputMsg configure = configureConnector(remoteFileOps, serverId, configurationId);
        if (configure.getExitCode() != 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Failed to configure connector {} - deleting it", configure.getOutputMsg());
            }
            removeConnector(remoteFileOps);
            VlinkError vlinkError = new VlinkError(new IllegalArgumentException(configure.getOutputMsg()),
                    VlinkError.Error.INTERNAL_PROBLEM);
            return new CommandResult(ResultTypeEnum.Failed, vlinkError);
        }

        return getCommandResult(remoteFileOps);
    }

    /**
     * Only hosts that have /etc/redhat-release count as supported. An IOException during the check
     * is logged and treated as unsupported rather than thrown.
     */
    public boolean supportOs(RemoteFileOps remoteFileOps) {
        try {
            return remoteFileOps.fileExists("/etc/redhat-release");
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Caught exception {}", e.getMessage());
            }
            return false;
        }
    }

    /**
     * Returns the remove command's exit code. A transport failure surfaces as
     * IllegalStateException from runProgram.
     */
    public long removeConnector(RemoteFileOps remoteFileOps) {
        return runProgram(branoviaProperties.getPackageManagementConnectorInstallerRemoveCommand(), remoteFileOps).getExitCode();
    }

    private CommandResult getCommandResult(RemoteFileOps remoteFileOps) {
        VlinkStatus vlinkStatus = getVlinkStatus(remoteFileOps);
        if (vlinkStatus != null) {
            // The array order is the status first, then the channel folder path.
            Object[] resultData = new Object[]{vlinkStatus, CHANNEL_FOLDER};
            return new CommandResult(ResultTypeEnum.Success,
                    resultData);
        } else {
            return new CommandResult(ResultTypeEnum.Failed, new VlinkError(new IllegalStateException(),
                    VlinkError.Error.NO_CHANNEL));
        }
    }

    /**
     * Returns null only when the channel folder is missing. Any IOException from listing or
     * copying becomes IllegalStateException, and the original exception is not kept.
     */
    private VlinkStatus getVlinkStatus(RemoteFileOps remoteFileOps) {
        try {
            if (!remoteFileOps.dirExists(CHANNEL_FOLDER)) return null;
            Collection<RemoteFileOps.FileRecord> statusFiles = remoteFileOps.listDirectory(STATUS_FOLDER);
            // Keeps entries whose name contains status.bin_ and turns them into full paths. At
            // least one such file must exist, and the last one in listing order is the one copied.
            List<String> fileNames = statusFiles.stream()
                    .filter(statusFile -> statusFile.getName().contains("status.bin_"))
                    .map(statusFile -> STATUS_FOLDER + statusFile.getName()).collect(Collectors.toList());
            // The status file is pulled into a local temp file, then read into memory so that
            // fileUtilsService can parse it.
            File tempFile = tempFileCreatorService.createTempFile("status");
            remoteFileOps.copyFileFromRemote(fileNames.get(fileNames.size() - 1), tempFile.getAbsolutePath());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            fileUtilsService.copyFile(tempFile, out);
            return new VlinkStatus(fileUtilsService.parseStatusFile(out));
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't copy status file");
        }
    }

    private ExitCodeOutputMsg deployConnector(RemoteFileOps remoteFileOps) {
        return runProgram(branoviaProperties.getPackageManagementConnectorInstallerDeployCommand(), remoteFileOps);
    }

    /**
     * The id command runs first, with the server id appended after a space, for example "cmd 42".
     * If it exits non-zero, its result is returned and the URL is never looked up. An
     * IllegalArgumentException from getCoreServerUrl is not caught here.
     */
    private ExitCodeOutputMsg configureConnector(RemoteFileOps remoteFileOps, String serverId, Long configurationId) {
        ExitCodeOutputMsg reconfigureCoreServerId = runProgram(
                branoviaProperties.getPackageManagementConnectorInstallerReconfigureIdCommand() + " " + serverId,
                remoteFileOps);
        if (reconfigureCoreServerId.getExitCode() != 0) return reconfigureCoreServerId;
        String coreServerUrl = getCoreServerUrl(configurationId, serverId);
        return runProgram(branoviaProperties.getPackageManagementConnectorInstallerReconfigureUrlCommand() + " " +
                coreServerUrl, remoteFileOps);
    }

    /**
     * Polls the status command about once a second until it exits with 0 or until 5 minutes pass
     * (300000 ms from start). An interrupt ends the loop at once and keeps the thread's interrupt
     * flag set; otherwise only success or the deadline ends the loop.
     */
    private void waitForCompletion(RemoteFileOps remoteFileOps) {
        long start = timeService.readCurrentTimeMs();
        while (true) {
            ExitCodeOutputMsg localResult = runProgram(
                    branoviaProperties.getPackageManagementConnectorInstallerStatusCommand(), remoteFileOps);
            // The command always runs at least once before the deadline is checked. With start at
            // 1000 ms, a non-zero exit at 300999 ms gives 299999 and the loop sleeps again; at
            // 301000 ms the difference reaches 300000 and the method returns.
            if (localResult.getExitCode() == 0 || timeService.readCurrentTimeMs() - start >= TimeUnit.MINUTES.toMillis(5))
                return;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Scans every property, so if CORE_SERVER_URL appears more than once, the last one wins. For
     * ARRAY_TEXT values only the first list entry is used. An empty list or a missing key leaves
     * null, which ends in the exception below.
     */
    private String getCoreServerUrl(Long configurationId, String serverId) {
        AgentPackage agentPackage = vLinkCommandLineUtils.readBranovia(configurationId, serverId);
        List<AgentPackageProperty> properties = agentPackage.getProperties();
        String coreServerUrl = null;
        for (AgentPackageProperty property : properties) {
            if ("CORE_SERVER_URL".equals(property.getKey())) {
                if (VariableType.ARRAY_TEXT.equals(property.getType())) {
                    List<String> primaryServerUrls = managementServiceConverter.arrayTextToStringList(property.getValue());
                    coreServerUrl = primaryServerUrls.isEmpty() ? null : primaryServerUrls.get(0);
                } else {
                    coreServerUrl = property.getValue();
                }
            }
        }
        if (coreServerUrl == null) {
            throw new IllegalArgumentException("Couldn't find core-server-url from Branovia package " + agentPackage.getName());
        }
        return coreServerUrl;
    }

    /**
     * A transport IOException becomes an unchecked IllegalStateException that carries only the
     * message. A non-zero exit code is returned, not thrown, so each caller checks it.
     */
    private ExitCodeOutputMsg runProgram(String command, RemoteFileOps remoteFileOps) {
        try {
            return remoteFileOps.runProgramWithMsg(command, null, true);
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Caught exception {}", e.getLocalizedMessage());
            }
            throw new IllegalStateException(e.getLocalizedMessage());
        }
    }
}
