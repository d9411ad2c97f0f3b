/*
 * Periodically runs TagService.deleteOldOrphans as the system user through AsyncContext. With
 * fixedDelay, each run starts five hours after the previous one finishes.
 */
package com.branovia.core.tags.services;

import com.branovia.event.AsyncContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class OrphanTagsJob {
	
	@Autowired
	private TagService tagService;
	@Autowired
	private AsyncContext asyncContext;

	// runs every 5 hours
	@Scheduled(fixedDelay = 5 * 60 * 60 * 1000)
	public void deleteAllOrphanTags() {
		asyncContext.runAsSystemUser(() -> tagService.deleteOldOrphans());
	}
}
