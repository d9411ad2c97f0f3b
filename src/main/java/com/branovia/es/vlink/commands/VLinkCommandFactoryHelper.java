/*
 * Turns the connector commands queued for one server request into a single
 * VlinkProtocol.CommandSequence, one protocol command per queued command, in queue order. The
 * public entry point first resolves at most one agent package to download, derived from the
 * unmodified list, then lets an optional modifier reshape the list. Each command is then
 * dispatched on its action to a private builder method. Each of those methods fills one protocol
 * sub-message from the command, its task item, its package metadata or system settings, and
 * appends it to the shared sequence builder. The injected services are used only by the actions
 * that need them.
 */
package com.branovia.es.vlink.commands;

import com.google.common.base.Objects;
import com.branovia.config.VagentConfig;
import com.branovia.core.agentpackages.controllers.ManagementServiceConverter;
import com.branovia.core.agents.entities.Agent;
import com.branovia.es.data.AgentStateEnum;
import com.branovia.es.data.BaseServer;
import com.branovia.es.data.Command;
import com.branovia.es.data.VlinkCommand;
import com.branovia.es.sm.RequestState;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.install.Installer;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageProperty;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointFilesTask;
import com.branovia.model.shared.SystemSettings;
import com.branovia.packaging.Packaging;
import com.branovia.packaging.VlinkVersion;
import com.branovia.service.AgentTaskItemComponent;
import com.branovia.vlink.VlinkProtocol;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stateless apart from the injected collaborators, so one Spring-managed instance can serve many
 * requests; each call works only on the builders passed in.
 */
@Service
public class VLinkCommandFactoryHelper {
    /**
     * Relative REST path that the package file name is appended to; an Install command receives
     * the combined value as its download location.
     */
    private static final String VAI_REST_PREFIX = "rest/rest-api/vagents/";

    /**
     * Read only by the two unvirtualize actions, to decide whether the standalone agent is
     * restored.
     */
    @Autowired
    private SettingsService settings;
    /**
     * Used to map a task item id to its package URL when choosing the one package a sequence may
     * download.
     */
    @Autowired
    private AgentTaskItemComponent agentTaskItemComponent;

    /**
     * Builds the connector configuration message for the UpdateVlinkConfig action.
     */
    @Autowired
    private UpdateVlinkCommandFactoryHelper updateVlinkCommandFactoryHelper;
    /**
     * Builds the run-script message shared by the RunScript, InvokeRunnable and RunScriptToFile
     * actions.
     */
    @Autowired
    private RunScriptCommandFactoryHelper runScriptCommandFactoryHelper;

    /**
     * Splits the stored core server URL text into a list for the connector upgrade action.
     */
    @Autowired
    private ManagementServiceConverter managementServiceConverter;

    /**
     * Resolves the stored connector log-on password before it is put into an upgrade command.
     */
    @Autowired
    private SecureStringService secureStringService;

    /**
     * Builds the whole sequence for a request; a null modifier leaves the command list as the
     * request holds it.
     */
    public VlinkProtocol.CommandSequence createCommandSequence(RequestState requestState, CommandSequenceModifier modifier) {
        VlinkProtocol.CommandSequence.Builder commandSequenceBuilder = VlinkProtocol.CommandSequence.newBuilder();
        Collection<VlinkCommand> commands = requestState.getVLinkCommandList();
        // The download URI is computed before the modifier runs, so it reflects every command in
        // the request even if the modifier removes or reorders some; it is null when no package
        // needs sending.
        String vaiFileUri = getVaiFileUri(commands, requestState.getBaseServer());
        if (modifier != null) {
            commands = modifier.modify(commands);
        }
        // Iteration order of the (possibly modified) collection becomes the order of commands in
        // the sequence.
        for (VlinkCommand cmd : commands) {
            // A fresh command builder per item carries that item's raw id, so responses can be
            // matched back to the queued command.
            VlinkProtocol.Command.Builder cmdBuilder = VlinkProtocol.Command.newBuilder().setCommandId(cmd.getRawId());
            // Each call appends exactly one command to the sequence builder, or throws for an
            // unsupported action.
            createCommandSequenceBuild(vaiFileUri, commandSequenceBuilder, cmdBuilder, cmd);
        }
        return commandSequenceBuilder.build();
    }

    /**
     * Variant for callers that build sequences one command at a time: it passes no download URI,
     * so an Install built this way carries no package URL.
     */
    public void createCommandSequenceBuild(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, VlinkCommand vlinkCommand) {
        createCommandSequenceBuild(null, commandSequenceBuilder, cmdBuilder, vlinkCommand);
    }

