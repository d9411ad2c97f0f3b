/*
 * Runs endpoint data collection as the system user on a schedule: first after a delay that
 * defaults to 30000 ms, then with a gap that defaults to 300000 ms after each run ends.
 */
package com.branovia.management.ep_data_collection.services;

import com.branovia.event.AsyncContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class EndpointDataCollectionJob {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Autowired
	private EndpointDataCollectionService dataCollectionService;
	
	@Autowired
	private AsyncContext asyncContext;
	
	@Scheduled(initialDelayString = "${ep.data.collection.initial-delay:30000}",
			   fixedDelayString = "${ep.data.collection.delay:300000}")
	public void getAndMergeEndpointData() {
		try {
			if(logger.isDebugEnabled()) {
				logger.debug("Get endpoint data job: start");
			}
			
			// Collection is started under the system user context supplied by AsyncContext.
			asyncContext.runAsSystemUser(() -> dataCollectionService.triggerDataCollection());
			
			if(logger.isDebugEnabled()) {
				logger.debug("Get endpoint data job: end");
			}
		} catch(Exception ex) {
			logger.error("Get endpoint data job: failure", ex);
		}
	}
}
