/*
 * Forwards queue requests to the MachineWorkPool from MachineWorkPoolFactory, fetched on each
 * call; the connector keeps no state of its own.
 */
package com.branovia.es.connector;

import com.branovia.es.async.MachineWorkPool;
import com.branovia.es.async.MachineWorkPoolFactory;

public class Connector implements IConnector {

	@Override
	public void insertToQueue(String vlinkId, int priority) {
		// A call with no delay is a zero-millisecond delay.
		insertToQueue(vlinkId, 0L, priority);
	}


	@Override
	public void insertToQueue(String vlinkId, long delayedTimeInMillis, int priority) {
		MachineWorkPool workPool = MachineWorkPoolFactory.getInstance();
		workPool.insertToQueue(vlinkId, delayedTimeInMillis, priority);
	}

	@Override
	public boolean isMachineInQueue(String vlinkId) {
		MachineWorkPool workPool = MachineWorkPoolFactory.getInstance();
		return workPool.isMachineInQueue(vlinkId);
	}



}
