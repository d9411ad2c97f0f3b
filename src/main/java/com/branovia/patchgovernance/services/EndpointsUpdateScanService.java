package com.branovia.patchgovernance.services;

/**
 * Single-method service. The scan takes no arguments and returns nothing.
 */
public interface EndpointsUpdateScanService {

	/**
	 * Identifies new endpoint updates based on existing Endpoint Parsers information.
	 * Updates compliance calculations accordingly.
	 */
	public void scanComputersForUpdates();

}
