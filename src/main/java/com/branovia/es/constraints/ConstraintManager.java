/*
 * Owns the single map from each resource to the handles holding it. Every handle made by
 * createHandle shares that map, so per-resource limits apply across all handles, and the releaser
 * service scans the same map.
 */
package com.branovia.es.constraints;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 
 * Allows a client to create a ResourcesHandle, and hence to acquire ang release
 * resources.
 * 
 * 
 */
@Component
public class ConstraintManager {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	@Autowired
	private ConfigurationSource configurationSource;
	/**
	 * The inner maps are used as sets: only their keys, the handles, carry meaning.
	 */
	private ConcurrentMap<Resource, ConcurrentMap<ResourcesHandle, Object>> allResourcesAndTheirHandles = new ConcurrentHashMap<>();

	/**
	 * Used when Spring fills configurationSource by field injection; the other constructor refuses
	 * a null source.
	 */
	public ConstraintManager() {
	}

	public ConstraintManager(ConfigurationSource configurationSource) {
		if (configurationSource == null)
			throw new IllegalArgumentException("No configuration source set for configuration manager");
		this.configurationSource = configurationSource;
	}

	public ResourcesHandle createHandle() {
		return new ResourcesHandle(configurationSource, allResourcesAndTheirHandles);
	}

	public ConcurrentMap<Resource, ConcurrentMap<ResourcesHandle, Object>> getAllResourcesAndTheirHandles() {
		return allResourcesAndTheirHandles;
	}

}
