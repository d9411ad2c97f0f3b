/*
 * Contract for a prepared vlink operation that runs over a given channel and produces its result.
 */
package com.branovia.es.connector.channel;

import com.branovia.es.data.CommandResult;

import java.io.IOException;

public interface VlinkCommandLogic {
    public CommandResult executeCommand(Channel channel) throws IOException;
}
