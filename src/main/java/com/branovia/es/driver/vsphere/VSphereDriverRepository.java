/*
 * Wires the vSphere driver as a Spring component. Its remote-access factory and its file-ops
 * factory both receive the one injected VSphereClientFactory. Instead of the generic arbitrator
 * configured with OS families and config restrictions, it returns a dedicated vSphere arbitrator
 * that applies its own machine and version checks.
 */
package com.branovia.es.driver.vsphere;

import com.branovia.es.connector.StrategyMonitor;
import com.branovia.es.connector.StrategyRelevanceArbitrator;
import com.branovia.es.data.DriverType;
import com.branovia.es.driver.FileOpsBasedStrategy;
import com.branovia.es.driver.RemoteFileOpsFactory;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.vlink.Strategy;
import com.branovia.es.vlink.VLinkFileOpsDriverRepository;
import com.branovia.es.vlink.VSphereVlinkRemoteAccessFactory;
import com.branovia.es.vlink.VlinkRemoteAccessFactory;
import com.branovia.worker.drivers.vsphere.client.VSphereClientFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VSphereDriverRepository implements VLinkFileOpsDriverRepository {

    @Autowired
    private VSphereClientFactory clientFactory;

	public Strategy getVLinkStrategy(ServerDriverData serverData) {
		return FileOpsBasedStrategy.getInstance(serverData, this);
	}

	@Override
	public VlinkRemoteAccessFactory getVlinkRemoteAccessFactory(ServerDriverData serverData) {
		// The server data is ignored; only the shared client factory is passed on.
		return new VSphereVlinkRemoteAccessFactory(clientFactory);
	}

	@Override
	public RemoteFileOpsFactory getRemoteFileOpsFactory() {
		return new VSphereRemoteFileOpsFactory(clientFactory);
	}

	public StrategyMonitor getStrategyMonitor() {
		return new StrategyMonitor(DriverType.VSPHERE.toString());
	}

	public StrategyRelevanceArbitrator getStrategyRelevanceArbitrator() {
		// A new arbitrator is created per call. No OS list or config restriction is set here,
		// because that class applies its own rules.
		return new VSphereStrategyRelevanceArbitrator();
	}

	public DriverType getDriverType() {
		return DriverType.VSPHERE;
	}

}
