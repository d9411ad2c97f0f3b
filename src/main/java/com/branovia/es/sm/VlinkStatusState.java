/*
 * Tracks when one link last reported status, how many status commands in a row have failed, and
 * when the next status command should run. calculateNextStatusScheduleTime turns that state into a
 * delay and keeps the resulting date only if it is earlier than the pending one or the pending one
 * has passed. Extra safety time slots can be registered with addSafetyTimeSlot.
 * statusCommandShouldBeAdded later consumes a matching slot and says whether a status command
 * belongs in it. The counter is atomic, the dates are volatile and the slots live in a
 * synchronized collection, so the methods can be called from different threads.
 */
package com.branovia.es.sm;

import com.branovia.es.config.SystemConfig;
import com.branovia.es.data.ActionTypeEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class VlinkStatusState implements Serializable{
	private static final long serialVersionUID = -8644513561337941896L;
	/**
	 * Consecutive failed status commands; it is the exponent of the retry backoff, and
	 * statusReceived or clearErrors puts it back to zero.
	 */
	private AtomicInteger statusCmdErrorCounter = new AtomicInteger(0);
	private volatile Date lastStatusDate;
	private volatile Date nextScheduledStatusDate;
	/**
	 * Latest date handed out by either the scheduler or addSafetyTimeSlot;
	 * statusCommandShouldBeAdded compares a consumed slot against it.
	 */
	private volatile Date nextScheduledOrSafetySlotDate;
	private Collection<Date> safetyTimeSlots = Collections.synchronizedCollection(new LinkedList<Date>());
	
	public enum ADD_COMMAND_RESULT { SAFETY_SLOT_SKIPPED, SAFETY_SLOT_ADD, NO_SAFETY_SLOT };
	
	public void clearErrors() {
		this.statusCmdErrorCounter.set(0);
	}
	
	public void statusFailed() {
		this.statusCmdErrorCounter.incrementAndGet();
	}
	
	/**
	 * Resetting the counter together with the date restarts the backoff from the base delay.
	 */
	public void statusReceived() {
		this.lastStatusDate = new Date();
		this.statusCmdErrorCounter.set(0);
	}

	public int getStatusCmdErrorCounter() {
		return this.statusCmdErrorCounter.get();
	}
	
	public Date getLastStatusDate() {
		return this.lastStatusDate;
	}

	//schedule slots are in the future and have a millisecond resolution
	public Date calculateNextStatusScheduleTime(ActiveRequestsManager activeRequestManager, boolean vlinkInstalledOnServer) {
		long delay = calculateNextStatusDelay(activeRequestManager, vlinkInstalledOnServer);
		Date nextStatusTime = new Date(delay + getCurrentTime());
		// A new time replaces the pending one only if nothing is pending, the pending time is now
		// or past, or the new time is earlier; otherwise null tells the caller to keep the
		// existing schedule.
		if ((nextScheduledStatusDate == null) || (nextScheduledDateInThePast() || nextStatusTime.before(nextScheduledStatusDate))) {
			this.nextScheduledStatusDate = nextStatusTime;
			this.nextScheduledOrSafetySlotDate = nextStatusTime;
			return nextStatusTime;
		}
		return null;
	}

	private boolean nextScheduledDateInThePast() {
		// A value of zero counts as past, so a pending date exactly equal to now is replaced.
		return nextScheduledStatusDate.compareTo(new Date(getCurrentTime())) <= 0;
	}

	public Date getNextScheduledStatusDate() {
		return this.nextScheduledStatusDate;
	}
	
	/**
	 * All time arithmetic in this class reads the clock through this method, so overriding it
	 * changes every computed date.
	 */
	protected long getCurrentTime() {
		return System.currentTimeMillis();
	}
	
	private long calculateNextStatusDelay(ActiveRequestsManager activeRequestManager, boolean vlinkInstalledOnServer) {
		long delay;
		// The very first status is sent at once with no delay.
		if (isFirstStatus()) {
			delay = 0;
		} else {
			SystemConfig systemConfig = SystemConfig.getInstance();
			if (activeRequestManager.hasNonStatusActiveRequests()) {
				if (filesListOrFileContentIn(activeRequestManager.getAllActionsInProcess())) {
					// The configured values are in seconds and are multiplied by 1000 to give
					// milliseconds.
					delay = systemConfig.getDelayedTimeAfterLogCommand(1) * 1000;
				} else {
					delay = systemConfig.getDelayedTimeAfterCommand(5) * 1000;
				}
			} else {
				int delayedTimeAfterStatus = systemConfig.getDelayedTimeAfterStatusInSecs(40);
				double randomValue = 1.0D;
				if (!vlinkInstalledOnServer) {
					delayedTimeAfterStatus = systemConfig.getDelayedTimeAfterStatusForNoVlinkMachinesInSecs((int) TimeUnit.MINUTES.toSeconds(5));
					randomValue = Math.random() + 1;
				}
				
				double multiplier = systemConfig.getFailedStatusRetryMultiplier(2.0D);
				int maxDelay = systemConfig.getStatusMaxPeriodMs((int) TimeUnit.MINUTES.toMillis(10));
				// The delay is base seconds × multiplier^errors × 1000 × randomValue. If the
				// config returns 40, 2.0 and 600000, then 2 errors give 40 × 4 × 1000 = 160000 ms,
				// and 4 errors give 640000 ms, which is capped to 600000. Without the local
				// install, randomValue lies in [1, 2), which spreads 300 s out to 300000–600000
				// ms. A huge power saturates the long cast, and the cap still applies.
				delay = (long) ((delayedTimeAfterStatus	* Math.pow(multiplier, statusCmdErrorCounter.get())) * 1000 * randomValue);
				if (delay > maxDelay) {
					delay = maxDelay;
				}
			}
		}
		return delay;
	}

	/**
	 * Checks whether the action list has any action of FILE_CONTENT, FILES_LIST or CONNECTOR_DATA_PACKAGE.
	 * @param allActionsInProcess - list of actions.
	 */
	private boolean filesListOrFileContentIn(List<ActionTypeEnum> allActionsInProcess) {
		return allActionsInProcess.contains(ActionTypeEnum.FILE_CONTENT) || allActionsInProcess.contains(ActionTypeEnum.FILES_LIST) || allActionsInProcess.contains(ActionTypeEnum.CONNECTOR_DATA_PACKAGE);
	}

	private boolean isFirstStatus() {
		// After a failure the counter is above zero, so the backoff branch applies even though no
		// status has ever arrived.
		return (this.lastStatusDate == null) && (statusCmdErrorCounter.get() == 0);
	}

	public void setLastStatusCollected(Date lastStatusCollected) {
		// Unlike statusReceived, this does not reset the error counter.
		this.lastStatusDate = lastStatusCollected;
	}

	public ADD_COMMAND_RESULT statusCommandShouldBeAdded(Date timeSlot) {
		// Iterating a synchronized collection requires holding its lock. The method returns
		// straight after remove, so the loop never goes on with a changed collection.
		synchronized (safetyTimeSlots) {
		for(Date safetySlot : safetyTimeSlots) {
			if (safetySlot.equals(timeSlot)) {
				this.safetyTimeSlots.remove(safetySlot);
				// Only the first equal slot is removed. A later scheduled or safety date makes
				// this slot redundant. Otherwise this was the latest slot, and the caller should
				// put a status command in it.
				if (nextScheduledOrSafetySlotDate.after(timeSlot)) {
					//next scheduled is bigger, only remove this event
					return ADD_COMMAND_RESULT.SAFETY_SLOT_SKIPPED;
				} else {
					//event is the last one on the list, rescheduled next one in this slot
					return ADD_COMMAND_RESULT.SAFETY_SLOT_ADD;
				}
			}
		}
		}
		return ADD_COMMAND_RESULT.NO_SAFETY_SLOT;
	}

	public VlinkStatusState addSafetyTimeSlot(Date timeSlot) {
		this.safetyTimeSlots.add(timeSlot);
		// Each added slot overwrites the latest date, whatever its order relative to the one it
		// replaces.
		this.nextScheduledOrSafetySlotDate = timeSlot;
		return this;
	}

	public boolean hasSafetyTimeSlots() {
		return !safetyTimeSlots.isEmpty();
	}
}
