package com.branovia.es.connector;

import com.branovia.es.data.CommandResult;
import com.branovia.es.sm.RequestState;

/**
 * Implemented by the application to receive command outcomes. The three-argument form also passes
 * batchComplete, telling whether the batch is finished.
 */
public interface CommandCallback {
	
	/**
	 * Application callback function invoked on command progress.
	 *  
	 *  @param commands the original request context used by application to initiate the commands
	 *  @param result the commands result - holds Success/Failed , exception, etc 
	 */
	public void commandProgress(RequestState commands, CommandResult result);
	
	/**
	 * Application callback function invoked on command progress.
	 *  
	 *  @param commands the original request context used by application to initiate the commands
	 *  @param commandsResult the commands result
	 */
	public void commandProgress(RequestState commands, CommandResult commandsResult, boolean batchComplete);
}
