/*
 * Declares creating an Activity that adds, updates or removes connectors for a Filter.
 */
package com.branovia.core.activities.services;

import com.branovia.model.Activity;
import com.branovia.queryengine.entities.Filter;

public interface BranoviaDeploymentService {

	Activity addOrUpdateConnector(Filter filter, long connectorInstanceId);

	Activity removeConnectors(Filter filter);
	
}
