/*
 * Runs one request against a virtual link. It first takes any heavy-operation constraints: a
 * global one, plus a per-host one when the host name is not blank. It then tries drivers in turn
 * until one executes the request. On success it publishes the protocol of the first driver that
 * connected recently. Otherwise it releases whatever constraints it took and lets
 * CommandRetryCheck either re-queue the request on the server or report a failure through the
 * server's commandProgress. The constraint-hit flag and rate-limit delay recorded while trying
 * drivers feed that retry decision, and isYieldProcessing tells the caller afterwards whether the
 * request was re-queued.
 */
package com.branovia.es.connector;

import com.branovia.es.config.SystemConfig;
import com.branovia.es.constraints.Resource;
import com.branovia.es.constraints.ResourcesHandle;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.CommandResult;
import com.branovia.es.data.ResultTypeEnum;
import com.branovia.es.exceptions.CommandFailedOnDriverException;
import com.branovia.es.logging.MdcHelper;
import com.branovia.es.sm.BaseVlinkState;
import com.branovia.es.sm.RequestState;
import com.branovia.es.vlink.Driver;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandProcessor {
	
	private BaseVlinkState server;
	private RequestState vlinkCommands = null;
	static final long DEFAULT_PROTOCOL_IN_USE_DURATION_MILIS = TimeUnit.MINUTES.toMillis(5);
	/**
	 * These flags record which constraints this processor holds; the release methods clear them
	 * only after finding the matching resource, so a release is attempted at most once per
	 * acquisition.
	 */
	private boolean acquiredHostConstraint = false;
	private boolean acquiredHeavyLoadConstraint = false;

	/**
	 * Set at construction, so the durations logged later include any wait between construction and
	 * process.
	 */
	private long commandStartTime = System.currentTimeMillis();
	private DriverFactory driverFactory = null;
	/**
	 * Set either when this class fails to acquire its own constraint or when a driver reports
	 * FAILED_AQUIRING_CONSTRAINT; CommandRetryCheck then uses a constraint yield time and skips
	 * its timeout check.
	 */
	private boolean commandEncounterConstraint = false;

	private boolean isYieldProcessing = false;
	/**
	 * Stays null unless a driver hit its rate limit; a non-null value makes CommandRetryCheck
	 * retry after exactly this delay instead of scanning driver suspensions.
	 */
	private Long commandExecutionDelay = null;
	
	private static final Logger logger = LoggerFactory.getLogger(CommandProcessor.class);

	/**
	 * Constructs processor for single request state
	 * @param server
	 * @param vlinkCommands
	 */
	public CommandProcessor(BaseVlinkState server, RequestState vlinkCommands) {
		this.server = server;
		this.vlinkCommands = vlinkCommands;
		assert(server != null);
		assert(vlinkCommands != null);
		driverFactory = server.getDriverFactory();
	}

	public void process() {
		try (MdcHelper mdc = MdcHelper.get()) {
			mdc.setCommandContext(vlinkCommands);
			try {
				ExecutionStatistics.getInstance().countAnotherRun(server.getVlinkId());
				// The && chain short-circuits: if the global constraint is refused, the host
				// constraint is never requested, and no driver is tried unless both succeed.
				if (acquireHeavyLoadOperationConstraintIfNeeded() && acquireHostConstraintIfNeeded() && 
						executeCommand()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Finished command after total {} ms", vlinkCommands.getTiming().getTotalCommunicationAndDelayTimeInMili());
					}
					calculateProtocolInUse();
					return;
				}
			} 
			catch (RuntimeException e)
			{
				releaseHeavyLoadOperationConstraintIfAcquired();
				releaseHostConstraintIfAcquired();
				failCommandsDueToException(e);
				return;
			}
			// Reached when a constraint was refused or no driver executed the request; constraints
			// are released first so a re-queued request does not hold them while it waits.
			try {
				releaseHeavyLoadOperationConstraintIfAcquired();
				releaseHostConstraintIfAcquired();
				yieldOrFailCommand(commandExecutionDelay);
			} catch (RuntimeException e)
			{
				// A failure inside the retry or fail path itself is reported as an internal
				// problem instead of escaping process.
				handleUnexpectedInternalProcessingException(e);
			}
		}
	}

	private boolean executeCommand() {
		Iterable<Driver> driversForCommand = null;
		vlinkCommands.getTiming().communicationProcessStart();

		if (vlinkCommands.isUserGeneratedCommandAndFirstExecution()) {
			driversForCommand = driverFactory.getDriversOrderByPriorityForCommand(vlinkCommands);
		} else {
			driversForCommand = driverFactory.getNotSuspendedDriversForCommand(vlinkCommands);
		}
		// The first driver whose execution succeeds ends the loop; refusals and communication
		// failures fall through to the next driver in the factory's order.
		for (Iterator<Driver> it = driversForCommand.iterator(); it.hasNext();) {
			Driver driver = it.next();
			if (executeCommandVia(driver))
			{
				return true;
			}
		}
		return false;
	}

	private void releaseHeavyLoadOperationConstraintIfAcquired()
	{
		if (! acquiredHeavyLoadConstraint) {
			return;
		}
		Resource resource = getGeneralResourceFor(vlinkCommands);
		if (resource != null) {
			ResourcesHandle handle = vlinkCommands.getCommandHandle();
			// A null handle is treated as already released, but the flag is still cleared so no
			// later release is attempted.
			if (! wasAlreadyReleased(handle)) {
				handle.release(resource);
			}
			acquiredHeavyLoadConstraint = false;
		}
	}

	private boolean wasAlreadyReleased(ResourcesHandle handle) {
		return handle == null;
	}

	private void releaseHostConstraintIfAcquired() {
		if (! acquiredHostConstraint) {
			return;
		}
		Resource resource = getNeededHostResourceFor(vlinkCommands);
		if (resource != null) {
			ResourcesHandle handle = vlinkCommands.getCommandHandle();
			if (! wasAlreadyReleased(handle)) {
				handle.release(resource);
			}
			acquiredHostConstraint = false;
		}
	}

	private boolean acquireHeavyLoadOperationConstraintIfNeeded() {
		Resource resource = getGeneralResourceFor(vlinkCommands);
		if (resource == null)
		{
			return true;
		}
		ResourcesHandle handle = vlinkCommands.getCommandHandle();
		// A refusal marks the request as constrained, which CommandRetryCheck treats as a reason
		// to re-insert it rather than time it out.
		if (handle.acquire(resource)) {
			acquiredHeavyLoadConstraint = true;
		} else {
			logger.debug("Could not acquire global constraint ");
			acquiredHeavyLoadConstraint = false;
			commandEncounterConstraint = true;
		}
		return acquiredHeavyLoadConstraint;
	}

	private Resource getGeneralResourceFor(RequestState vlinkCommands) {
		if (! heavyLoad(vlinkCommands)) {
			return null;
		}
		// Every heavy request uses this same name with an empty value, unlike the host resource,
		// which carries the virtual host name.
		return new Resource("constraint.heavy-operations.concurrent","");
	}

	private boolean acquireHostConstraintIfNeeded() {
		Resource resource = getNeededHostResourceFor(vlinkCommands);
		if (resource == null)
		{
			return true;
		}
		ResourcesHandle handle = vlinkCommands.getCommandHandle();
		if (handle.acquire(resource)) {
			acquiredHostConstraint = true;
			return true;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Could not acquire constraint on host {}", server.getVirtualHostName());
		}
		acquiredHostConstraint = false;		
		commandEncounterConstraint = true;
		return false;
	}

	private Resource getNeededHostResourceFor(RequestState commands) {
		if (! heavyLoad(commands)) {
			return null;
		}
		// With a blank host name no host resource is built, so acquireHostConstraintIfNeeded
		// returns true without touching the handle.
		if (StringUtils.isBlank(server.getVirtualHostName())) {
			return null;
		}
		return new Resource("constraint.host.concurrent",server.getVirtualHostName());
	}

	private boolean heavyLoad(RequestState commands) {
		// A null action counts as not heavy, so neither constraint is needed.
		return commands.getAction() != null && commands.getAction().isHeavy();
	}

	private boolean executeCommandVia(Driver driver) {

		//try to execute the command via the driver
		try {

			try (MdcHelper mdc = MdcHelper.get()) {
				mdc.setDriverContext(driver);
				if (logger.isDebugEnabled()) logger.debug("Starting command on driver");

				Driver.NonExecutionReason nonExecutionReason = driver.execute(vlinkCommands, server);
				// A null reason means the driver executed the request. Any reason other than the
				// two handled cases changes no state, and the next driver is tried.
				if (nonExecutionReason == null) {
					logFinishCommand();
					return true;
				} else {
					switch (nonExecutionReason) {
					case FAILED_AQUIRING_CONSTRAINT : {
						commandEncounterConstraint = true; 
						break;
					}
					// If several drivers hit their rate limit, the delay from the last one tried
					// is the one kept.
					case REACHED_RATE_LIMIT : commandExecutionDelay = driver.getCommandDelay();
					break;
					}
				}
			}

		} catch (CommandFailedOnDriverException communicationException) {
			// Only this exception type is absorbed here; CommandRetryCheck later reads each
			// driver's last exception to choose what to report.
			if(logger.isDebugEnabled()) logger.debug("Encountered communication exception: {}", communicationException.getMessage());			
		}
		return false;
	}

	/**
	 *  sets protocol in use based on SUCCESSES and has connected successfully
	 */
	private void calculateProtocolInUse() {
		// The first driver, in getAllDrivers order, that connected within the configured window is
		// published; the default is 5 minutes, i.e. 300000 ms. If none qualifies, the protocol in
		// use is left unchanged.
		for (Driver driver : driverFactory.getAllDrivers()) {
			long protocolInUseDurationInMilis = SystemConfig.getInstance().getProtocolInUseDurationInMilis(DEFAULT_PROTOCOL_IN_USE_DURATION_MILIS);
			if (driver.hasSuccessfullyConnectedInTheLastMilis(protocolInUseDurationInMilis)) {
				server.setAndPublishProtocolInUse(driver.getDriverType().name());
				// a worker protocol was found - exiting
				return;
			}
		}
	}

	private void yieldOrFailCommand(Long delay) {
		CommandRetryCheck commandRetry = new CommandRetryCheck(driverFactory, vlinkCommands, server.getProtocolInUse(), commandEncounterConstraint);
		commandRetry.handleNotHandledCommand(delay);
		if (! commandRetry.isShouldRetry()) {
			CommandFailedOnDriverException exception = commandRetry.getMostAppropriateDriverExceptionToReport();
			failCommandsDueToException(exception);
			return;
		}
		// Closes the timing window opened in executeCommand before the request goes back on the
		// queue with the computed interval.
		vlinkCommands.getTiming().communicationProcessEnd();
		server.reInsertToQueue(commandRetry.getRetryIntervalMillis(), vlinkCommands);
		setYieldProcessing(true);
	}

	private void failCommandsDueToException(RuntimeException exception) {
		// Failed GET_STATUS commands are counted separately and logged at debug level; all other
		// failures are logged at info level.
		if (ActionTypeEnum.GET_STATUS.equals(vlinkCommands.getAction())) {
			ExecutionStatistics.getInstance().countAnotherFailedStatusCommand();
			logger.debug("About to fail on {}: {}", exception.getClass().getSimpleName(), exception.getMessage());
		} else {
			ExecutionStatistics.getInstance().countAnotherFailedNonStatusCommand();
			logger.info("About to fail on {}: {}", exception.getClass().getSimpleName(), exception.getMessage());
		}
		VlinkError vlinkError = new VlinkError(exception); 
		server.commandProgress(vlinkCommands, new CommandResult(ResultTypeEnum.Failed, vlinkError));
	}

	private void handleUnexpectedInternalProcessingException(Exception e) {
		try {
			long commandEndTime = System.currentTimeMillis();
			// Both branches report an INTERNAL_PROBLEM failure; the null check only decides
			// whether the command count can be logged.
			if (vlinkCommands.getVLinkCommandList() != null) {
				logger.error("process command error list size {}  after {} ms due to {}", new Object[] { vlinkCommands.getVLinkCommandList().size(), (commandEndTime - commandStartTime) + "",
						e.getMessage()});
				logger.error("@@@@ TEST error exp @@@@", e);
				VlinkError vlinkError = new VlinkError(e,VlinkError.Error.INTERNAL_PROBLEM);
				server.commandProgress(vlinkCommands, new CommandResult(ResultTypeEnum.Failed, vlinkError));
			} else {
				logger.error("process command error  after {} ms due to {}", new Object[] { (commandEndTime - commandStartTime) + "", e.getMessage(), e });
				logger.error("@@@@ TEST error exp @@@@", e);
				VlinkError vlinkError = new VlinkError(e,VlinkError.Error.INTERNAL_PROBLEM);
				server.commandProgress(vlinkCommands, new CommandResult(ResultTypeEnum.Failed, vlinkError));
			}
		} catch (Exception innerExp) {
			// Any failure while reporting is logged and swallowed, so this handler never throws.
			logger.error("handleProcessingException: error in exception handling ", innerExp);
		}
	}

	private void logFinishCommand() {
		long commandEndTime = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {
			logger.debug("back from command execute after {} ms", (commandEndTime - commandStartTime));
		}
	}

	/**
	 * True only after yieldOrFailCommand re-queued the request; nothing sets it back to false.
	 */
	public boolean isYieldProcessing() {
		return isYieldProcessing;
	}

	private void setYieldProcessing(boolean isYieldProcessing) {
		this.isYieldProcessing = isYieldProcessing;
	}


}
