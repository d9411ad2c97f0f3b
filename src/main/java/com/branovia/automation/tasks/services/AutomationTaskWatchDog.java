/*
 * Fails agent task items that do not leave their waiting state by a deadline. watchTask stores a
 * config with deadline now plus a timeout, keyed by item id. The scheduled run scans those
 * configs, removes expired ones and hands each to processTimeout as the system user.
 * processTimeout reloads the item and returns early if it has already moved on. Otherwise it fails
 * the task's non-processed items, writes the timeout text as the item's output, and runs an
 * optional notifier. A second config map is only written and read through addWatchDogTaskConfig
 * and removeWatchDogTaskConfig.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.utils.AutomationTaskWatchDogTaskConfig;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.time.services.TimeService;
import com.branovia.event.AsyncContext;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.properties.BranoviaProperties;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AutomationTaskWatchDog {
	private static final Logger log = LoggerFactory.getLogger(AutomationTaskWatchDog.class);
	private final static String errorDescription = "Timed out getting task output"; //$NON-NLS-1$
	// keyed by agent task item id
	private final Map<Long, AutomationTaskWatchDogTaskConfig> watchingAfter = new ConcurrentHashMap<>();
	/**
	 * The timeout sweep never reads this map; it is kept apart from watchingAfter.
	 */
	private final Map<Long, AutomationTaskWatchDogTaskConfig> taskIdToWatchDogTaskConfigMap = new ConcurrentHashMap<>();
	/**
	 * This holds until init reads the property. While false, watchTask registers nothing and run
	 * does nothing.
	 */
	private boolean enabled = true;
	/**
	 * 1000 * 60 * 5 = 300000 ms, which is five minutes, until init replaces it.
	 */
	private long defaultCompletionTimeoutMilliSec = 1000l * 60 *5;

	@Autowired
	private ActivityService activityService;
	
	@Autowired
	private AutomationTaskActivityService automationTaskActivityService;
	
	@Autowired
	private BranoviaProperties branoviaProperties;
	
	@Autowired
	private AsyncContext asyncContext;

	@Autowired
	private TimeService timeService;

	@PostConstruct
	private void init() {
		enabled = branoviaProperties.getAutomationTaskWatchdogJobEnabled();
		// Seconds become milliseconds in long arithmetic, so 300 s gives 300000 ms.
		defaultCompletionTimeoutMilliSec = branoviaProperties.getAutomationTaskCompletionTimeoutSec() * 1000l;
	}
	

	public void addWatchDogTaskConfig(long taskItemId, AutomationTaskWatchDogTaskConfig watchDogTaskConfig) {
		taskIdToWatchDogTaskConfigMap.put(taskItemId,watchDogTaskConfig);
	}

	public AutomationTaskWatchDogTaskConfig removeWatchDogTaskConfig(long taskItemId) {
		return taskIdToWatchDogTaskConfigMap.remove(taskItemId);
	}


	/**
	 * This uses the default timeout and the QUEUED-only check, with no notifier.
	 */
	public void watchTask(Long agentTaskItemId) {
		watchTask(agentTaskItemId, defaultCompletionTimeoutMilliSec, false,null);
	}


	private void watchTask(Long agentTaskItemId, long completionTimeoutMilliSec, boolean failUnfinishedUnconditionally,Runnable timeoutNotifier) {
		if (!enabled) {
			log.debug("Task watchdog is disabled. Cannot watch for {}", agentTaskItemId);
			return;
		}
		
		// Re-watching an item replaces its earlier config, so the deadline restarts from now. For
		// example, now = 1000 with a 300000 ms timeout gives a deadline of 301000.
		unwatchTask(agentTaskItemId);
		log.debug("Watching task: {}", agentTaskItemId);
		watchingAfter.put(agentTaskItemId, new AutomationTaskWatchDogTaskConfig(failUnfinishedUnconditionally, timeService.readCurrentTimeMs()
			+ completionTimeoutMilliSec).setTimeoutNotifier(timeoutNotifier));
	}

	
	/**
	 * An item that is already watched keeps its existing deadline, flags and notifier.
	 */
	public void watchTaskIfNotAlreadyWatched(Long agentTaskItemId, long completionTimeoutMilliSec, boolean failUnfinishedUnconditionally, Runnable timeoutNotifier) {
		if (!watchingAfter.containsKey(agentTaskItemId)) {
			watchTask(agentTaskItemId, completionTimeoutMilliSec, failUnfinishedUnconditionally, timeoutNotifier);
		}
	}
	

	public AutomationTaskWatchDogTaskConfig unwatchTask(Long agentTaskItemId) {
		return watchingAfter.remove(agentTaskItemId);
	}

	/**
	 * The placeholders resolve to seconds, and the appended "000" turns them into milliseconds.
	 * The defaults give a 180000 ms first delay and 30000 ms from the end of one run to the start
	 * of the next.
	 */
	@Scheduled( initialDelayString = "${automation.task.watchdog.job.initial.delay.sec:180}000", fixedDelayString = "${automation.task.watchdog.job.interval.sec:30}000")
	public void run() {
		// Nothing is checked when disabled or when the product type is "JetAgent".
		if (!enabled || branoviaProperties.getProductType().equals("JetAgent")) {
			return;
		}

		try {
			log.debug("triggering automation.task.watchdog job");
			checkTimeouts();
			log.debug("automation.task.watchdog job is done");
		} catch (Exception ex) {
			log.warn("automation.task.watchdog job failed", ex);
		}
	}

	private void checkTimeouts() {
		long now = timeService.readCurrentTimeMs();

		// ConcurrentHashMap iteration is weakly consistent, so concurrent watch and unwatch calls
		// do not throw ConcurrentModificationException here.
		Iterator<Long> iter = watchingAfter.keySet().iterator();
		while (iter.hasNext()) {
			Long id = iter.next();
			AutomationTaskWatchDogTaskConfig automationTaskWatchDogTaskConfig = watchingAfter.get(id);
			// The entry can vanish between next() and get() if unwatchTask runs at the same time.
			if (automationTaskWatchDogTaskConfig == null) {
				continue;
			}
			// The deadline must be passed strictly: with a deadline of 301000, the item expires
			// only once now is 301001 or later.
			if (now > automationTaskWatchDogTaskConfig.getCompletionTimeout()) {
				asyncContext.runAsSystemUser(()-> processTimeout(id, automationTaskWatchDogTaskConfig));
				// The two-argument remove deletes only if the id still maps to this same config,
				// so a config re-registered meanwhile with a new deadline stays watched.
				watchingAfter.remove(id, automationTaskWatchDogTaskConfig);
			}
		}
	}

	private void processTimeout(Long agentTaskItemId, AutomationTaskWatchDogTaskConfig taskConfig) {
		try {

			AgentTaskItem agentTaskItem = activityService.getAgentTaskItemById(agentTaskItemId);
			if (agentTaskItem == null) {
				log.info("Watchdog: cannot find persisted agentTaskItem with ID: " + agentTaskItemId);
				return;
			}
			// In unconditional mode, any status that is not finished, including null, is failed.
			if (taskConfig.isFailUnfinishedUnconditionally()){
				AgentTaskItemStatus status = agentTaskItem.getStatus();
				if (status != null && status.isFinished()) {
					log.debug("Watchdog: removing finished task {} with status {}", agentTaskItem, agentTaskItem.getStatus());
					return;
				}
			}else if (!AgentTaskItemStatus.QUEUED.equals(agentTaskItem.getStatus())) {
				log.debug("Watchdog: released task {} with status {}", agentTaskItem, agentTaskItem.getStatus());
				return;
			}
			log.warn("Watchdog: agent task item timed out: {}", agentTaskItem);

			// This terminates all non-processed items of the item's whole task, not just this
			// item, marking them FAILED with the timeout text.
			activityService.terminateNonProcessedAgentTaskItems(agentTaskItem.getTask().getId(), errorDescription,
					AgentTaskItemStatus.FAILED);
			automationTaskActivityService.updateOutput(errorDescription, agentTaskItem.getId());
			Runnable timeoutNotifier = taskConfig.getTimeoutNotifier();
			// The notifier runs only after the failure is recorded. Its exceptions, like those of
			// the steps above, are caught and logged below.
			if (timeoutNotifier != null ) {
				timeoutNotifier.run();
			}
		} catch (Exception e) {
			log.error("Failed to complete automation task by timestamp", e);
		}
	}


}
