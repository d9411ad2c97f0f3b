/*
 * Decides whether a handle has held a resource longer than the configured limit, using the acquire
 * time the handle recorded for that resource. It returns false for null arguments and for
 * resources the handle no longer holds, and it logs when a resource counts as ancient.
 */
package com.branovia.es.constraints;

import com.branovia.es.config.SystemConfig;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Given a resource and its handle, decide if it was acquired for too long
 * 
 * 
 */
@Service
public class AncientAcquiredResourcesDetectorService {

	public boolean isAncientAcquired(Resource resource, ResourcesHandle resourcesHandle) {
		if (resource == null || resourcesHandle == null){
			return false;
		}
		ConcurrentMap<Resource, Long> heldResources = resourcesHandle.getHeldResources();
		Long acquiredTimestamp = heldResources.get(resource);
		// A resource that is already gone from the handle's map is logged and treated as not
		// ancient.
		if (acquiredTimestamp == null){
			logger.error("Asked to determine if {} is ancient but it seems that it is not held by the handle any more", resource);
			return false;
		}
		Long nowTimeStamp = System.currentTimeMillis();
		long heldTimeInMillis = nowTimeStamp - acquiredTimestamp.longValue();
		// Strictly greater: with the 20-minute value, a hold of 1,200,000 ms is not ancient but
		// 1,200,001 ms is.
		boolean isAncientAcquired = (heldTimeInMillis > MAX_ACQUIRED_IN_MILLIS);
		if (isAncientAcquired){
			long heldTimeInMinutes = TimeUnit.MILLISECONDS.toMinutes(heldTimeInMillis);
			logger.info("{} is acquired by {} for the past {} minutes - consider as ancient", resource, resourcesHandle.getId(), heldTimeInMinutes);
		}
		return isAncientAcquired;
	}
	
	/**
	 * The config getter receives twenty minutes in milliseconds, 1,200,000, as its argument.
	 */
	private static final long MAX_ACQUIRED_IN_MILLIS = SystemConfig.getInstance().getMaxAcuiredTimeForResourceInMillis(TimeUnit.MINUTES.toMillis(20));
	private static final Logger logger = LoggerFactory.getLogger(AncientAcquiredResourcesDetectorService.class);
}
