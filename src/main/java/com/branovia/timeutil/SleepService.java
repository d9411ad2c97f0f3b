package com.branovia.timeutil;

/**
 * Puts clock reads and sleeping behind one interface, so time-dependent code can run on other
 * implementations.
 */
public interface SleepService {

	long currentTimeMillis();
	void sleep(long sleepMs, String intent);
}
