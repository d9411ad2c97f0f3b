package com.branovia.es.server.service;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.es.ExecutionServerService;
import com.branovia.es.cache.CacheHelper;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.server.AgentTaskItemDetacher;
import com.branovia.es.sm.BaseVlinkState;
import com.branovia.es.sm.BaseVlinkStateFactory;
import com.branovia.event.AsyncContext;
import com.branovia.model.AgentTaskItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Hands the agent task items of the activities to the execution server: every few seconds the
 * oldest waiting item of each endpoint that has none queued yet is marked queued and a detached
 * copy of it is executed, up to the allowed number of concurrent operations.
 */
@Component
public class AgentTaskItemDispatcher {

	private static final Logger logger = LoggerFactory.getLogger(AgentTaskItemDispatcher.class);

	private static final long DELAY_IN_MILLIS = 5000;

	@Autowired
	private AgentTaskItemService agentTaskItemService;

	@Autowired
	private ExecutionServerService executionServerService;

	@Autowired
	private TransactionalExecutor txExec;

	@Autowired
	private AsyncContext asyncContext;

	@Autowired
	private BaseVlinkStateFactory states;

	@Scheduled(fixedDelay = DELAY_IN_MILLIS)
	public void dispatchProcessableItems() {
		asyncContext.runAsSystemUser(() -> txExec.execute(() -> {
			int maxItems = SystemConfig.getInstance().getNumberOfMaxAllowedConcurrentOperations();
			for (AgentTaskItem item : agentTaskItemService.findProcessableItems(maxItems)) {
				// the execution server knows an endpoint by its core server id only
				if (item.getEndpointServer().getCoreServerId() == null) {
					continue;
				}
				AgentTaskItem queued = agentTaskItemService.markAgentTaskItemAsQueued(item);
				if (queued != null && !queued.getStatus().isFinished()) {
					logger.debug("Sending agent task item {} for execution", queued.getId());
					// the endpoint's account goes to the execution server with the item, as it stands now
					BaseVlinkState state = CacheHelper.getInstance().getServerCacheMap().getServerByCoreServerId(item.getEndpointServer().getCoreServerId());
					if (state != null) {
						states.updateCredentialsFrom(state, queued.getEndpointServer());
					}
					executionServerService.execute(AgentTaskItemDetacher.createDetached(queued));
				}
			}
		}));
	}
}
