/*
 * Turns one incoming agent Command into the ordered list of VlinkCommand objects to send to the
 * endpoint. Most methods clone the command with a single action type and return it alone in a
 * one-element list. Start, stop and restart first read the agent's state from the server, then add
 * install, config-update or virtualize steps ahead of the main action, and number each step with a
 * current/last index in its raw id. Install and upgrade steps get package metadata from the
 * VaiService bean and throw PackageNotFoundException when none is found. The upgrade methods
 * compare versions first; when the versions match they mark the original command Success and
 * return an empty list.
 */
package com.branovia.es.sm;

import com.branovia.core.agents.services.VaiService;
import com.branovia.es.data.Agent;
import com.branovia.es.data.AgentStateEnum;
import com.branovia.es.data.BaseServer;
import com.branovia.es.data.Command;
import com.branovia.es.data.Command.Parameters;
import com.branovia.es.data.ResultTypeEnum;
import com.branovia.es.data.UpdateVlinkGlobalConfigVlinkCommand;
import com.branovia.es.data.VlinkActionTypeEnum;
import com.branovia.es.data.VlinkCommand;
import com.branovia.es.exceptions.PackageNotFoundException;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.os.OsProperties;
import com.branovia.packaging.Packaging.PackageMeta;
import com.branovia.vlink.ChannelCommon.CommandId;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps an agent command to one or more vlink commands that are sent to the
 * managed endpoint. Depending on the current agent state, additional vlink
 * commands (e.g. install or virtualize) might be needed to reach the required state.
 * The commands are returned in the order in which they should be sent.
 */
public class VlinkCommandCreator {
    /**
     * Log output goes under BaseVlinkState's logger category, not under this class's name.
     */
    private static final Logger logger = LoggerFactory.getLogger(BaseVlinkState.class);

