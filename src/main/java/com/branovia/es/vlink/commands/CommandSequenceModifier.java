package com.branovia.es.vlink.commands;

import com.branovia.es.data.VlinkCommand;

import java.util.Collection;

/**
 * Use to modify the command sequence.
 *
 */
@FunctionalInterface
public interface CommandSequenceModifier {

    /**
     * update the give commands as needed
     * @param vlinkCommands - commands to update
     * @return - the updated commands
     */
    Collection<VlinkCommand> modify(Collection<VlinkCommand> vlinkCommands);
}
