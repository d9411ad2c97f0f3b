/*
 * Turns a list of domain vlink commands into one executable command logic for a server. The public
 * entry finds the single package path for the commands. It swaps the commands for modified ones
 * when the server's package does not support keeping the package. Then each command either yields
 * its own special logic (status, file fetch) or is added to one protobuf command sequence. With no
 * special logic, the sequence, the package path and the merged payloads become a
 * CommandVlinkLogic.
 */
package com.branovia.es.connector.channel;

import com.branovia.es.data.BaseServer;
import com.branovia.es.data.Command;
import com.branovia.es.data.VlinkCommand;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.es.vlink.commands.KeepPackageNotSupportedModifier;
import com.branovia.es.vlink.commands.VLinkCommandFactoryHelper;
import com.branovia.packaging.Packaging;
import com.branovia.vlink.VlinkProtocol;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.NotImplementedException;

public class VlinkCommandFactory {


    private static VlinkCommandLogic getCommandLogic(String packageUrl, Collection<VlinkCommand> cmds, BaseServer server) {
        VlinkCommandLogic cmdLogic = null;
        VlinkProtocol.CommandSequence.Builder commandSequenceBuilder = VlinkProtocol.CommandSequence.newBuilder();

        // Each pass overwrites cmdLogic, so the value kept is the one from the last command in
        // iteration order. Default actions return null and only add to the builder.
        for (VlinkCommand cmd : cmds) {
            cmdLogic = createCmdLogicOrBuilder(commandSequenceBuilder, cmd, server);
        }
        // An empty command collection ends here with IllegalArgumentException.
        if (cmdLogic == null && commandSequenceBuilder.getCommandsCount() == 0){
            throw new IllegalArgumentException();
        }
        if(cmdLogic != null){
            return cmdLogic;
        }

        // Merges the payload maps of all commands. Collectors.toMap throws IllegalStateException
        // when two commands give the same payload key, and NullPointerException for a null
        // supplier.
        Map<String, Supplier<byte[]>> payloadMap = cmds.stream().map(Command::getPayload).filter(Objects::nonNull)
                .flatMap(pl -> pl.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return new CommandVlinkLogic(packageUrl, commandSequenceBuilder.build()).setPayload(payloadMap);
    }

    private static VlinkCommandLogic createCmdLogicOrBuilder(
            VlinkProtocol.CommandSequence.Builder commandSequenceBuilder, VlinkCommand cmd, BaseServer server) {
        VlinkCommandLogic cmdLogic = null;
        switch (cmd.getVlinkAction()) {
        case GetStatus:
            // GetStatus must come before any command that was added to the sequence. If one is
            // already there, the mix is rejected.
            if (commandSequenceBuilder.getCommandsCount() > 0) {
                throw new IllegalArgumentException();
            }
            cmdLogic = new GetStatusCommandLogic(server);
            break;
        case DetectVlink:
            throw new NotImplementedException("DetectVlink uses another work path");
        case GetFile:
            cmdLogic = new GetLogsFileCommandLogic(cmd.getFileNameToGetFromVLink());
            break;
        default:
            // The command id comes from the command's raw id. The helper fills in the
            // action-specific fields and appends the result to the shared sequence.
            VlinkProtocol.Command.Builder cmdBuilder =  VlinkProtocol.Command.newBuilder().setCommandId(cmd.getRawId());
            VLinkCommandFactoryHelper commandFactoryHelper = SpringBeanContainer.getInstance().getVLinkCommandFactoryHelper();
            commandFactoryHelper.createCommandSequenceBuild(commandSequenceBuilder, cmdBuilder, cmd);
            break;
        }
        return cmdLogic;
    }

    public static VlinkCommandLogic getCommandLogic(List<VlinkCommand> commands, BaseServer server) throws IOException {
        VLinkCommandFactoryHelper vLinkCommandFactoryHelper = SpringBeanContainer.getInstance().getBean(VLinkCommandFactoryHelper.class);
        String packagePath = vLinkCommandFactoryHelper.getUniquePackagePathFrom(commands, server);
        Packaging.PackageMeta branoviaPackage = server.getBranoviaPackage();
        Collection<VlinkCommand> cmds = commands;
        // A null package on the server leaves the commands unchanged.
        if(branoviaPackage != null && ! SpringBeanContainer.getInstance().getBranoviaAgentFeatureSupportUtil().isKeepPackage(branoviaPackage)) {
            cmds = new KeepPackageNotSupportedModifier().modify(commands);
        }
        return getCommandLogic(packagePath, cmds, server);
    }

}
