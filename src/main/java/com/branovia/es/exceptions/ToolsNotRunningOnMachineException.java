/*
 * Reports that tools are not running on a VM as a recoverable communication error, with the given
 * vlink id filling the %s in the text.
 */
package com.branovia.es.exceptions;

import com.branovia.utils.LocalizedMessageData;

public class ToolsNotRunningOnMachineException extends RecoverableCommunicationException {
    private static final long serialVersionUID = 2381251835867481943L;

    public ToolsNotRunningOnMachineException(String vlinkId) {
        super(new LocalizedMessageData("vlink_install_tool_not_running", "Tools not running on vm %s", vlinkId));
    }
}