    /**
     * Single-step action: the clone gets the InstallVlink action, and no step index is set here,
     * so its raw id is whatever the clone produced.
     */
    public static List<VlinkCommand> doInstallVlink(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.InstallVlink);
        return vlinkCommandListFromVlinkList(cmd);
    }

    public static List<VlinkCommand> doGetStatus(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.GetStatus);
        return vlinkCommandListFromVlinkList(cmd);
    }

    /**
     * Two-step sequence: step 1 of 2 pushes the discovery payload, and step 2 of 2 asks the
     * endpoint to scan for native agents right away.
     */
    public static List<VlinkCommand> doUpdateAgentsDiscovery(Command command) {
        List<VlinkCommand> cmdList = new ArrayList<VlinkCommand>();

        VlinkCommand updateDiscovery = VlinkCommand.clone(command,
                VlinkActionTypeEnum.UpdateAgentsDiscovery);

        // Only the first step gets the file content and version set here; the scan step gets no
        // payload from this method.
        updateDiscovery.setFileContent(command.getFileContent());
        updateDiscovery.setFileVersion(command.getFileVersion());
        // Marks this step as 1 of 2 so the endpoint can place it in the sequence that scanNow
        // completes.
        updateDiscovery.setVlinkCommandRawId(1, 2);
        cmdList.add(updateDiscovery);

        VlinkCommand scanNow = VlinkCommand.clone(command,
                VlinkActionTypeEnum.ScanNativeAgentsNow);

        scanNow.setVlinkCommandRawId(2, 2);
        cmdList.add(scanNow);

        return cmdList;
    }

    public static List<VlinkCommand> doUnVirtualize(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.unVirtualize);
        return vlinkCommandListFromVlinkList(cmd);
    }

    /**
     * Same single-step shape as doUnVirtualize; the two differ only in the action type,
     * unVirtualizeKeepPackage.
     */
    public static List<VlinkCommand> doUnVirtualizeKeepPackage(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.unVirtualizeKeepPackage);
        return vlinkCommandListFromVlinkList(cmd);
    }

    /**
     * For stop command the vlink command creation depends on the current
     * agent state, which might need the reflection from the server
     * (e.g. if the agent is not installed, a separate command to install
     * its package needs to be sent).
     */
    public static List<VlinkCommand> doStop(BaseServer server, Command command) {
        List<VlinkCommand> cmdList = new ArrayList<VlinkCommand>();

        // The status uses the same NOT_INSTALLED fallback that getAgentCurrentStatus applies for
        // start and restart.
        AgentStateEnum agentStatus = getAgentCurrentStatus(server, command);
        // INIT is handled like NOT_INSTALLED, so an agent that has only been initialised still
        // gets its package installed first.
        switch (agentStatus) {
        case INIT:
        case NOT_INSTALLED: // case when an agent wasn't installed on the server
            // This branch sends install (1 of 2) and virtualize (2 of 2) and adds no Stop command,
            // so the agent ends up installed and virtualized.
            cmdList.add(installAgentPackageCmd(server, command, 1, 2));
            cmdList.add(virtualizedCmd(command, 2, 2));
            break;
        case INSTALLED: // case when Agent was installed and stopped
        case STOPPED:
        case RUNNING: // whether the agent is running we can just execute the command
            // Installed, stopped and running agents all get one Stop clone. No step index is set
            // on it, because it is the only command in the list.
            cmdList.add(VlinkCommand.clone(command, VlinkActionTypeEnum.Stop));
            break;
        default:
            logger.warn("Unsupported agent state for stop command. server " + server.getVlinkId());
            // Any other state, such as STARTING, STOPPING or PENDING_RESTART, logs a warning and
            // throws, so the caller gets no list at all.
            throw new IllegalStateException("Agent is in invalid status " + agentStatus);
        }

        return cmdList;
    }

    /**
     * Builds the list directly rather than through vlinkCommandListFromVlinkList; the result is
     * the same one-element list.
     */
    public static List<VlinkCommand> doRunScript(Command command) {
        List<VlinkCommand> cmdList = new ArrayList<VlinkCommand>();

        cmdList.add(VlinkCommand.clone(command, VlinkActionTypeEnum.RunScript));

        return cmdList;
    }

    public static List<VlinkCommand> doRunScriptToFile(Command command) {
        List<VlinkCommand> cmdList = new ArrayList<VlinkCommand>();

        cmdList.add(VlinkCommand.clone(command, VlinkActionTypeEnum.RunScriptToFile));

        return cmdList;
    }

    /**
     * Same single-command pattern with the InvokeRunnable action; no step index is set.
     */
    public static List<VlinkCommand> doInvokeRunnable(Command command) {
        List<VlinkCommand> cmdList = new ArrayList<VlinkCommand>();

        cmdList.add(VlinkCommand.clone(command, VlinkActionTypeEnum.InvokeRunnable));
        return cmdList;
    }

    /**
     * For start command the vlink command creation depends on the current
     * agent state, which might need the reflection from the server
     * (e.g. if the agent is not installed, a separate command to install
     * its package needs to be sent).
     */
    public static List<VlinkCommand> doStart(BaseServer server, Command command) {
        List<VlinkCommand> cmdList = new ArrayList<VlinkCommand>();

        AgentStateEnum agentStatus = getAgentCurrentStatus(server, command);
        // When the command carries an agent package, addUpdateCfgIfNeeded adds an UpdateConfig
        // step, so every last index in the switch grows by this 0 or 1.
        int commandUpdate = command.includesAgentPackage() ? 1 : 0;

        // Step numbers start at 1 and are advanced as steps are added, so each step's current
        // value is its position in cmdList.
        int curCmdIndex = 1;
        switch (agentStatus) {
        case INIT:
        case NOT_INSTALLED: // the case when an agent wasn't installed on the server
            // Worked example with a package: last is 4, install takes 1 and curCmdIndex becomes 2,
            // UpdateConfig takes 2 and the return value moves it to 3, virtualize takes 3, and
            // start takes 4. Without a package the steps are install 1/3, virtualize 2/3 and start
            // 3/3.
            final VlinkCommand installCommand = installAgentPackageCmd(server, command, curCmdIndex++, 3 + commandUpdate);
            cmdList.add(installCommand);
            // Adding the return value (0 or 1) keeps curCmdIndex correct whether or not a config
            // step was inserted.
            curCmdIndex += addUpdateCfgIfNeeded(cmdList, command, curCmdIndex, 3 + commandUpdate);
            cmdList.add(virtualizedCmd(command, curCmdIndex++, 3 + commandUpdate));
            // No post-increment here because start is the final step; at this point curCmdIndex
            // always equals the last value.
            cmdList.add(startCmd(command, curCmdIndex, 3 + commandUpdate));
            break;
        case INSTALLED: // the case when Agent was installed and stopped
            // The package is already installed, so the install step is skipped and the sequence is
            // at most UpdateConfig, virtualize and start, with last being 2 or 3.
            curCmdIndex += addUpdateCfgIfNeeded(cmdList, command, curCmdIndex, 2 + commandUpdate);
            cmdList.add(virtualizedCmd(command, curCmdIndex++, 2 + commandUpdate));
            cmdList.add(startCmd(command, curCmdIndex, 2 + commandUpdate));
            break;
        case STOPPED: // The case when Agent exists on the server and stopped
            // With a package this gives UpdateConfig 1/2 and then Start 2/2; without one it gives
            // a lone Start 1/1.
            curCmdIndex += addUpdateCfgIfNeeded(cmdList, command, curCmdIndex, 1 + commandUpdate);
            cmdList.add(startCmd(command, curCmdIndex, 1 + commandUpdate));
            break;
        case RUNNING:
            // A running agent is handled exactly like a stopped one: a Start command is still
            // sent, after the optional config step.
            curCmdIndex += addUpdateCfgIfNeeded(cmdList, command, curCmdIndex, 1 + commandUpdate);
            cmdList.add(startCmd(command, curCmdIndex, 1 + commandUpdate));
            break;
        default:
            // States outside the switch, such as STARTING or PENDING_RESTART, are rejected for
            // start after a warning is logged.
            logger.warn("Unsupported agent state for start command. server " + server.getVlinkId());
            throw new IllegalStateException("Agent is in invalid status " + agentStatus);
        }

        return cmdList;
    }

    /**
     * Upon restart there are no options in which we have to reinstall the package or agent <br>
     * so the only successful options are: <br>
     * 1. If the agent is installed, it is virtualized and started <br>
     * 2. If the agent is stopped, running, pending restart, starting or stopping, it is restarted <br>
     * Any other state is rejected.
     */
    public static List<VlinkCommand> doRestart(BaseServer server, Command command) {
        List<VlinkCommand> cmdList = new ArrayList<VlinkCommand>();

        // A missing agent comes back as NOT_INSTALLED, which falls to the default branch below, so
        // restart throws for it rather than installing.
        AgentStateEnum agentStatus = getAgentCurrentStatus(server, command);
        int commandUpdate = command.includesAgentPackage() ? 1 : 0;

        int curCmdIndex = 1;
        switch (agentStatus) {
        // An installed but not virtualized agent cannot be restarted, so it gets virtualize and
        // start, with an optional UpdateConfig in front.
        case INSTALLED:
            curCmdIndex += addUpdateCfgIfNeeded(cmdList, command, curCmdIndex, 2 + commandUpdate);
            cmdList.add(virtualizedCmd(command, curCmdIndex++, 2 + commandUpdate));
            cmdList.add(startCmd(command, curCmdIndex, 2 + commandUpdate));
            break;
        case STARTING:
        case STOPPING:
        case STOPPED: // The case when Agent exists on the server and stopped
        case RUNNING:
        case PENDING_RESTART:
            // The sequence is either Restart 1/1, or UpdateConfig 1/2 followed by Restart 2/2 when
            // the command includes an agent package.
            curCmdIndex += addUpdateCfgIfNeeded(cmdList, command, curCmdIndex, 1 + commandUpdate);
            cmdList.add(restartCmd(command, curCmdIndex, 1 + commandUpdate));
            break;
        // INIT and NOT_INSTALLED end up here, so restart never installs a package.
        default:
            logger.warn("Unsupported agent state for restart command. server " + server.getVlinkId());
            throw new IllegalStateException("Agent is in invalid status " + agentStatus);
        }

        return cmdList;
    }

    private static AgentStateEnum getAgentCurrentStatus(BaseServer server,
            Command command) {
        // The server is looked up by the command's agent; a null result means the server has no
        // record of it, and that is reported as NOT_INSTALLED.
        Agent agentAtServer = server.getAgent(command.getAgent());
        AgentStateEnum agentStatus;
        if (agentAtServer == null) {
            agentStatus = AgentStateEnum.NOT_INSTALLED;
        } else {
            agentStatus = agentAtServer.getStatus();
        }
        return agentStatus;
    }

    /**
     * Returns how many commands it added (0 or 1) so the caller can advance its running index. The
     * UpdateConfig step is placed at currentIndex out of lastIndex.
     */
    private static int addUpdateCfgIfNeeded(List<VlinkCommand> cmdList, Command command, int currentIndex, int lastIndex) {
        if (!command.includesAgentPackage()) {
            return 0;
        }
        // Skipped entirely when the command has no agent package, leaving cmdList unchanged.
        VlinkCommand vlinkCommandToAdd = VlinkCommand.clone(command, VlinkActionTypeEnum.UpdateConfig);
        vlinkCommandToAdd.setVlinkCommandRawId(currentIndex, lastIndex);
        cmdList.add(vlinkCommandToAdd);
        return 1;
    }

    /**
     * Rebuilds the clone's raw id with toBuilder, so its other fields are kept and only the
     * CommandIndex (current, last) is replaced. restartCmd and virtualizedCmd follow the same
     * pattern.
     */
    public static VlinkCommand startCmd(Command command, int currentIndex, int lastIndex) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.Start);
        cmd.setRawId(cmd.getRawId().toBuilder()
                .setCmdIndex(
                        CommandId.CommandIndex.newBuilder()
                                .setCurrent(currentIndex).setLast(lastIndex))
                .build());
        return cmd;
    }

    public static VlinkCommand restartCmd(Command command, int currentIndex, int lastIndex) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.Restart);
        cmd.setRawId(cmd.getRawId().toBuilder()
                .setCmdIndex(
                        CommandId.CommandIndex.newBuilder()
                                .setCurrent(currentIndex).setLast(lastIndex))
                .build());
        return cmd;
    }

    public static VlinkCommand virtualizedCmd(Command command, int currentIndex, int lastIndex) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.Virtualize);
        cmd.setRawId(cmd.getRawId().toBuilder()
                .setCmdIndex(
                        CommandId.CommandIndex.newBuilder()
                                .setCurrent(currentIndex).setLast(lastIndex))
                .build());
        return cmd;
    }

    private static VlinkCommand installAgentPackageCmd(BaseServer vm, Command command, int currentIndex, int lastIndex) {
        // The VaiService bean is fetched from the Spring container on every call instead of being
        // held in a field, because this class has only static methods.
        VaiService vaiService = SpringBeanContainer.getInstance().getBean(
                VaiService.class);
        OsProperties osProperties = vm.getOsProperties();
        // retrieve VAI from VAI manager according to agent and os properties
        PackageMeta pkg = vaiService.createPackageMeta(osProperties,
                command.getAgent().getName(),
                command.getAgent().getVersion());
        if (pkg == null) {
            // The guard skips building the log arguments when info logging is off.
            if (logger.isInfoEnabled()) {
                logger.info(
                        "Couldn't find VAI using the following parameters: osProperties = {}, agentName = {}, agentVersion = {}",
                        vm.getOsProperties(), command.getAgent().getName(), command.getAgent().getVersion());
            }
            // The exception reports the OS name and the agent name; the caller gets no install
            // command and no list.
            throw new PackageNotFoundException(osProperties.getOsName().toString(), command.getAgent().getName());
        }
        return addPackageCmd(pkg, command, currentIndex, lastIndex);
    }

    /**
     * Builds an Install step with the given index and attaches the package metadata to it.
     */
    private static VlinkCommand addPackageCmd(final PackageMeta pkg, final Command command,
            int currentIndex, int lastIndex) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.Install);
        cmd.setRawId(cmd.getRawId().toBuilder()
                .setCmdIndex(
                        CommandId.CommandIndex.newBuilder()
                                .setCurrent(currentIndex).setLast(lastIndex))
                .build());
        cmd.setPackageMeta(pkg);
        // Side effect: the original Command is given the same package metadata as the install
        // step, so the caller's object changes.
        command.setPackageMeta(cmd.getPackageMeta());
        return cmd;
    }

    public static List<VlinkCommand> doUpgradeVlink(BaseServer vm, Command command) {
        List<VlinkCommand> cmdList = new ArrayList<VlinkCommand>();

        VaiService vaiService = SpringBeanContainer.getInstance().getBean(
                VaiService.class);

        OsProperties osProperties = vm.getOsProperties();

        // Looks up the vlink package for this server's OS, using the version requested in the
        // command's agent.
        PackageMeta pkg = vaiService.createPackageMeta(osProperties, "vlink",
                command.getAgent().getVersion());

        if (pkg != null) {
            // check versions
            String vlinkVersion = getVersionFromPackage(pkg);
            String connectorVersion = getVersionFromExistingConnector(vm);

            // if connector version and vlink version are not equal - we should upgrade
            if (!vlinkVersion.equals(connectorVersion)) {
                VlinkCommand cmdAddPackage = createPackageCommand(command, pkg, 1, 2);
                cmdList.add(cmdAddPackage);
                VlinkCommand cmd = createUpgradeCommand(command, 2, 2);
                cmdList.add(cmd);
            } else {
                // Nothing needs to be sent, so the original command is marked Success and the
                // returned list stays empty.
                command.setResultStatus(ResultTypeEnum.Success);
            }
        } else {
            throw new PackageNotFoundException(
                    osProperties.getOsName().toString(), "vlink");
        }
        return cmdList;
    }

    /**
     * VLink version in connector will have a format of "connectorVersion VLinkVersion ..."
     * So we need to extract the vlink version
     *
     * @return a string with vlink version
     */
    private static String getVersionFromExistingConnector(BaseServer vm) {
        // The connector version must not be null, because calling split on null throws
        // NullPointerException.
        String connectorVersion = vm.getVlinkVersion();
        // Splits on a single space, so "A B C" gives "B". Two spaces in a row create an empty
        // token, so "A  B" gives an empty string.
        String[] split = connectorVersion.split(" ");
        if (split.length < 2) {
            // A version with no space, such as "A", has only one token and is rejected here.
            throw new IllegalArgumentException("Invalid connector version " + connectorVersion);
        }
        // return vlink version
        return split[1];
    }

    /**
     * Extract the version string from the package id, which contains:
     * name_version_osProperties.
     *
     * @return version string
     */
    private static String getVersionFromPackage(PackageMeta pkg) {
        String vlinkVersion = pkg.getId().getUniqueName();
        // The unique name "a_b_c" gives "b". A name with no underscore has no element at index 1,
        // and reading it throws ArrayIndexOutOfBoundsException.
        String[] split = vlinkVersion.split("_");
        return split[1];
    }

    private static VlinkCommand createUpgradeCommand(Command command, int current, int last) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.UpgradeVlink);
        // The index is added to the original command's raw id, not to the clone's, so the clone's
        // own raw id is overwritten.
        cmd.setRawId(command.getRawId()
                .toBuilder()
                .setCmdIndex(
                        CommandId.CommandIndex.newBuilder()
                                .setCurrent(current)
                                .setLast(last)).build());
        return cmd;
    }

    private static VlinkCommand createPackageCommand(Command command, PackageMeta pkg, int current,
            int last) {
        // The 1/1 index passed here is replaced just below, but the call is still needed for its
        // Install action and for attaching package metadata to both commands.
        VlinkCommand cmdAddPackage = addPackageCmd(pkg, command, 1, 1);

        // A new CommandId holds only the command id and the given index, so no other field of the
        // earlier raw id is kept on this step.
        CommandId packageId = CommandId.newBuilder()
                .setId(command.getId())
                .setCmdIndex(
                        CommandId.CommandIndex.newBuilder()
                                .setCurrent(current)
                                .setLast(last)).build();
        cmdAddPackage.setRawId(packageId);
        return cmdAddPackage;
    }

    public static List<VlinkCommand> doUpgradeVlinkLoader(BaseServer vm,
            Command command) {
        List<VlinkCommand> cmdList = new ArrayList<VlinkCommand>();

        VaiService vaiService = SpringBeanContainer.getInstance().getBean(
                VaiService.class);

        OsProperties osProperties = vm.getOsProperties();

        // The loader upgrade uses the same "vlink" package lookup as doUpgradeVlink.
        PackageMeta pkg = vaiService.createPackageMeta(osProperties, "vlink",
                command.getAgent().getVersion());

        if (pkg != null) {
            // Here the whole unique name is compared with the server's loader version, and no
            // version part is extracted from it.
            if (!pkg.getId().getUniqueName()
                    .equals(vm.getVlinkLoaderVersion())) {

                // 1: command for installing vLink package
                // 2: command for upgrade vLink
                VlinkCommand cmdAddPackage = addPackageCmd(pkg, command, 1, 2);
                // The package step is given its own id, the command id plus "_package", and a 1/1
                // index. This replaces the 1/2 index that addPackageCmd set just above.
                CommandId packageId = CommandId.newBuilder()
                        .setId(command.getId() + "_package")
                        .setCmdIndex(
                                CommandId.CommandIndex.newBuilder()
                                        .setCurrent(1)
                                        .setLast(1)).build();
                cmdAddPackage.setRawId(packageId);
                cmdList.add(cmdAddPackage);

                VlinkCommand cmd = VlinkCommand.clone(command,
                        VlinkActionTypeEnum.UpgradeVlinkLoader);

                // The loader upgrade step keeps the original id and is also numbered 1/1, so each
                // of the two commands forms its own one-step sequence.
                cmd.setRawId(cmd.getRawId()
                        .toBuilder()
                        .setCmdIndex(
                                CommandId.CommandIndex.newBuilder()
                                        .setCurrent(1)
                                        .setLast(1)).build());
                cmdList.add(cmd);
            } else {
                // When the loader already matches, the command is marked Success and no commands
                // are returned.
                command.setResultStatus(ResultTypeEnum.Success);
            }
        } else {
            // The exception names "vlinkloader" as the missing package, even though the lookup
            // above used "vlink".
            throw new PackageNotFoundException(
                    osProperties.getOsName().toString(), "vlinkloader");
        }
        return cmdList;
    }

    public static List<VlinkCommand> doUnInstallVlink(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.UnInstallVlink);
        return vlinkCommandListFromVlinkList(cmd);
    }

    public static List<VlinkCommand> doUpdateAgentConfig(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.UpdateConfig);
        return vlinkCommandListFromVlinkList(cmd);
    }

    public static List<VlinkCommand> doFilesList(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.FilesList);
        return vlinkCommandListFromVlinkList(cmd);
    }

    public static List<VlinkCommand> doFileContent(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.FileContent);
        return vlinkCommandListFromVlinkList(cmd);
    }

    public static List<VlinkCommand> doGetFile(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.GetFile);
        return vlinkCommandListFromVlinkList(cmd);
    }

    public static List<VlinkCommand> doConnectorDataPackage(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.ConnectorDataPackage);
        return vlinkCommandListFromVlinkList(cmd);
    }

    public static List<VlinkCommand> doGetVAgentPackage(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.GetVAgentPackage);
        return vlinkCommandListFromVlinkList(cmd);
    }

    public static List<VlinkCommand> doGetVAgentConfig(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.GetVAgentConfig);
        return vlinkCommandListFromVlinkList(cmd);
    }

    public static List<VlinkCommand> doCollectEndpointData(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.CollectEndpointData);
        return vlinkCommandListFromVlinkList(cmd);
    }

    public static List<VlinkCommand> doDeleteFile(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.DeleteFile);
        return vlinkCommandListFromVlinkList(cmd);
    }

    public static List<VlinkCommand> doUpdateVlinkConfig(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.UpdateVlinkConfig);
        return vlinkCommandListFromVlinkList(cmd);
    }

    public static List<VlinkCommand> doUpdateDetectionDirectoryState(Command command, String detectionDirectory) {
        // This clone is used only as the source for copyFrom. The command that is returned is the
        // UpdateVlinkGlobalConfigVlinkCommand, which also carries the detection directory.
        VlinkCommand tempCopy = VlinkCommand.clone(command, VlinkActionTypeEnum.UpdateVlinkGlobalConfig);
        UpdateVlinkGlobalConfigVlinkCommand cmd = new UpdateVlinkGlobalConfigVlinkCommand();
        cmd.copyFrom(tempCopy);
        cmd.setVlinkDetectionDirectory(detectionDirectory);
        return vlinkCommandListFromVlinkList(cmd);
    }

    public static List<VlinkCommand> doTakeoverVagent(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.TakeoverVagent);
        return vlinkCommandListFromVlinkList(cmd);
    }

    public static List<VlinkCommand> doUpdateVAgentConfigId(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.UpdateVAgentConfigId);
        return vlinkCommandListFromVlinkList(cmd);
    }

    public static List<VlinkCommand> doSecurityAssessment(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.SecurityAssessment);
        return vlinkCommandListFromVlinkList(cmd);
    }

    /**
     * Wraps one command in a new mutable ArrayList, the same list type that the multi-step methods
     * return.
     */
    private static List<VlinkCommand> vlinkCommandListFromVlinkList(VlinkCommand cmd) {
        List<VlinkCommand> cmdList = new ArrayList<VlinkCommand>();
        cmdList.add(cmd);
        return cmdList;
    }

    public static List<VlinkCommand> doPatchingReadiness(Command command) {
        List<VlinkCommand> cmdList = new ArrayList<VlinkCommand>();

        VlinkCommand patchingReadiness = VlinkCommand.clone(command,
                VlinkActionTypeEnum.PatchingReadiness);

        // The setters are chained, so each returns the command. The file data, scan delay and
        // TIMEOUT parameter are copied onto the single PatchingReadiness step.
        patchingReadiness
                .setFileName(command.getFileName())
                .setFileContent(command.getFileContent())
                .setFileVersion(command.getFileVersion())
                .setReadinessScanDelay(command.getReadinessScanDelay())
                .setParameter(Parameters.TIMEOUT, command.getParameter(Parameters.TIMEOUT));
        cmdList.add(patchingReadiness);

        return cmdList;
    }

    public static List<VlinkCommand> doNotifyReboot(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.NotifyReboot);
        return vlinkCommandListFromVlinkList(cmd);
    }

    public static List<VlinkCommand> doPrePatchNotification(Command command) {
        VlinkCommand cmd = VlinkCommand.clone(command,
                VlinkActionTypeEnum.PrePatchNotification);
        return vlinkCommandListFromVlinkList(cmd);
    }
}