    /**
     * Returns the single package URL referenced by the batch, or null when there is none or when
     * an agent with the same name and version is already present on the server. Commands without a
     * task item, or whose task item has no package URL, are ignored. Two different URLs in one
     * batch cause an IllegalArgumentException, while repeated identical URLs are accepted.
     */
    public String getUniquePackagePathFrom(Collection<VlinkCommand> commands, BaseServer server) throws IllegalArgumentException {
        String returnedPackagePath = null;
        Agent agent = null;
        for (VlinkCommand cmd : commands) {
            final AgentTaskItem agentTaskItem = cmd.getAgentTaskItem();
            if (agentTaskItem == null) {
                continue;
            }
            String currentPackagePath = agentTaskItemComponent.findPackageUrlForAgentTaskItem(agentTaskItem.getId());
            if (currentPackagePath != null) {
                // The agent compared against the server below is the one from the last task item
                // that had a package URL.
                agent = agentTaskItem.getAgent();
                if (returnedPackagePath != null && !returnedPackagePath.equals(currentPackagePath)) {
                    throw new IllegalArgumentException("More than one package provided in batch!");
                }
                returnedPackagePath = currentPackagePath;
            }
        }
        // avoid sending an agent package even though an agent with the same version and name is already installed on the server
        if (returnedPackagePath != null && agent != null) {
            // These are the server's agent records, a different type from the task item's agent;
            // only name and version are compared.
            for (com.branovia.es.data.Agent a : server.getAgents().values()) {
                // Agents with no status or marked as not installed do not count as already
                // installed, so a package is still sent for them.
                if (a.getStatus() == null || a.getStatus() == AgentStateEnum.NOT_INSTALLED) {
                    continue;
                }
                // Guava Objects.equal treats two nulls as equal, so agents with missing name and
                // version on both sides also count as a match.
                if (Objects.equal(agent.getName(), a.getName()) && Objects.equal(agent.getVersion(), a.getVersion())) {
                    // no need to send any package since one is already installed
                    return null;
                }
            }
        }
        return returnedPackagePath;
    }

    /**
     * Central dispatch: reads the package metadata once and routes the command to the builder for
     * its action, passing only what that builder uses. Only Install receives the download URI.
     */
    private void createCommandSequenceBuild(String vaiFileUri, VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, VlinkCommand vlinkCommand) {
        // May be null for actions without a package; the file-listing builders check for that, the
        // agent-targeting builders pass it on unchecked.
        Packaging.PackageMeta packageMeta = vlinkCommand.getPackageMeta();
        switch (vlinkCommand.getVlinkAction()) {
            case Install:
                addInstallAction(vaiFileUri, commandSequenceBuilder, cmdBuilder);
                break;
            case Start:
                addStartAction(commandSequenceBuilder, cmdBuilder, packageMeta);
                break;
            case Stop:
                addStopAction(commandSequenceBuilder, cmdBuilder, packageMeta);
                break;
            case Restart:
                addRestartAction(commandSequenceBuilder, cmdBuilder, packageMeta);
                break;
            case Virtualize:
                addVirtualizeAction(commandSequenceBuilder, cmdBuilder, packageMeta);
                break;
            case unVirtualize:
                addUnvirtualizeAction(commandSequenceBuilder, cmdBuilder, packageMeta);
                break;
            case unVirtualizeKeepPackage:
                addUnvirtualizeKeepPackageAction(commandSequenceBuilder, cmdBuilder, packageMeta);
                break;
            case UnInstallVlink:
                addUninstallVlinkAction(commandSequenceBuilder, cmdBuilder);
                break;
            case UpdateConfig:
                addUpdateConfigAction(commandSequenceBuilder, cmdBuilder, vlinkCommand, packageMeta);
                break;
            case UpgradeVlink:
                addUpgradVlinkAction(commandSequenceBuilder, cmdBuilder, vlinkCommand, packageMeta);
                break;
            case UpgradeVlinkLoader:
                addUpgradeVlinkLoaderAction(commandSequenceBuilder, cmdBuilder, packageMeta);
                break;
            case FilesList:
                addFilesListAction(commandSequenceBuilder, cmdBuilder, vlinkCommand, packageMeta);
                break;
            case FileContent:
                addFileContentAction(commandSequenceBuilder, cmdBuilder, vlinkCommand, packageMeta);
                break;
            case ConnectorDataPackage:
                addConnectorDataPackageAction(commandSequenceBuilder, cmdBuilder, vlinkCommand);
                break;
            case GetVAgentConfig:
                addGetVAgentConfigAction(commandSequenceBuilder, cmdBuilder, packageMeta);
                break;
            case GetVAgentPackage:
                addGetVAgentPackageAction(commandSequenceBuilder, cmdBuilder, packageMeta);
                break;
            case UpdateVAgentConfigId:
                addUpdateVAgentConfigIdAction(commandSequenceBuilder, cmdBuilder, vlinkCommand, packageMeta);
                break;
            case CollectEndpointData:
                addCollectEndpointDataAction(commandSequenceBuilder, cmdBuilder, vlinkCommand);
                break;
            case DeleteFile:
                addDeleteFileAction(commandSequenceBuilder, cmdBuilder, vlinkCommand);
                break;
            case RunScriptToFile:
                addInvokeRunnableToFileAction(commandSequenceBuilder, cmdBuilder, vlinkCommand);
                break;
            // RunScript and InvokeRunnable produce the same message; only RunScriptToFile differs,
            // in how the result is reported.
            case RunScript:
                addInvokeRunnableAction(commandSequenceBuilder, cmdBuilder, vlinkCommand);
                break;
            case InvokeRunnable:
                addInvokeRunnableAction(commandSequenceBuilder, cmdBuilder, vlinkCommand);
                break;
            case UpdateVlinkConfig:
                addUpdateVlinkConfigAction(commandSequenceBuilder, cmdBuilder, vlinkCommand);
                break;
            case UpdateAgentsDiscovery:
                addUpdateAgentsDiscoveryAction(commandSequenceBuilder, cmdBuilder, vlinkCommand);
                break;
            case PatchingReadiness:
                addPatchingReadinessAction(commandSequenceBuilder, cmdBuilder, vlinkCommand);
                break;
            case NotifyReboot:
                addNotifyRebootAction(commandSequenceBuilder, cmdBuilder, vlinkCommand);
                break;
            case PrePatchNotification:
                addPrePatchNotificationAction(commandSequenceBuilder, cmdBuilder, vlinkCommand);
                break;
            case ScanNativeAgentsNow:
                addScanNativeAgentsNowAction(commandSequenceBuilder, cmdBuilder, vlinkCommand);
                break;
            case TakeoverVagent:
                addTakeoverVagentAction(commandSequenceBuilder, cmdBuilder, packageMeta);
                break;
            case SecurityAssessment:
                addSecurityAssessmentAction(commandSequenceBuilder, cmdBuilder, vlinkCommand);
                break;
            default:
                // Any action without a branch above fails the whole sequence build rather than
                // silently skipping the command.
                throw new IllegalStateException("No command for " + vlinkCommand.getVlinkAction() + " yet...");
        }
    }

