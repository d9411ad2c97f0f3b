package com.branovia.automation.tasks.utils;

public class AutomationTaskWatchDogTaskConfig {

	private final boolean failUnfinishedUnconditionally; // should finish all uncompleted task items regardless whether the
	// activity was finished or not
	private final long completionTimeout; // time since activity start when uncompleted task items should be
	// finished
	private Runnable timeoutNotifier; // custom task to run after timeout

	public AutomationTaskWatchDogTaskConfig(boolean failUnfinishedUnconditionally, long completionTimeout) {
		this.failUnfinishedUnconditionally = failUnfinishedUnconditionally;
		this.completionTimeout = completionTimeout;
	}

	/**
	 * Returns this so the call can be chained after the constructor. This is the only field that
	 * can change after construction.
	 */
	public AutomationTaskWatchDogTaskConfig setTimeoutNotifier(Runnable timeoutNotifier) {
		this.timeoutNotifier = timeoutNotifier;
		return this;
	}

	/**
	 * Null if setTimeoutNotifier was never called.
	 */
	public Runnable getTimeoutNotifier() {
		return timeoutNotifier;
	}

	public boolean isFailUnfinishedUnconditionally() {
		return failUnfinishedUnconditionally;
	}

	public long getCompletionTimeout() {
		return completionTimeout;
	}
}
