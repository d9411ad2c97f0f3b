package com.branovia.es.driver.commands;

import com.branovia.es.connector.CommandCallback;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.sm.RequestState;

import java.io.IOException;

import javax.servlet.AsyncContext;

/**
 * Builds the web command for a request and writes it to the agent's held async connection.
 * Subclass constructors set `commands`.
 */
public abstract class BaseWebCommand {
    protected RequestState commands;
    static final String APPLICATION_VND_BRANOVIA_MULTIPLE_FILES = "application/vnd.branovia.multipleFiles";
    static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

    /**
     * Any action other than GET_STATUS or GET_FILE falls through to package sending. A null action
     * makes the switch throw.
     */
    public static BaseWebCommand createWebCommand(RequestState vlinkCommands) {
        ActionTypeEnum commandAction = vlinkCommands.getAction();
        BaseWebCommand webCommand;
        switch (commandAction) {
            case GET_STATUS:
                webCommand = new GetStatusWebCommand(vlinkCommands);
                break;
            case GET_FILE:
                webCommand = new GetFileWebCommand(vlinkCommands);
                break;
            default:
                webCommand = new SendPackageCommand(vlinkCommands);
        }
        return webCommand;
    }
    public abstract void sendCommandToVlink(AsyncContext connection) throws IOException;

    /**
     * Does action in case command was successfully finished on Agent side
     * @param clb Callback implementation for connector to be able to report progress.
     */
    public abstract void commandFinishedAction(CommandCallback clb);
}
