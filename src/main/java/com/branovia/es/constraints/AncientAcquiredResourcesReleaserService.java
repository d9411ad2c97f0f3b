/*
 * Runs on a schedule and walks the resource-to-handles map shared through ConstraintManager. It
 * asks the detector about each pair of resource and holding handle, and releases any pair it
 * judges ancient through that handle, which frees a slot under the resource's limit. The maps come
 * from ConcurrentHashMap, so iterating them while other threads acquire or release does not throw.
 */
package com.branovia.es.constraints;

import com.branovia.annotations.performance.Measure;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Go over resources that may have been acquired by wrong handles.
 * 
 * 
 */
@Service
public class AncientAcquiredResourcesReleaserService{
	private static Logger log = LoggerFactory.getLogger(AncientAcquiredResourcesReleaserService.class);
	/**
	 * With fixedDelay, the 60 seconds are counted from the end of one run to the start of the
	 * next, so runs never overlap.
	 */
	private static final int DELAY_IN_MILLIS = 60000;
	@Autowired
	private ConstraintManager constraintManager;
	@Autowired
	private AncientAcquiredResourcesDetectorService ancientAcquiresResourceDetectorService;
	
	// Logs any failure of a run before rethrowing it to the scheduler
	@Measure
	@Scheduled(fixedDelay = DELAY_IN_MILLIS)
	public void releaseAncientHeldResources() {
		try {
			doReleaseAnciantHeldResources();
		} catch (Exception e) {
			log.error("Error while trying to release ancient held resources", e);
			throw e;
		}
	}
	
	// TODO: use chunks to iterate and avoid contention.
	public void doReleaseAnciantHeldResources() {
		ConcurrentMap<Resource, ConcurrentMap<ResourcesHandle, Object>> allResourcesAndTheirHandles = constraintManager.getAllResourcesAndTheirHandles();
		Set<Map.Entry<Resource, ConcurrentMap<ResourcesHandle, Object>>> set = allResourcesAndTheirHandles.entrySet();
		// Logs only when there are resources, so idle runs stay quiet.
		if (set.size() > 0) {
			logger.debug("Checking {} resources for aging", set.size());
		}
		for (Map.Entry<Resource, ConcurrentMap<ResourcesHandle, Object>> entry : set) {
			Resource resource = entry.getKey();
			ConcurrentMap<ResourcesHandle, Object> allHanndlesForResource = entry.getValue();
			Set<ResourcesHandle> allHandlesForResourceSet = allHanndlesForResource.keySet();
			for (ResourcesHandle resourcesHandle : allHandlesForResourceSet) {
				boolean isAncientAcquired = ancientAcquiresResourceDetectorService.isAncientAcquired(resource, resourcesHandle);
				if (isAncientAcquired) {
					logger.info("Found an ancient {} acquired by handle - {}, releasing it", resource, resourcesHandle.getId());
					// Release drops both the handle's entry under the resource and the resource's
					// timestamp in the handle.
					resourcesHandle.release(resource);
				}
			}
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(AncientAcquiredResourcesReleaserService.class);
}
