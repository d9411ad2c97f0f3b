/*
 * Wires the CIFS driver as a Spring component. It builds a file-ops-based strategy around itself,
 * supplies a jcifs-backed remote file-ops factory and a network remote-access factory, and builds
 * an arbitrator limited to Windows machines. Each getter creates a new object on every call, so
 * callers share no state through this class. The restricted-operations list is read from
 * SystemConfig each time an arbitrator is built.
 */
package com.branovia.es.driver.cifs;

import com.branovia.es.config.SystemConfig;
import com.branovia.es.connector.StrategyMonitor;
import com.branovia.es.connector.StrategyRelevanceArbitrator;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.DriverType;
import com.branovia.es.driver.FileOpsBasedStrategy;
import com.branovia.es.driver.GenericStrategyRelevanceArbitrator;
import com.branovia.es.driver.RemoteFileOpsFactory;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.vlink.NetworkVlinkRemoteAccessFactory;
import com.branovia.es.vlink.Strategy;
import com.branovia.es.vlink.VLinkFileOpsDriverRepository;
import com.branovia.es.vlink.VlinkRemoteAccessFactory;
import com.branovia.os.OsFamily;

import org.springframework.stereotype.Component;

@Component
public class CifsDriverRepository implements VLinkFileOpsDriverRepository {

	public Strategy getVLinkStrategy(ServerDriverData serverData) {
		// Hands this repository and the server's data to the shared file-ops strategy.
		return FileOpsBasedStrategy.getInstance(serverData, this);
	}

	@Override
	public RemoteFileOpsFactory getRemoteFileOpsFactory() {
		return new CifsRemoteFileOpsFactory();
	}

	@Override
	public VlinkRemoteAccessFactory getVlinkRemoteAccessFactory(ServerDriverData serverData) {
		// The server data is ignored, so every CIFS server gets the same kind of network access
		// factory.
		return new NetworkVlinkRemoteAccessFactory();
	}

	public StrategyMonitor getStrategyMonitor() {
		// The monitor is keyed by the enum constant's name, "CIFS".
		return new StrategyMonitor(DriverType.CIFS.name());
	}

	public StrategyRelevanceArbitrator getStrategyRelevanceArbitrator() {
		GenericStrategyRelevanceArbitrator genericArbitrator = new GenericStrategyRelevanceArbitrator();
		// Windows is the only OS family registered for this driver.
		genericArbitrator.addSupportedOs(OsFamily.WINDOWS);
		genericArbitrator.setDriverType(DriverType.CIFS);
		// Read on every call, so a change to the config affects only arbitrators built afterwards.
		final ActionTypeEnum[] restrictedToOnlySupport = SystemConfig.getInstance().getCifsRestrictedToOnlySupport();
		genericArbitrator.setupRestrictOperations(restrictedToOnlySupport);
		return genericArbitrator;
	}

	public DriverType getDriverType() {
		return DriverType.CIFS;
	}

}