    /**
     * The new configuration id comes from the task item's agent package, so this action needs a
     * command with a task item and package attached.
     */
    private void addUpdateVAgentConfigIdAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, VlinkCommand vlinkCommand, Packaging.PackageMeta packageMeta) {
        commandSequenceBuilder.addCommands(cmdBuilder.setUpdateVAgentConfigId(VlinkProtocol.Command.UpdateVAgentConfigId.newBuilder().setConfigId(vlinkCommand.getAgentTaskItem().getAgentPackage().getConfigId()).setAgent(VlinkProtocol.PackagedAgent.newBuilder().setPackageId(packageMeta))));
    }

    private void addTakeoverVagentAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, Packaging.PackageMeta packageMeta) {
        commandSequenceBuilder.addCommands(cmdBuilder.setTakeoverVAgent(VlinkProtocol.Command.TakeoverVAgent.newBuilder().setAgent(VlinkProtocol.PackagedAgent.newBuilder().setPackageId(packageMeta))));
    }

    /**
     * Sends the discovery content together with its version, both taken from the command's file
     * fields.
     */
    private void addUpdateAgentsDiscoveryAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, VlinkCommand vlinkCommand) {
        commandSequenceBuilder.addCommands(cmdBuilder.setUpdateDiscoveryContent(VlinkProtocol.Command.UpdateDiscoveryContent.newBuilder().setContent(vlinkCommand.getFileContent()).setContentVersion(vlinkCommand.getFileVersion())));
    }

    /**
     * Both parts of the polling message are optional: the delay is sent only when set, and the
     * script fields only when a file name is set.
     */
    private void addPatchingReadinessAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, VlinkCommand vlinkCommand) {
        com.branovia.vlink.VlinkProtocol.Command.PatchingReadinessPolling.Builder readinessBuilder = VlinkProtocol.Command.PatchingReadinessPolling.newBuilder();
        if (vlinkCommand.getReadinessScanDelay() != null) {
            readinessBuilder.setDelaySec(vlinkCommand.getReadinessScanDelay());
        }

        if (vlinkCommand.getFileName() != null) {
            // When a file name is present, the TIMEOUT parameter is cast to Long and passed to a
            // primitive setter, so it has to be present as a Long, and body and digest must be
            // non-null for the protobuf setters.
            readinessBuilder.setScriptName(vlinkCommand.getFileName()).setScriptBody(vlinkCommand.getFileContent()).setScriptDigest(vlinkCommand.getFileVersion()).setTimeoutSec((Long) vlinkCommand.getParameter(Command.Parameters.TIMEOUT));
        }

        commandSequenceBuilder.addCommands(cmdBuilder.setPatchingReadinessPolling(readinessBuilder));
    }

    private void addNotifyRebootAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, VlinkCommand vlinkCommand) {
        // Fills the command's parameter map first; the reads below depend on it having run.
        vlinkCommand.collectNotifyRebootParameters();
        // Count and minute values are held as strings and parsed here, so a missing or non-numeric
        // value throws NumberFormatException; for example "3" becomes 3.
        long count = Long.parseLong((String) vlinkCommand.getParameter(com.branovia.es.data.Command.Parameters.NR_COUNT));
        long timeoutMin = Long.parseLong((String) vlinkCommand.getParameter(com.branovia.es.data.Command.Parameters.NR_TIMEOUT_MIN));
        long snoozeMin = Long.parseLong((String) vlinkCommand.getParameter(com.branovia.es.data.Command.Parameters.NR_SNOOZE_MIN));
        // Boolean.parseBoolean yields true only for "true" in any letter case; null or any other
        // text gives false.
        boolean allowCancel = Boolean.parseBoolean((String) vlinkCommand.getParameter(com.branovia.es.data.Command.Parameters.NR_ALLOW_CANCEL));
        boolean rebootOnlyIfNeeded = Boolean.parseBoolean((String) vlinkCommand.getParameter(com.branovia.es.data.Command.Parameters.NR_REBOOT_ONLY_IF_NEEDED));
        boolean autoComplete = Boolean.parseBoolean((String) vlinkCommand.getParameter(com.branovia.es.data.Command.Parameters.NR_AUTO_COMPLETE));
        // Unlike the other values, the remediation plan id is stored as a Long and is optional; it
        // is sent only when present.
        Long rpId = (Long) vlinkCommand.getParameter(com.branovia.es.data.Command.Parameters.NR_RP_ID);
        com.branovia.vlink.VlinkProtocol.Command.NotifyReboot.Builder notifyRebootBuilder = VlinkProtocol.Command.NotifyReboot.newBuilder();
        notifyRebootBuilder.setNotificationCount(count).setNotificationTimeoutMin(timeoutMin).setNotificationSnoozeMin(snoozeMin).setWithCancelOption(allowCancel).setRebootJustIfNeeded(rebootOnlyIfNeeded).setInstallationWithoutUserManualAction(autoComplete);
        if (rpId != null) {
            notifyRebootBuilder.setRemediationPlanId(rpId);
        }
        commandSequenceBuilder.addCommands(cmdBuilder.setNotifyReboot(notifyRebootBuilder));
    }

    /**
     * Uses the same parameter collection as the reboot notice but sends only the optional
     * remediation plan id.
     */
    private void addPrePatchNotificationAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, VlinkCommand vlinkCommand) {
        vlinkCommand.collectNotifyRebootParameters();
        Long rpId = (Long) vlinkCommand.getParameter(Command.Parameters.NR_RP_ID);
        com.branovia.vlink.VlinkProtocol.Command.PrepatchNotification.Builder prePatchNotificationBuilder = VlinkProtocol.Command.PrepatchNotification.newBuilder();
        if (rpId != null) {
            prePatchNotificationBuilder.setRemediationPlanId(rpId);
        }
        commandSequenceBuilder.addCommands(cmdBuilder.setPrepatchNotification(prePatchNotificationBuilder));
    }

    /**
     * Carries no options; the command id alone identifies the request.
     */
    private void addScanNativeAgentsNowAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, VlinkCommand vlinkCommand) {
        commandSequenceBuilder.addCommands(cmdBuilder.setScanNativeAgents(VlinkProtocol.Command.ScanNativeAgents.newBuilder()));
    }

    private void addRestartAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, Packaging.PackageMeta packageMeta) {
        commandSequenceBuilder.addCommands(cmdBuilder.setRestartAgent(VlinkProtocol.Command.RestartAgent.newBuilder().setAgent(VlinkProtocol.PackagedAgent.newBuilder().setPackageId(packageMeta))));
    }

    /**
     * The download URL is attached only when the URI is non-blank; otherwise an install command
     * without a URL is still added.
     */
    private void addInstallAction(String vaiFileUri, VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder) {
        com.branovia.vlink.VlinkProtocol.Command.InstallPackage.Builder installPackageBuilder = VlinkProtocol.Command.InstallPackage.
                newBuilder();
        if (!StringUtils.isBlank(vaiFileUri)) {
            installPackageBuilder.setPackageToDownloadURL(vaiFileUri);
        }
        VlinkProtocol.Command.Builder commandBuilder = cmdBuilder.setInstallPackage(installPackageBuilder.build());
        commandSequenceBuilder.addCommands(commandBuilder.build());
    }

    /**
     * Keeps only the last path segment of the package URL. For "a/b/pkg.zip" this gives
     * "rest/rest-api/vagents/pkg.zip"; a path with no slash has lastIndexOf of -1, so the whole
     * path is appended.
     */
    private String getVaiFileUri(Collection<VlinkCommand> commands, BaseServer server) {
        String vaiFileName = null;
        String path = getUniquePackagePathFrom(commands, server);
        if (path != null) {
            vaiFileName = VAI_REST_PREFIX + path.substring(path.lastIndexOf('/') + 1);
        }

        return vaiFileName;
    }

    /**
     * Needs a task item with an agent package and an endpoint server; the target's OS family
     * selects the configuration built by the helper.
     */
    private void addUpdateVlinkConfigAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, VlinkCommand vlinkCommand) {
        AgentTaskItem taskItem = vlinkCommand.getAgentTaskItem();
        VlinkProtocol.Command.ConnectorConfigUpdate connectorConfigUpdateBuilder = updateVlinkCommandFactoryHelper.createConnectorConfigUpdate(taskItem.getAgentPackage(), taskItem.getEndpointServer().getOsFamily());
        commandSequenceBuilder.addCommands(cmdBuilder.setConnectorConfigUpdate(connectorConfigUpdateBuilder));
    }

    private void addInvokeRunnableAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, VlinkCommand vlinkCommand) {
        VlinkProtocol.Command.RunScript.Builder runScriptBuilder = runScriptCommandFactoryHelper.createRunScriptBuilder(vlinkCommand);
        commandSequenceBuilder.addCommands(cmdBuilder.setRunScript(runScriptBuilder));
    }

    /**
     * Same script message as RunScript, but the endpoint is told to report the result as a file
     * command.
     */
    private void addInvokeRunnableToFileAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, VlinkCommand vlinkCommand) {
        VlinkProtocol.Command.RunScript.Builder runScriptBuilder = runScriptCommandFactoryHelper.createRunScriptBuilder(vlinkCommand);
        runScriptBuilder.setReportAs(VlinkProtocol.Command.RunScript.ReportAs.REPORT_AS_FILECMD);
        commandSequenceBuilder.addCommands(cmdBuilder.setRunScript(runScriptBuilder));
    }

    /**
     * The file to delete comes from the command itself, not from package metadata.
     */
    private void addDeleteFileAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, VlinkCommand vlinkCommand) {
        com.branovia.vlink.VlinkProtocol.Command.DeleteFileStatus.Builder deleteFileStatusBuilder = VlinkProtocol.Command.DeleteFileStatus.newBuilder();
        deleteFileStatusBuilder.setFileName(vlinkCommand.getFileToDeleteFromVlink());
        commandSequenceBuilder.addCommands(cmdBuilder.setDeleteFileStatus(deleteFileStatusBuilder));
    }

    /**
     * The file context is left empty when there is no package metadata; subfolder, target path and
     * recursion flag are copied straight from the command.
     */
    private void addFileContentAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, VlinkCommand vlinkCommand, Packaging.PackageMeta packageMeta) {
        VlinkProtocol.FileContext.Builder fileContextBuilder = VlinkProtocol.FileContext.newBuilder();
        if (packageMeta != null) {
            fileContextBuilder.setPackageId(packageMeta.getId());
        }
        VlinkProtocol.Command.GetFileContent.Builder fileContentBuilder = VlinkProtocol.Command.GetFileContent.newBuilder();
        fileContentBuilder.setFileContext(fileContextBuilder);
        fileContentBuilder.setSubfolder(vlinkCommand.getSubFolderPath());
        fileContentBuilder.setTargetPath(vlinkCommand.getTargetPath());
        fileContentBuilder.setRecursive(vlinkCommand.getRecursiveDownload());
        commandSequenceBuilder.addCommands(cmdBuilder.setGetFileContent(fileContentBuilder));
    }

    /**
     * Requires an endpoint-files task on the command; only limits that are set are copied, so
     * unset ones keep the protobuf defaults.
     */
    private void addConnectorDataPackageAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, VlinkCommand vlinkCommand) {
        VlinkProtocol.Command.CollectConnectorData.Builder connDataPkgBuild = VlinkProtocol.Command.CollectConnectorData.newBuilder();
        EndpointFilesTask endpointFilesTask = vlinkCommand.getEndpointFilesTask();

        if (endpointFilesTask.getSkipAgentsLog() != null) {
            connDataPkgBuild.setSkipAgentsLog(endpointFilesTask.getSkipAgentsLog());
        }
        if (endpointFilesTask.getLimitSizeMb() != null) {
            connDataPkgBuild.setLimitSizeMb(endpointFilesTask.getLimitSizeMb());
        }
        if (endpointFilesTask.getNotOlderThenMin() != null) {
            connDataPkgBuild.setNotOlderThanMin(endpointFilesTask.getNotOlderThenMin());
        }

        commandSequenceBuilder.addCommands(cmdBuilder.setCollectConnectorData(connDataPkgBuild));
    }

    /**
     * Requests the agent's package from the endpoint; the builder is named for a config but fills
     * the package request.
     */
    private void addGetVAgentPackageAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, Packaging.PackageMeta packageMeta) {
        com.branovia.vlink.VlinkProtocol.Command.GetVAgentPackage.Builder getConfigBuilder = VlinkProtocol.Command.GetVAgentPackage.newBuilder().setAgent(VlinkProtocol.PackagedAgent.newBuilder().setPackageId(packageMeta));
        commandSequenceBuilder.addCommands(cmdBuilder.setGetVAgentPackage(getConfigBuilder));
    }

    /**
     * Requests the agent's configuration; the local builder is named for a package but fills the
     * config request.
     */
    private void addGetVAgentConfigAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, Packaging.PackageMeta packageMeta) {
        com.branovia.vlink.VlinkProtocol.Command.GetVAgentConfig.Builder getPackageBuilder = VlinkProtocol.Command.GetVAgentConfig.newBuilder().setAgent(VlinkProtocol.PackagedAgent.newBuilder().setPackageId(packageMeta));
        commandSequenceBuilder.addCommands(cmdBuilder.setGetVAgentConfig(getPackageBuilder));
    }

    /**
     * Carries no options; the command id alone identifies the request.
     */
    private void addCollectEndpointDataAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, VlinkCommand vlinkCommand) {
        commandSequenceBuilder.addCommands(cmdBuilder.setCollectEndpointData(VlinkProtocol.Command.CollectEndpointData.newBuilder()));
    }

    private void addSecurityAssessmentAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, VlinkCommand vlinkCommand) {
        commandSequenceBuilder.addCommands(cmdBuilder.setSecurityScan(VlinkProtocol.Command.SecurityScan.newBuilder()));
    }

    /**
     * Lists files under the command's subfolder down to its depth, scoped to the package when
     * metadata is present.
     */
    private void addFilesListAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, VlinkCommand vlinkCommand, Packaging.PackageMeta packageMeta) {
        com.branovia.vlink.VlinkProtocol.FileContext.Builder fileContextBuilder = VlinkProtocol.FileContext.newBuilder();
        if (packageMeta != null) {
            fileContextBuilder.setPackageId(packageMeta.getId());
        }

        VlinkProtocol.Command.ListFiles.Builder listFileBuilder = VlinkProtocol.Command.ListFiles.newBuilder();
        listFileBuilder.setDepth(vlinkCommand.getDepth());
        listFileBuilder.setSubfolder(vlinkCommand.getSubFolderPath());
        listFileBuilder.setFileContext(fileContextBuilder);

        commandSequenceBuilder.addCommands(cmdBuilder.setListFiles(listFileBuilder));
    }

    /**
     * Loader upgrade needs only the target package's unique name, so package metadata must be
     * present.
     */
    private void addUpgradeVlinkLoaderAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, Packaging.PackageMeta packageMeta) {
        commandSequenceBuilder.addCommands(cmdBuilder.setInstallVlink(VlinkProtocol.Command.InstallVlink.newBuilder().
                setTargetPackageId(packageMeta.getId().getUniqueName()).
                setActionType(Installer.InstallOperation.OPERATION_UPGRADE_LOADER)));
    }

    /**
     * Builds a connector upgrade from the task item's package properties: the core server URL is
     * mandatory, and log-on settings are added only when the endpoint reports support for them.
     */
    private void addUpgradVlinkAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, VlinkCommand vlinkCommand, Packaging.PackageMeta packageMeta) {
        String coreServerUrls = getValueFromPackageProperties(vlinkCommand.getAgentTaskItem(), "CORE_SERVER_URL");
        // A package without the core server URL property, or with an empty value, stops the build
        // with IllegalStateException.
        if (coreServerUrls == null || coreServerUrls.isEmpty()) {
            throw new IllegalStateException("The package used for upgrading the connector is invalid since it does not contain a core server URL definition");
        }
        List<String> urls = managementServiceConverter.arrayTextToStringList(coreServerUrls);
        // Only the first listed URL is sent; if the text parses to no entries, an empty URL is
        // sent.
        String coreUrl = urls.isEmpty() ? "" : urls.get(0);
        VlinkProtocol.Command.InstallVlink.Builder installVlink = VlinkProtocol.Command.InstallVlink.newBuilder().
                setTargetPackageId(packageMeta.getId().getUniqueName()).
                setActionType(Installer.InstallOperation.OPERATION_UPGRADE).
                setCoreServerUrl(coreUrl).
                setVlinkCoreId(vlinkCommand.getVlinkId());

        // check if connector supports service logon user configuration
        String vlinkFlags = vlinkCommand.getAgentTaskItem().getEndpointServer().getVlinkFlags();
        // Plain substring test on the endpoint's flag text; a null flag string means no support,
        // and the log-on properties are then not sent.
        boolean supportConfLogonUser = vlinkFlags != null && vlinkFlags.contains("CONFIGURABLE_LOGON_USER");
        if (supportConfLogonUser) {
            // Each log-on property is optional and is sent only when the package defines it.
            String logOnAccount = getValueFromPackageProperties(vlinkCommand.getAgentTaskItem(), "LOG_ON_ACCOUNT");
            if (logOnAccount != null) {
                installVlink.setLogOnAccount(logOnAccount);
            }
            String connectorLogOnUsername = getValueFromPackageProperties(vlinkCommand.getAgentTaskItem(), "CONNECTOR_LOG_ON_USERNAME");
            if (connectorLogOnUsername != null) {
                installVlink.setConnectorLogOnUsername(connectorLogOnUsername);
            }
            String connectorLogOnPassword = getValueFromPackageProperties(vlinkCommand.getAgentTaskItem(), "CONNECTOR_LOG_ON_PASSWORD");
            // The stored password value goes through SecureStringService.read before being set; an
            // empty value is skipped like a missing one.
            if (connectorLogOnPassword != null && !connectorLogOnPassword.isEmpty()) {
                installVlink.setConnectorLogOnPassword(secureStringService.read(new SecureString(connectorLogOnPassword)));
            }
        }

        commandSequenceBuilder.addCommands(cmdBuilder.setInstallVlink(installVlink));
    }

    /**
     * Produces a combined configuration update: the agent configuration is always included, and
     * the connector configuration only for older connectors.
     */
    private void addUpdateConfigAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, VlinkCommand vlinkCommand, Packaging.PackageMeta packageMeta) {
        // This local lookup from the Spring container shadows the injected field of the same type
        // inside this method.
        final AgentTaskItemComponent agentTaskItemComponent = SpringBeanContainer.getInstance().getBean(AgentTaskItemComponent.class);
        AgentTaskItem agentTaskItem = vlinkCommand.getAgentTaskItem();
        // Both protos are built from the same task item id, so the agent and connector parts
        // describe the same task.
        VagentConfig.VAgentConfig vagentConf = agentTaskItemComponent.createVLinkConfigUpdateProto(agentTaskItem.getId()).getConfig();
        VlinkProtocol.VlinkConfigUpdateData configUpdateData = agentTaskItemComponent.createVlinkConfigUpdateDataProto(agentTaskItem.getId());
        commandSequenceBuilder.addCommands(cmdBuilder.setUpdateConfig(setUpdateConfigCommand(packageMeta, vagentConf, configUpdateData, agentTaskItem)));
    }

    /**
     * Removes everything from the endpoint; no package or agent is named.
     */
    private void addUninstallVlinkAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder) {
        commandSequenceBuilder.addCommands(cmdBuilder.setUnistallAll(VlinkProtocol.Command.Uninstall.newBuilder()));
    }

    /**
     * Restoring the standalone agent is a system-wide setting; when no system settings are
     * available it stays false.
     */
    private void addUnvirtualizeAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, Packaging.PackageMeta packageMeta) {
        boolean restoreLegacyAgent = false;
        SystemSettings systemProperties = settings.getSProperties();
        if (systemProperties != null) {
            restoreLegacyAgent = systemProperties.getRestoreStandaloneAgent();
        }
        commandSequenceBuilder.addCommands(cmdBuilder.setUnvirtualizeAgent(VlinkProtocol.Command.UnvirtualizeAgent.newBuilder().setAgent(VlinkProtocol.PackagedAgent.newBuilder().setPackageId(packageMeta)).setRestoreLegacy(restoreLegacyAgent)));
    }

    /**
     * Same as the plain unvirtualize, with the extra flag asking the endpoint to keep the package.
     */
    private void addUnvirtualizeKeepPackageAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, Packaging.PackageMeta packageMeta) {
        boolean restoreLegacyAgent = false;
        SystemSettings systemProperties = settings.getSProperties();
        if (systemProperties != null) {
            restoreLegacyAgent = systemProperties.getRestoreStandaloneAgent();
        }
        commandSequenceBuilder.addCommands(cmdBuilder.setUnvirtualizeAgent(VlinkProtocol.Command.UnvirtualizeAgent.newBuilder().setAgent(VlinkProtocol.PackagedAgent.newBuilder().setPackageId(packageMeta)).setRestoreLegacy(restoreLegacyAgent).setKeepPackage(true)));
    }

    /**
     * Virtualize, stop, start and restart differ only in the sub-message; each names the agent by
     * its package metadata.
     */
    private void addVirtualizeAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, Packaging.PackageMeta packageMeta) {
        commandSequenceBuilder.addCommands(cmdBuilder.setVirtualizeAgent(VlinkProtocol.Command.VirtualizeAgent.newBuilder().setAgent(VlinkProtocol.PackagedAgent.newBuilder().setPackageId(packageMeta))));
    }

    private void addStopAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, Packaging.PackageMeta packageMeta) {
        commandSequenceBuilder.addCommands(cmdBuilder.setStopAgent(VlinkProtocol.Command.StopAgent.newBuilder().setAgent(VlinkProtocol.PackagedAgent.newBuilder().setPackageId(packageMeta))));
    }

    private void addStartAction(VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkProtocol.Command.Builder cmdBuilder, Packaging.PackageMeta packageMeta) {
        commandSequenceBuilder.addCommands(cmdBuilder.setStartAgent(VlinkProtocol.Command.StartAgent.newBuilder().setAgent(VlinkProtocol.PackagedAgent.newBuilder().setPackageId(packageMeta))));
    }

    /**
     * Linear search of the package properties; the first property whose key matches wins, and null
     * means no property with that key.
     */
    private String getValueFromPackageProperties(final AgentTaskItem agentTaskItem, String key) {
        AgentPackage branoviaAgentPackage = agentTaskItem.getAgentPackage();
        List<AgentPackageProperty> properties = branoviaAgentPackage.getProperties();
        for (AgentPackageProperty property : properties) {
            if (key.equals(property.getKey())) {
                return property.getValue();
            }
        }
        return null;
    }

    /**
     * The connector part of the update is added only when the endpoint's connector is older than
     * 2.9.0, as decided by isOlderVlink.
     */
    private VlinkProtocol.Command.ConfigUpdate.Builder setUpdateConfigCommand(Packaging.PackageMeta packageMeta, VagentConfig.VAgentConfig vagentConf, VlinkProtocol.VlinkConfigUpdateData configUpdateData, AgentTaskItem agentTaskItem) {
        VlinkProtocol.Command.ConfigUpdate.Builder configUpdateBuilder = VlinkProtocol.Command.ConfigUpdate.newBuilder();
        configUpdateBuilder.setVagentConfigUpdate(VlinkProtocol.Command.VAgentConfigUpdate.
                newBuilder().
                setVagentId(VlinkProtocol.PackagedAgent.newBuilder().setPackageId(packageMeta)).
                setConfig(vagentConf));
        // For example, an installed version that compares lower than 2.9.0 gets the connector
        // update as well, while 2.9.0 itself or any later version gets only the agent
        // configuration.
        if (isOlderVlink(agentTaskItem, "2.9.0")) {
            configUpdateBuilder.setVlinkConfigUpdate(configUpdateData);
        }
        return configUpdateBuilder;
    }

    /**
     * True when the given version compares greater than the version recorded for the task item's
     * endpoint, using VlinkVersion ordering.
     */
    private boolean isOlderVlink(AgentTaskItem agentTaskItem, String version) {
        VlinkVersion newVersion = new VlinkVersion(version);
        String versionFromItem = agentTaskItem.getEndpointServer().getVlinkVersion();
        // When the endpoint has no recorded connector version, it is treated as not older, so
        // version-gated extras are left out.
        if (versionFromItem != null) {
            VlinkVersion installedVersion = new VlinkVersion(versionFromItem);
            return newVersion.compareTo(installedVersion) > 0;
        }
        return false;
    }
}
