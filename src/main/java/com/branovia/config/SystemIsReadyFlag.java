package com.branovia.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A boolean flag telling whether the system is initialized and ready with all beans,
 * or not.
 *
 */
public final class SystemIsReadyFlag {
	private static final Logger logger = LoggerFactory.getLogger(SystemIsReadyFlag.class);
	/**
	 * volatile, so a change made by one thread is seen by readers on other threads without
	 * locking.
	 */
	private static volatile boolean ready = false;

	private SystemIsReadyFlag() {
	}

	public static boolean isReady() {
		return ready;
	}

	public static void setReady () {
		logger.info("System is ready!");
		setReady(true);
	}

	/**
	 * The only way back to false. Nothing else resets the flag once setReady has run.
	 */
	public static void setNotReadyForTesting() {
		logger.info("System is being set to \"not ready\" state, for testing.");
		setReady(false);
	}

	private static void setReady(boolean ready) {
		SystemIsReadyFlag.ready = ready;
	}

}
