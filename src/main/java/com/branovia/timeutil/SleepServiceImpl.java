/*
 * Wraps the system clock and Thread.sleep behind SleepService; an interrupted sleep returns early
 * after logging the caller's intent.
 */
package com.branovia.timeutil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepServiceImpl implements SleepService {

	private static final Logger logger = LoggerFactory.getLogger(SleepServiceImpl.class);
	
	@Override
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	@Override
	public void sleep(long sleepMs, String intent) {
		
		try {
			// A negative sleepMs throws IllegalArgumentException, which is not caught here.
			Thread.sleep(sleepMs);
		} catch (InterruptedException e) {
			logger.warn("Interrupted while waiting for " + intent);
			// Re-sets the interrupt flag, which catching InterruptedException cleared, so callers
			// can still detect the interruption.
			Thread.currentThread().interrupt();
		}
	}
	
}
