package com.branovia.management.compliance.alert.services;

/**
 * The Compliance Alert Watch Dog keeps a watch list of endpoints.
 */
public interface ComplianceAlertWatchDog {
	/** 
	 * watchEndpoint - add the Endpoint ID to the watch list.
	 */
	void watchEndpoint( Long endpointId );
	/** unwatchEndpoint - remove the Endpoint ID from the watch list 
	 */
	boolean unwatchEndpoint( Long endpointId );
	/** hasWatchedEndpoints - are we watching any endpoints
	 * @return -  any endpoints currently on the watch list?
	 */
	boolean hasWatchedEndpoints();
}
