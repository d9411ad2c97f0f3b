/*
 * Contract for queuing a machine's vlink work with a priority and delay.
 */
package com.branovia.es.connector;

public interface IConnector {

	void insertToQueue(String vlinkId, long delayedTimeInMillis, int priority);

	void insertToQueue(String vlinkId, int priority);

	boolean isMachineInQueue(String vlinkId);

}
