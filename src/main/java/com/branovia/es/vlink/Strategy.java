package com.branovia.es.vlink;

import com.branovia.es.connector.CommandCallback;
import com.branovia.es.exceptions.CommandFailedOnDriverException;
import com.branovia.es.sm.RequestState;

public interface Strategy {
	/**
	 * make sure it switches its state BEFORE executing the connector cmd
	 * @param state
	 * @param cb
	 * @throws CommandFailedOnDriverException
	 */
	public void execute(RequestState state, CommandCallback cb) throws CommandFailedOnDriverException ;
}
