package com.branovia.es.driver.commands;

import com.branovia.es.config.SystemConfig;
import com.branovia.es.connector.CommandCallback;
import com.branovia.es.data.CommandResult;
import com.branovia.es.data.ResultTypeEnum;
import com.branovia.es.exceptions.LongPollConnectionUnavailableException;
import com.branovia.es.sm.RequestState;
import com.branovia.utils.JsonUtils;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the agent to report status under the request id. It can send from a prebuilt template or
 * build the JSON each time.
 */
public class GetStatusWebCommand extends BaseWebCommand {

    private static final Logger logger = LoggerFactory.getLogger(GetStatusWebCommand.class);

    /**
     * Placeholder in the template text. Every occurrence is replaced, so this text must not also
     * appear in any other key or value of the template.
     */
    private static final String TOKEN="XX";
    /**
     * Built once when the class loads. Only the request id changes between sends.
     */
    private static final String GET_STATUS_TEMPLATE=getTempate();

    private static String getTempate() {
        JsonUtils.JsonMap<String> statusJson = new JsonUtils.JsonMap<String>();
        statusJson.put("command", "updateStatus");
        statusJson.put("statusId", TOKEN);
        return statusJson.toString();
    }

    GetStatusWebCommand(RequestState commands) {
        this.commands = commands;
    }

    @Override
    public void sendCommandToVlink(AsyncContext connection) throws IOException, LongPollConnectionUnavailableException {

        // Both paths send the same command and statusId. The cached path avoids building the map
        // on every poll.
        if (SystemConfig.getInstance().shouldCacheJson()) {
            sendCommandToVlinkCached(connection);
        } else {
            sendCommandToVlinkDynamic(connection);
        }
    }

    private void sendCommandToVlinkCached(AsyncContext connection) throws IOException, LongPollConnectionUnavailableException {
        HttpServletResponse response = (HttpServletResponse) connection.getResponse();
        response.setContentType("application/json");
        // String.replace swaps all matches of TOKEN, not just the statusId value.
        String cmd = GET_STATUS_TEMPLATE.replace(TOKEN, commands.getRequestId());
        response.getOutputStream().print(cmd);
        logger.debug("Command get status sent to vlink");
    }

    private void sendCommandToVlinkDynamic(AsyncContext connection) throws IOException ,LongPollConnectionUnavailableException{
        JsonUtils.JsonMap<String> statusJson = new JsonUtils.JsonMap<>();
        statusJson.put("command", "updateStatus");
        statusJson.put("statusId", commands.getRequestId());
        HttpServletResponse response = (HttpServletResponse) connection.getResponse();
        response.setContentType("application/json");
        response.getOutputStream().print(statusJson.toString());
        logger.debug("Command get status sent to vlink " + commands.getBaseServer().getVlinkId());
    }

    @Override
    public void commandFinishedAction(CommandCallback clb) {
        // A status round trip counts as success with no extra data.
        CommandResult res = new CommandResult(ResultTypeEnum.Success, null);
        clb.commandProgress(commands, res, false);
    }
}
