/*
 * Base for driver repositories that use the file-ops strategy. The subclass constructor supplies
 * the driver type and the allowed actions. Each call builds a new strategy, monitor or arbitrator
 * from those two values.
 */
package com.branovia.es.driver;

import com.branovia.es.connector.StrategyMonitor;
import com.branovia.es.connector.StrategyRelevanceArbitrator;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.DriverType;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.vlink.Strategy;
import com.branovia.es.vlink.VLinkFileOpsDriverRepository;
import com.branovia.os.OsFamily;

import org.springframework.stereotype.Component;

@Component
public abstract class GenericVLinkFileOpsDriverRepository implements VLinkFileOpsDriverRepository {
	private final DriverType driverType;
	private final ActionTypeEnum[] supportedActions;
	
	protected GenericVLinkFileOpsDriverRepository(DriverType driverType, ActionTypeEnum[] supportedActions){
		this.driverType = driverType;
		this.supportedActions = supportedActions;
	}
	
	public Strategy getVLinkStrategy(ServerDriverData serverData){
		// Passing this repository lets the strategy fetch its remote factories lazily.
		return FileOpsBasedStrategy.getInstance(serverData, this);
	}


	@Override
	public StrategyMonitor getStrategyMonitor() {
		// The monitor is named after the driver type's enum constant name.
		return new StrategyMonitor(driverType.name());
	}

	
	@Override
	public StrategyRelevanceArbitrator getStrategyRelevanceArbitrator() {
		// The arbitrator accepts only Windows machines; a null or empty action array leaves every
		// action supported.
		GenericStrategyRelevanceArbitrator genericArbitrator = new GenericStrategyRelevanceArbitrator();
		genericArbitrator.addSupportedOs(OsFamily.WINDOWS);
		genericArbitrator.setDriverType(driverType);
		genericArbitrator.setupRestrictOperations(supportedActions);
		return genericArbitrator;
	}

	@Override
	public DriverType getDriverType() {
		return driverType;
	}
}
