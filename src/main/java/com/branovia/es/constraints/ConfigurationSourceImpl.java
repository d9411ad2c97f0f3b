/*
 * Reads each resource type's holder limit from the system configuration under the type string,
 * passing Integer.MAX_VALUE as the second argument.
 */
package com.branovia.es.constraints;

import com.branovia.es.config.SystemConfig;

import org.springframework.stereotype.Service;

@Service
public class ConfigurationSourceImpl implements ConfigurationSource {

	@Override
	public int getMaxForResource(Resource resource) {
		return SystemConfig.getInstance().getConfInt(resource.getType(), Integer.MAX_VALUE);
	}

}
