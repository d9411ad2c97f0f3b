package com.branovia.es.constraints;

import com.branovia.es.logging.MdcHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A handle in internal data structures kept by {@link ConstraintManager}, which
 * {@link #acquire(Resource...)}s one or more resources.
 * 
 * 
 */
public class ResourcesHandle {
	private static final Logger logger = LoggerFactory.getLogger(ResourcesHandle.class);
	/**
	 * Process-wide ids, starting at 1.
	 */
	private static final AtomicInteger nextHandleId = new AtomicInteger(0);
	/**
	 * ConcurrentHashMap rejects null values, so one shared placeholder lets the per-resource map
	 * act as a set.
	 */
	private static final Object EMPTY_OBJECT_FOR_CONCURRENT_HASHMAP = new Object();
	private final ConfigurationSource configurationSource;
	private final ConcurrentMap<Resource, ConcurrentMap<ResourcesHandle, Object>> allResourcesAndTheirHandles;
	private final long id;
	/**
	 * This handle's side of the shared mapping, with acquisition time in millis read by the
	 * ancient detector. Both sides must agree for every resource.
	 */
	private final ConcurrentMap<Resource, Long> resourcesAquiredByThisHandle = new ConcurrentHashMap<>();

	ResourcesHandle(ConfigurationSource configurationSource, ConcurrentMap<Resource, ConcurrentMap<ResourcesHandle, Object>> resourceHandles) {
		this.id = nextHandleId.incrementAndGet();
		this.configurationSource = configurationSource;
		this.allResourcesAndTheirHandles = resourceHandles;
	}

	public long getId() {
		return id;
	}

	/**
	 * @return true if none above threshold. If the return value is false, no
	 *         resources will be held
	 */
	public synchronized boolean acquire(Resource... resourcesToAcquire) {
		try(MdcHelper mdc = MdcHelper.get()){
			mdc.setConstraintHandle(this);
			List<Resource> acquiredRightNow = new ArrayList<>();
			// All or nothing. On the first rejection, everything recorded in acquiredRightNow is
			// released. That list also holds resources this handle already had, since they succeed
			// as already held, so a rollback releases those too.
			for (Resource resource : resourcesToAcquire) {
				if (!acquireSingleResource(resource)) {
					release(acquiredRightNow.toArray(new Resource[acquiredRightNow.size()]));
					return false;
				}
	
				acquiredRightNow.add(resource);
			}
	
			return true;
		}
	}

	private boolean acquireSingleResource(Resource resource) {
		try(MdcHelper mdc = MdcHelper.get()){
			mdc.setConstraintHandle(this);
			ConcurrentMap<ResourcesHandle, Object> resourceHandles = getHandlesForResource(resource);
			// Locking the per-resource map makes the size check and the insert atomic against
			// other handles, so concurrent acquires cannot exceed the limit. This relies on every
			// handle getting the same map instance.
			synchronized (resourceHandles) {
				if (resourceHandles.containsKey(this) && resourcesAquiredByThisHandle.containsKey(resource)) {
					return true;
				}
				// Counts distinct holding handles, not uses. A limit of 0 rejects every acquire.
				if (resourceHandles.size() >= configurationSource.getMaxForResource(resource)) {
					logger.debug(("Rejected acquire resource " + resource + " now the number of acquired is " + resourceHandles.size()));
					return false;
				}
		
				if(!markAcquiredResource(resource, resourceHandles)){
					return false;
				}
		
				logger.debug(("Acquired resource " + resource + " now the number of acquired is " + resourceHandles.size()));
		
				return true;
			}
		}
	}

	/**
	 * registers this handle to acquire a resource.
	 * in case of a mismatch between the two mappings, both are removed
	 * and the method fails and returns false
	 * 
	 * @param resource - the resource to register the handle to acquire
	 * @param resourceHandles - the resource's handles to mark the resource for 
	 * @return true if the resource is successfully marked as acquired - false on a mismatch
	 */
	private boolean markAcquiredResource(Resource resource, ConcurrentMap<ResourcesHandle, Object> resourceHandles) {
		// If only one side already had an entry, the mapping is inconsistent. Both sides are then
		// cleared and the acquire fails, rather than leaving a half-held resource.
		Object existingHandleValueOnResource = resourceHandles.put(this, EMPTY_OBJECT_FOR_CONCURRENT_HASHMAP);
		boolean handleWasAddedToResource = existingHandleValueOnResource == null;
		Long oldValue = resourcesAquiredByThisHandle.putIfAbsent(resource, System.currentTimeMillis());
		boolean resourceWasAddedToHandle = oldValue == null;
		if (handleWasAddedToResource != resourceWasAddedToHandle){
			quietlyUnMarkAcquiredResource(resource, resourceHandles);
			logger.error("Mismatch between handle mapping and resource mapping for {}: handleWasAddedToResource={} but resourceWasAddedToHandle={}", resource, handleWasAddedToResource, resourceWasAddedToHandle);
			return false;
		}
		return true;
	}

	private void quietlyUnMarkAcquiredResource(Resource resource, ConcurrentMap<ResourcesHandle, Object> resourceHandles) {
		resourceHandles.remove(this);
		resourcesAquiredByThisHandle.remove(resource);
	}
	
	/**
	 * unregister this handle to acquire a resource, regardless of whether
	 * it is registered in at least one of the resource handles
	 * 
	 * This method will unregister both the resource to the handle being acquired,
	 * and the handle to the resources being acquired, regardless of whether no mapping existed,
	 * but in case of a mismatch - it will log an error
	 * 
	 * @param resource - the resource to be un-marked as being acquired
	 * @param resourceHandles - the resource's handles to unmark the resource for
	 * @return true if at least one of the 2 sides of the mappings removed, otherwise - false.
	 */
	private boolean unMarkAcquiredResource(Resource resource, ConcurrentMap<ResourcesHandle, Object> resourceHandles) {
		// Removes both sides unconditionally, so a release also repairs a one-sided entry.
		Object existingHandleValueOnResource = resourceHandles.remove(this);
		boolean handleWasRemovedFromResource = existingHandleValueOnResource != null;
		Long oldValue = resourcesAquiredByThisHandle.remove(resource);
		boolean resourceWasRemovedFromHandle = oldValue != null;
		if (handleWasRemovedFromResource != resourceWasRemovedFromHandle){
			logger.error("Mismatch between handle mapping and resource mapping for {}: handleWasRemovedFromResource={} but resourceWasRemovedFromHandle={}", resource, handleWasRemovedFromResource, resourceWasRemovedFromHandle);
		}
		return handleWasRemovedFromResource || resourceWasRemovedFromHandle; 
			
	}

	/**
	 * @return number of resources that were indeed released
	 */
	public synchronized int release(Resource... resourcesToRelease) {
		try(MdcHelper mdc =MdcHelper.get()){
			mdc.setConstraintHandle(this);
			// A null array releases nothing, and null elements are skipped.
			if (resourcesToRelease == null) {
				return 0;
			}
	
			int numReleased = 0;
			for (Resource resource : resourcesToRelease) {
				if (resource == null) {
					continue;
				}
				if (releaseSingleResource(resource)) {
					numReleased++;
				}
			}
	
			return numReleased;
		}
	}

	private boolean releaseSingleResource(Resource resource) {
		 
		ConcurrentMap<ResourcesHandle, Object> resourceHandles = getHandlesForResource(resource);
		synchronized (resourceHandles) {//TODO: why do we need this sync?
			boolean wasRemoved = unMarkAcquiredResource(resource, resourceHandles);
			if (logger.isDebugEnabled()) {
				if (wasRemoved) {
					logger.debug(("Released resource " + resource + " now the number of acquired is " + resourceHandles.size()));
				} else {
					logger.debug(("try to release resource " + resource + " which wasn't acquired before"));
				}
			}
			return wasRemoved;
		}
	}

	/**
	 * @return num resources released as the result of this call
	 */
	public int releaseByTypePrefix(String type) {
		try(MdcHelper mdc = MdcHelper.get()){
			mdc.setConstraintHandle(this);
			int numReleased = 0;
			// TOCTOU concurrency issue - we may be holding a different set of resources at the time of the call
			// that we were at the time of grabbing this set
			// that's ok - a straggler resource will be released at a later time
			Resource[] clone = resourcesAquiredByThisHandle.keySet().toArray(new Resource[resourcesAquiredByThisHandle.size()]);
			for (Resource resource : clone) {
				if (resource.getType().startsWith(type)) {
					numReleased += release(resource);
				}
			}
			return numReleased;
		}
	}

	/**
	 * Returns the live map rather than a copy. The detector reads acquisition times from it.
	 */
	public ConcurrentMap<Resource, Long> getHeldResources() {
		return resourcesAquiredByThisHandle;
	}

	/**
	 * @return number of resources released as a result of this call
	 */
	public int releaseAll() {
		// Releases a snapshot, so resources acquired concurrently after it stay held.
		return release(resourcesAquiredByThisHandle.keySet().toArray(new Resource[resourcesAquiredByThisHandle.size()]));
	}

	private ConcurrentMap<ResourcesHandle, Object> getHandlesForResource(Resource resource) {
		// putIfAbsent makes every handle share one map per resource; the new map is discarded when
		// one already exists. Releases never remove this outer entry, so an empty map may remain.
		ConcurrentMap<ResourcesHandle, Object> newResourcesMap = new ConcurrentHashMap<>();
		ConcurrentMap<ResourcesHandle, Object> existing = allResourcesAndTheirHandles.putIfAbsent(resource, newResourcesMap);
		return (existing != null) ? existing : newResourcesMap;
	}

	/** @return for tests only */
	public ConcurrentMap<Resource, Long> getResourcesForMismatchTestingOnly() {
		return resourcesAquiredByThisHandle;
	}
	
}
