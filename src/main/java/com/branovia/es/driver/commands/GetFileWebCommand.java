package com.branovia.es.driver.commands;

import com.branovia.es.connector.CommandCallback;
import com.branovia.es.data.Command;
import com.branovia.es.data.VlinkCommand;
import com.branovia.es.sm.RequestState;
import com.branovia.utils.JsonUtils;

import java.io.IOException;
import java.util.List;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the agent to upload a local file. Both the file name and the upload path come from the
 * first command in the request's list.
 */
public class GetFileWebCommand extends BaseWebCommand {

    private static final Logger logger = LoggerFactory.getLogger(GetFileWebCommand.class);

    GetFileWebCommand(RequestState commands) {
        this.commands = commands;
    }

    @Override
    public void sendCommandToVlink(AsyncContext connection) throws IOException {
        String getFileStr = createJson();

        HttpServletResponse response = (HttpServletResponse) connection.getResponse();
        response.setContentType("application/json");
        response.getOutputStream().print(getFileStr);
        logger.debug("Command get file sent to vlink " + commands.getBaseServer().getVlinkId());
    }

    /**
     * The upload path is built from the command id. For example, id "42" gives "/42/file".
     */
    private String createJson() {
        String fileName = getFileNameFromCommands(commands);
        String commandId = getCommandIdFromCommands(commands);

        JsonUtils.JsonMap<String> commandMap = new JsonUtils.JsonMap();
        commandMap.put("command","getFile");
        commandMap.put("uploadUrl","/"+ commandId+"/file");
        commandMap.put("localFile",fileName);
        return commandMap.toString();
    }

    private String getCommandIdFromCommands(RequestState commands) {
        Command command = getCommand(commands);
        return command.getId();
    }

    private String getFileNameFromCommands(RequestState commands) {
        Command command = getCommand(commands);
        return command.getFileNameToGetFromVLink();
    }

    /**
     * This is read again for each field. An empty list throws here, and the first entry must be a
     * Command or the cast fails.
     */
    private Command getCommand(RequestState commands) {
        List<VlinkCommand> commandsList = commands.getVLinkCommandList();
        return (Command) commandsList.get(0);
    }

    /**
     * Completion needs no progress report for this command.
     */
    @Override
    public void commandFinishedAction(CommandCallback clb) {

    }
}
