/*
 * Builds VSphereClient instances for a server, optionally with a name and a wait flag, and exposes
 * the shared VSphereScheduler.
 */
package com.branovia.worker.drivers.vsphere.client;

import com.branovia.vsphere.VSphereServer;

public interface VSphereClientFactory {
	
	public VSphereScheduler getScheduler();

	public VSphereClient create(VSphereServer vSphereServer);
	public VSphereClient create(VSphereServer vSphereServer, String name);
	public VSphereClient create(final VSphereServer vSphereServer, final String name, boolean wait);
	
}
