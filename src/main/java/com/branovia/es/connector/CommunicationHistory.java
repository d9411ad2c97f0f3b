/*
 * Keeps the last ten communication results in a bounded cyclic collection; once full, the oldest
 * is dropped. Each entry holds an exception, or null for success, plus the time it was created.
 * Callers read the newest entry or count recent successes.
 */
package com.branovia.es.connector;

import com.branovia.utils.CyclicBoundCollection;

import java.util.Date;

public class CommunicationHistory {
	//How many reports are remembered before the oldest is forgotten
	private static final int MAX_STORED_HISTORY_SIZE = 10; 
	
	/*
	 * Object representing a report for history purpose
	 */
	public class CommunicationHistoryRaw {
		Exception exception;
		/**
		 * Stamped when the entry is built, i.e. at addHistory time, not when the action ran.
		 */
		Date reportTime = new Date();
		
		CommunicationHistoryRaw(Exception exception) {
			this.exception = exception;
		}
	}
	private CyclicBoundCollection<CommunicationHistoryRaw> historyQ = new CyclicBoundCollection<>(CommunicationHistory.MAX_STORED_HISTORY_SIZE);

	
	/*
	 * Adds another action result to history; a null exception marks a success
	 */
	public void addHistory(Exception exception) {
		historyQ.add(new CommunicationHistoryRaw(exception));
	}

	public CommunicationHistoryRaw getLatest() {
		// Newest entry, or null when nothing was added; the two getters below check for that.
		return historyQ.peekLast();
	}
	
	public Exception getLatestException() {
		CommunicationHistoryRaw raw = getLatest();
		
		if (null == raw) {
			return null;
		}
		
		return raw.exception;
	}
	
	public Date getLatestExceptionDate() {
		CommunicationHistoryRaw raw = getLatest();
		
		if (null == raw) {
			return null;
		}
		
		return raw.reportTime;
	}
	
	public String toString() {
		StringBuilder stream = new StringBuilder();
		stream.append("[CommunicationHistory\n");
		
		for (CommunicationHistoryRaw raw : historyQ) {
			if (raw == null) {
				continue;
			}
			stream.append(raw.toString()).append("\n");
		}
		
		stream.append("]");
		return stream.toString();
	}

    /**
     * Counts null-exception entries younger than durationMili, looking only at the stored ten. For
     * example, with 60000 ms, successes 10 s and 70 s old count 1. An entry exactly 60000 ms old
     * is excluded by the strict comparison.
     */
    public long getSuccessfullActionCountInDuration(long durationMili) {
        long count = 0;
        long timeNow = new Date().getTime();
        for (CommunicationHistoryRaw raw : historyQ) {
            boolean wasSuccess = raw.exception == null;
            boolean isInTimeframe = (timeNow - raw.reportTime.getTime()) < durationMili;

            if (wasSuccess && isInTimeframe) {
                count++;
            }
        }
        
        return count;
    }
    
    public boolean hasSuccessfullyConnectedInMilis(long protocolInUseDurationInMilis) {
        return (getSuccessfullActionCountInDuration(protocolInUseDurationInMilis) > 0);
    }
}
