/*
 * Lazily creates one process-wide holder of a daemon Timer named CoreServerTimer, so scheduled
 * tasks never keep the JVM alive. Tasks repeat with fixed delay via Timer.schedule.
 */
package com.branovia.es.sm;

import java.util.Timer;
import java.util.TimerTask;

public class CoreServerTimer {

    private static volatile CoreServerTimer coreServerTimer;

    public static CoreServerTimer getInstance() {
        if (coreServerTimer == null){
            createInstance();
        }

        return coreServerTimer;
    }

    /**
     * Double-checked locking on a volatile field ensures that concurrent callers create only one
     * instance.
     */
    public static CoreServerTimer createInstance(){
	    if (coreServerTimer == null) {
            synchronized (CoreServerTimer.class){
    	        if (coreServerTimer == null) {
    	        	coreServerTimer = new CoreServerTimer();
    	        }
            }
	    }

        return coreServerTimer;
	}

	Timer timer = new Timer("CoreServerTimer", true);

	public void schedule(TimerTask task, long delay, long period)
	{
		timer.schedule(task, delay, period);
	}

}
