package com.branovia.es.data;

import com.branovia.es.config.SystemConfig;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * Holds how a script run is scheduled. The defaults are one execution, no first delay and a
 * 60-second interval. Chaining setters return this so several values can be set in one expression.
 */
public class ScriptScheduler implements Serializable {

    private int numberOfExecutions = 1;
    private int firstDelayInSec = 0;
    private int intervalInSec = (int) TimeUnit.MINUTES.toSeconds(1);
    private int timeoutInSec = 0;

    public ScriptScheduler() {
        // Reads the script timeout in minutes from the system config, passing 5, and converts it
        // to seconds. A value of 5 minutes gives a timeout of 300.
        int minutes = SystemConfig.getInstance().getScriptsTimeoutInMinutes(5);
        this.timeoutInSec = (int) TimeUnit.MINUTES.toSeconds(minutes);
    }

    public int getNumberOfExecutions() {
        return numberOfExecutions;
    }

    public int getFirstDelayInSec() {
        return firstDelayInSec;
    }

    public int getIntervalInSec() {
        return intervalInSec;
    }

    public int getTimeoutInSec() {
        return timeoutInSec;
    }

    public ScriptScheduler setNumberOfExecutions(int numberOfExecutions) {
        this.numberOfExecutions = numberOfExecutions;
        return this;
    }

    public ScriptScheduler setFirstDelayInSec(int firstDelayInSec) {
        this.firstDelayInSec = firstDelayInSec;
        return this;
    }

    public ScriptScheduler setIntervalInSec(int intervalInSec) {
        this.intervalInSec = intervalInSec;
        return this;
    }

    public ScriptScheduler setTimeoutInSec(int timeoutInSec) {
        this.timeoutInSec = timeoutInSec;
        return this;
    }
}
