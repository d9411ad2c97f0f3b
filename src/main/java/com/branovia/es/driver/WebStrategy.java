/*
 * Delivers a command to a vlink by answering one of its pending long-poll requests. The strategy
 * pulls the waiting async context for the server's vlink id from the repository, writes the
 * command through it and completes it. Only after that does it run the command's finish action on
 * the callback. With no waiting connection, the command fails at once instead of waiting.
 */
package com.branovia.es.driver;

import com.branovia.es.communication.longpoll.LongPollConnectionRepository;
import com.branovia.es.connector.CommandCallback;
import com.branovia.es.driver.commands.BaseWebCommand;
import com.branovia.es.exceptions.CommandFailedOnDriverException;
import com.branovia.es.exceptions.LongPollConnectionUnavailableException;
import com.branovia.es.exceptions.RecoverableCommunicationException;
import com.branovia.es.sm.RequestState;
import com.branovia.es.vlink.Strategy;

import java.io.IOException;

import javax.servlet.AsyncContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebStrategy implements Strategy {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private LongPollConnectionRepository longPollConnectionRepository;

	WebStrategy(LongPollConnectionRepository longPollConnectionRepository) {
		this.longPollConnectionRepository = longPollConnectionRepository;
	}

	/**
	 * Sends the command over a pending long poll connection of the vlink, which is
	 * taken off the repository and completed afterwards. Throws if no connection is available.
	 */
	@Override
	public void execute(RequestState commands, CommandCallback clb) throws CommandFailedOnDriverException {
		logger.debug("Executing " + commands.getAction());
        AsyncContext connection = null;
        // Built before the connection is pulled, so a failure here leaves the repository untouched
        // and skips the finally block.
        BaseWebCommand baseWebCommand = BaseWebCommand.createWebCommand(commands);
        try {
			connection = getVlinkConnectionAndRemoveItFromRepository(commands.getBaseServer().getVlinkId());
            logger.debug("send command to vlink via web");
            baseWebCommand.sendCommandToVlink(connection);
        }catch (IOException e) {
            logger.error("got exception of web on send command ",e);
            String message = e.getMessage();
            // IO failures become a recoverable error carrying the exception's message, or a fixed
            // fallback text when that message is null.
            throw new RecoverableCommunicationException(e, "",message!=null?message:"Failed to communicate with Examplesoft connector");
		}catch (LongPollConnectionUnavailableException e){
			logger.debug("there is no longpoll connection");
			throw e;
		}catch (Exception e){
			logger.error("got runtime exception of web on send command ",e);
			throw e;
        }finally {
            // Runs on success and failure alike, so a pulled connection is completed in both
            // cases; a failure while completing is logged and swallowed, so it neither hides the
            // original exception nor blocks the callback.
            try {
                if (connection!=null) {
                	longPollConnectionRepository.completeConnection(connection);
                    logger.debug("web connection completed");
                }
            }catch (Exception e){
                logger.error("web connection failed on complete request ",e);
            }
        }
        // Everything ok to finish
        baseWebCommand.commandFinishedAction(clb);
    }


	private AsyncContext getVlinkConnectionAndRemoveItFromRepository(String coreId) throws LongPollConnectionUnavailableException {
		AsyncContext connection = longPollConnectionRepository.pullConnectionAndCancelRefreshTimeout(coreId);
		// A null result means no connection is waiting for this id, which is reported as a
		// LongPollConnectionUnavailableException.
		if (connection == null) {
			throw new LongPollConnectionUnavailableException(coreId);
		}
		return connection;
	}

}
