/*
 * Fixed-message command failure reporting that the server restarted while the task was still
 * running.
 */
package com.branovia.es.exceptions;

public class CommandFailedOnCoreServerRestartException extends CommandFailedException {
	private static final long serialVersionUID = -1699908422777740138L;

	public CommandFailedOnCoreServerRestartException () {
        super("command_failed_on_core_server_restart", "Branovia server was restarted while this task was running");
    }
}
