package com.branovia.es.connector;

import com.branovia.es.cache.CacheHelper;
import com.branovia.es.constraints.ConstraintManager;
import com.branovia.es.constraints.ResourcesHandle;
import com.branovia.es.logging.MdcHelper;
import com.branovia.es.sm.BaseVlinkState;
import com.branovia.es.sm.RequestState;
import com.branovia.event.AsyncContext;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 *  A task to execute tasks (vlink commands) for a single machine, this task is being executed from a task executor thread pool (made of X threads), a single thread execute this process at a given time.
 *
 */
@Component
@Scope("prototype")
public class MachineConsumer {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	@Autowired
	private AsyncContext asyncContext;
	// set once the core server finished startup, consumers wait for it before dequeuing
	private static volatile boolean serverIsLoaded = false;
	@Autowired
	private ConstraintManager constraintManager;
	
	/**
	 * Main method, will process the command lists for this server in the correct order, this is where we manage
	 * multithread issues, this can be run only on a one thread at a time.
	 */
	public void execute(final String machineId) {
		// Commands run under the system user context rather than the caller's.
		asyncContext.runAsSystemUser(() -> executeInternal(machineId));
	}
	
	private void executeInternal(String machineId) {
		long startTime = System.currentTimeMillis();
		try {
			doExecute(machineId);
		} catch (RuntimeException e) {
			logger.error("Unexpected exception while processing commands on server: {}", machineId, e);
		} finally {
			long endTime = System.currentTimeMillis();
			// The elapsed time is truncated to whole seconds, so a 1900 ms run logs as 1.
			logger.debug("End processing commands on server {} - time elapsed {} seconds", machineId, TimeUnit.MILLISECONDS.toSeconds((endTime-startTime)));
		}
	}

	private void doExecute(String machineId) {
		// This blocks with no timeout until markServerIsLoaded() has been called or the thread is
		// interrupted. It must happen before the cache lookup.
		waitUntilServerIsLoaded();
		if (!serverIsLoaded)
			return;
	    final BaseVlinkState server = CacheHelper.getInstance().getServerCacheMap().getServerByCoreServerId(machineId);
        if (server == null) {
			logger.error("Server not found by consumer: " + machineId);
			return;
		}
        try(MdcHelper mdc = MdcHelper.get()) {
        	mdc.setServerContext(server);
        	logger.debug("Starting to process commands on server");
        	// When the lock is not obtained, nothing is processed and nothing is retried from
        	// here. The lock is released in finally, even if a command throws.
        	if (server.acquireCommandExecutionLock()) {
        		try {
        			executePendingCommands(server);
    			} finally {
    				server.releaseCommandExecutionLock();			
    			}
    		} else {
    			logger.debug("Another worker is working on server");
    		}
		}
	}

	private void executePendingCommands(BaseVlinkState server) {
		// This drains requests until the server returns null. Each fetch also updates the server's
		// active flag.
		for (RequestState requestToExecute; (requestToExecute = server.getNextRequestAndUpdateActiveFlag()) != null;) {
			// The handle is set before processing. A request that already carries a handle keeps
			// it.
			setCommandHandle(requestToExecute);
			CommandProcessor command = new CommandProcessor(server, requestToExecute);
			command.process();
			// the command can indicate that we need to stop processing the remaining commands for now
			if (command.isYieldProcessing())
				return;
		}
	}
	
	private void setCommandHandle(RequestState vlinkCommands) {
		if (vlinkCommands.getCommandHandle() == null) {
			ResourcesHandle serverCommandHandle = constraintManager.createHandle();
			vlinkCommands.setCommandHandle(serverCommandHandle);
		}
	}
	
	private void waitUntilServerIsLoaded() {
		// do we need to perform the wait or all loaded and ready, if the server was marked loaded then we will never need to perform this sort of wait again, no point in using any kind of mutex for either the server variable or the boolean
		if (serverIsLoaded)
			return;
		logger.debug("Consumer waiting a while for core server to finish startup.");
		long startTime = System.currentTimeMillis();
		// An interrupt ends the wait. The flag is rechecked every 500 ms.
		while (!serverIsLoaded) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		long endTime = System.currentTimeMillis();
		logger.debug("Consumer finished waiting for core server startup, waited {} millis", endTime - startTime);
	}
	
	public static void markServerIsLoaded() {
		// The flag only ever goes from false to true. The volatile write is what waiting consumers
		// observe.
		synchronized(MachineConsumer.class) {
			serverIsLoaded = true;			
		}
	}
	
	public void setConstraintManager(ConstraintManager constraintManager) {
		this.constraintManager = constraintManager;
	}

}
