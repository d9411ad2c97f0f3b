/*
 * Builds unconnected VSphereClient objects for a given server and hands each one the
 * Spring-injected scheduler that it reports its vCenter commands to. The shorter create overloads
 * pass a null name and a false schedule flag.
 */
package com.branovia.worker.drivers.vsphere.client.impl;

import com.branovia.vsphere.VSphereServer;
import com.branovia.worker.drivers.vsphere.client.VSphereClient;
import com.branovia.worker.drivers.vsphere.client.VSphereClientFactory;
import com.branovia.worker.drivers.vsphere.client.VSphereScheduler;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VSphereClientFactoryImpl implements VSphereClientFactory {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	VSphereScheduler vSphereScheduler;

	@Override
	public VSphereScheduler getScheduler() {
		return vSphereScheduler;
	}

	@Override
	public VSphereClient create(final VSphereServer serverDef) {
		return create(serverDef, null);
	}

	@Override
	public VSphereClient create(final VSphereServer serverDef, String name) {
		return create(serverDef, name, false);
	}

	@Override
	public VSphereClient create(final VSphereServer serverDef, String name, boolean schedule) {
		// Rejects a null server with an IllegalArgumentException before anything is logged or
		// built.
		Validate.notNull(serverDef, "VSphereServer is null");
		if (logger.isDebugEnabled()) {
		    logger.debug("VSphereClient created for " + serverDef);
		}
		// The schedule flag becomes the client's wait flag, so that client's counted commands go
		// through countAndWait rather than count.
		return new VSphereClientImpl(serverDef, name, vSphereScheduler, schedule);
	}

}
