package com.branovia.es.vlink.commands;

import com.branovia.es.data.VlinkActionTypeEnum;
import com.branovia.es.data.VlinkCommand;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * This class will modify command sequence to replace all KEEP_PACKAGE commands with NORMAL ones.
 *
 */
public class KeepPackageNotSupportedModifier implements CommandSequenceModifier {


    @Override
    public Collection<VlinkCommand> modify(final Collection<VlinkCommand> vlinkCommands) {
        return vlinkCommands.stream()
                .map( cmd -> {
                    // TODO: Update VlinkCommand so it won't requires reiterating over the actions to change them
                    if (cmd.getVlinkAction() == VlinkActionTypeEnum.unVirtualizeKeepPackage) {
                        // The command objects are changed in place, so the caller's original
                        // collection also sees the new action. The returned list holds those same
                        // objects.
                        cmd.setVlinkAction(VlinkActionTypeEnum.unVirtualize);
                    }
                    return cmd;
                })
                .collect(Collectors.toList());
    }
}
