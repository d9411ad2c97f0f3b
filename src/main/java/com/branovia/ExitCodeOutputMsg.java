/*
 * Holds a program's exit code and its output message, with setters that return this so both can be
 * set in one chained expression.
 */
package com.branovia;

public class ExitCodeOutputMsg {
    private Long exitCode;
    private String outputMsg;

    public Long getExitCode() {
        return exitCode;
    }

    public ExitCodeOutputMsg setExitCode(Long exitCode) {
        this.exitCode = exitCode;
        return this;
    }

    public String getOutputMsg() {
        return outputMsg;
    }

    public ExitCodeOutputMsg setOutputMsg(String outputMsg) {
        this.outputMsg = outputMsg;
        return this;
    }
}
