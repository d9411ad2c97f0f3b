/*
 * Paces remote commands per vCenter key. Each key stores a call period derived from a
 * calls-per-minute rate and the time at which its next call may start. Callers count a command,
 * count it and sleep until their slot, or read the delay and prepay several slots. All of these
 * run under that key's own ScheduleData lock through callSyncedOnScheduleData. setCallRate or
 * replaceCallRate must create the entry first, and keys without a rate are not paced. Both count
 * and countAndWait also mark meters.
 */
package com.branovia.worker.drivers.vsphere.client;

import com.branovia.metrics.BranoviaMetrics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VSphereScheduler {

	private static final Logger logger = LoggerFactory.getLogger(VSphereScheduler.class);
	
	/**
	 * Number of 100 ms polls getScheduledData makes for a missing key, about one second in all.
	 */
	private static final int WAIT_MULT_FOR_100MS = 10;
	
	/**
	 * How far behind now the next slot may lag, so idle time beyond it earns no credit. With 1000
	 * and a 500 ms period, three calls after idling start without delay and the fourth waits 500
	 * ms.
	 */
	private int backWindowMs = 0;
	
	//Rate is given in number of calls / min and kept as the period of one call
    private class ScheduleData {
    	/**
    	 * Zero means unpaced, and callSyncedOnScheduleData then skips the entry.
    	 */
    	int oneCallPeriodInMillis = 0;
    	long scheduledCallTime;
    	/**
    	 * Slots already paid for by calcDelayAndReserve and not yet used by later counts.
    	 */
    	int reserved = 0;
    	
    	/**
    	 * A null rate leaves the period and scheduledCallTime at zero, so the key exists but is
    	 * not paced.
    	 */
    	ScheduleData(Integer callRateCallsPerMin) {
    		if (callRateCallsPerMin != null) {
    			setOneCallPeriodInMillis(callRateCallsPerMin);
    			scheduledCallTime = System.currentTimeMillis();
    		}
    	}
    	
    	/**
    	 * Converts calls per minute to milliseconds per call: 120 gives 1000 / 2 = 500, and 7
    	 * gives 8571 after truncation.
    	 */
    	public void setOneCallPeriodInMillis(Integer callRateCallsPerMin) {
        	double rateAsDouble = callRateCallsPerMin.intValue();
        	oneCallPeriodInMillis = (int) (1000 / (rateAsDouble / 60));
    	}
    	
    }
	private Map<String, ScheduleData> scheduleDataMap = Collections.synchronizedMap(new HashMap<>());
	
    @Autowired
    BranoviaMetrics branoviaMetrics;

    public void count(String vCenter, String eventName) {
    	saveMetrics(vCenter, eventName);
    	callSyncedOnScheduleData(vCenter, (vCnt, scheduleData) -> 
    				countNotSync(scheduleData, 1) );
    }
    
    public Long calcDelay(String vCenter) {
    	return callSyncedOnScheduleData(vCenter, this::calcDelayNotSync);
    }
    
    /**
     * Returns the delay, advances the schedule by reserve periods in one step, then stores reserve
     * as credit. With 3 reserved, the next two counts leave the schedule alone and the third
     * advances it.
     */
    public Long calcDelayAndReserve(String vCenter, int reserve) {
    	return callSyncedOnScheduleData(vCenter, (vCnt, scheduleData) -> {
					Long delay = calcDelayNotSync(vCnt, scheduleData);
					countNotSync(scheduleData, reserve);
					scheduleData.reserved += reserve;
					return delay;
					} );
    }
    
    public void countAndWait(String vCenter, String eventName) {
    	saveMetrics(vCenter, eventName);
        // The slot is computed and claimed under the lock, but the sleep happens outside it so
        // other threads can claim later slots meanwhile.
        Long sleepTime = callSyncedOnScheduleData(vCenter, 
        							(vCnt, scheduleData) -> {
        								Long delay = calcDelayNotSync(vCnt, scheduleData);
        								countNotSync(scheduleData, 1);
        								return delay;
        							});

        if (sleepTime != null) {
        	try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and returns without finishing the wait.
				Thread.currentThread().interrupt();
			}
        }
    }
    
    public void setCallRate(String vCenter, Integer rateCallsPerMin) {
    	ScheduleData scheduleData = scheduleDataMap.get(vCenter);
    	// Updating an existing entry keeps its scheduledCallTime and reserved count, and a null
    	// rate here turns pacing off.
    	if (scheduleData == null) {
    		scheduleDataMap.put(vCenter, new ScheduleData(rateCallsPerMin));
    	} else if (rateCallsPerMin != null) {
    		scheduleData.setOneCallPeriodInMillis(rateCallsPerMin);
    	} else {
    		scheduleData.oneCallPeriodInMillis = 0;
    	}
    }
    
    /**
     * Unlike setCallRate, this always starts a fresh entry: the next slot becomes now and any
     * reserved credit is dropped.
     */
    public void replaceCallRate(String vCenter, Integer rateCallsPerMin) {
		scheduleDataMap.put(vCenter, new ScheduleData(rateCallsPerMin));
    }

	public int getBackWindowMs() {
		return backWindowMs;
	}

	public void setBackWindowMs(int backWindowMs) {
		this.backWindowMs = backWindowMs;
	}

	private Long calcDelayNotSync(String vCenter, ScheduleData scheduleData) {
		Long delay = scheduleData.scheduledCallTime - System.currentTimeMillis();
		
		if (delay <= 0) {
			delay = null;
		}

		if ((delay != null) && (logger.isDebugEnabled())) {
			logger.debug("Command execution delay: {} ms", delay);
		}

		// Records only the wait beyond one period, so a delay of 700 with a period of 500 reports
		// 200, and no wait reports 0.
		branoviaMetrics.addDelay(vCenter, delay == null ? 0 : (delay - scheduleData.oneCallPeriodInMillis));
    	
    	return delay;
	}

	private Long callSyncedOnScheduleData(String vCenter, BiFunction<String, ScheduleData, Long> func) {
		Long result = null;
    	ScheduleData scheduleData = getScheduledData(vCenter);
    	// Keys still missing after polling, or with period zero, return null without running func,
    	// and callers treat that as no delay.
    	if ((scheduleData != null) && (scheduleData.oneCallPeriodInMillis != 0)) {
    		// Locking the per-key entry rather than the map lets different vCenters proceed in
    		// parallel.
    		synchronized (scheduleData) {
    			result = func.apply(vCenter, scheduleData);
    		}
    	}
    	return result;
	}

	private ScheduleData getScheduledData(String vCenter) {
    	ScheduleData scheduleData = scheduleDataMap.get(vCenter);
    	
    	for(int i = 0; (scheduleData == null) && (i < WAIT_MULT_FOR_100MS); i++) {
        	try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			scheduleData = scheduleDataMap.get(vCenter);
    	}
    	return scheduleData;
	}
	
    private void saveMetrics(String vCenter, String eventName) {
		branoviaMetrics.getMeter(
				this.getClass(), vCenter + ":" + eventName).mark();
		branoviaMetrics.getMeter(
				this.getClass(), vCenter + ":TOTAL").mark();
    }
    
    private Long countNotSync(ScheduleData scheduleData, int amount) {
		scheduleData.reserved -= amount;
		
		// While reserved credit remains, the call was prepaid and the schedule does not move; a
		// negative balance is reset to zero.
		if (scheduleData.reserved > 0) {
			return null;
		} else {
			scheduleData.reserved = 0;
		}

		if (logger.isDebugEnabled()) {
            logger.debug("vCenter command counted");
        }

    	long currentTime = System.currentTimeMillis();
    	// Clamps a stale slot to now minus backWindowMs before adding amount periods.
    	if (scheduleData.scheduledCallTime < (currentTime - backWindowMs)) {
    		scheduleData.scheduledCallTime = currentTime - backWindowMs;
    	}
    	scheduleData.scheduledCallTime += amount * scheduleData.oneCallPeriodInMillis;
    	return null;
    }
}
