package com.branovia.management.discovery.wsus.services.exceptions;

import com.branovia.vmanage.server.shared.BranoviaExitCode;

/**
 * Fetching the WSUS groups and computers failed; carries the exit code the task reports.
 */
public class WsusGetGroupsAndComputersException extends RuntimeException {

    private final BranoviaExitCode exitCode;

    public WsusGetGroupsAndComputersException(BranoviaExitCode exitCode, String message) {
        super(message);
        this.exitCode = exitCode;
    }

    public BranoviaExitCode getExitCode() {
        return exitCode;
    }
}
