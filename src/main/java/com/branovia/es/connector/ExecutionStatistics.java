/*
 * Holds process-wide execution counters behind a single static instance from getInstance. Numeric
 * counters are AtomicIntegers so increments need no lock. The per-vlink run counts live in a plain
 * HashMap that is only changed inside the synchronized countAnotherRun.
 */
package com.branovia.es.connector;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

@Service
public class ExecutionStatistics {
	/**
	 * Maps vlink id to how many times countAnotherRun was called for it.
	 */
	private Map<String, Integer> vlinkPerTimesOutOfQueue;
	private AtomicInteger numberOfFailedNonStatusCommands;
	private AtomicInteger numberOfFailedStatusCommands;
	private AtomicInteger accumulatedNumberOfProcessedStatusCommands;
	private AtomicInteger accumulatedNumberOfStatusSchedulerAdd;
	private AtomicInteger accumulatedNumberOfStatusCommands;

	public void incrementAccumulatedNumberOfStatusSchedulerAdd() {
		this.accumulatedNumberOfStatusSchedulerAdd.incrementAndGet();
	}

	public void incrementAccumulatedNumberOfProcessedStatusCommands() {
		this.accumulatedNumberOfProcessedStatusCommands.incrementAndGet();
	}

	public void incrementAccumulatedNumberOfStatusCommands() {
		this.accumulatedNumberOfStatusCommands.incrementAndGet();
	}

	/**
	 * Built through the private constructor; getInstance always returns this same object.
	 */
	private static final ExecutionStatistics INSTANCE = new ExecutionStatistics();

	private ExecutionStatistics() {
		this.vlinkPerTimesOutOfQueue = new HashMap<String, Integer>();
		this.numberOfFailedNonStatusCommands = new AtomicInteger();
		this.numberOfFailedStatusCommands = new AtomicInteger();
		this.accumulatedNumberOfProcessedStatusCommands = new AtomicInteger();
		this.accumulatedNumberOfStatusSchedulerAdd = new AtomicInteger();
		this.accumulatedNumberOfStatusCommands = new AtomicInteger();

	}

	/**
	 * synchronized because the HashMap read and write must not interleave. The first call for an
	 * id stores 1, and each later call adds one (1, then 2).
	 */
	public synchronized void countAnotherRun(String vlinkId) {
		if (!vlinkPerTimesOutOfQueue.containsKey(vlinkId)) {
			vlinkPerTimesOutOfQueue.put(vlinkId, 1);
		} else {
			int newCount = vlinkPerTimesOutOfQueue.get(vlinkId).intValue() + 1;
			vlinkPerTimesOutOfQueue.put(vlinkId, newCount);
		}
	}

	public void countAnotherFailedNonStatusCommand() {
		this.numberOfFailedNonStatusCommands.incrementAndGet();
	}

	public void countAnotherFailedStatusCommand() {
		this.numberOfFailedStatusCommands.incrementAndGet();
	}

	public static ExecutionStatistics getInstance() {
		return INSTANCE;
	}
}
