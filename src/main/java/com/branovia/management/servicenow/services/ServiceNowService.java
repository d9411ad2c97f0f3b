/*
 * Extends the ticketing-provider contract with reading a ServiceNowConfig and looking up
 * NameIpSysId records by name.
 */
package com.branovia.management.servicenow.services;

import com.branovia.management.externaltickets.services.NameIpSysId;
import com.branovia.management.externaltickets.services.TicketingProviderService;
import com.branovia.management.servicenow.entities.ServiceNowConfig;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface ServiceNowService extends TicketingProviderService{
    
	ServiceNowConfig read();
	/**
	 * Takes names as a Set, so each name is passed at most once; implementations may report lookup
	 * failures as IOException.
	 */
	List<NameIpSysId> readCiByNames(final Set<String> names) throws IOException;
}
