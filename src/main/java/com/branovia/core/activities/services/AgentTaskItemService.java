/*
 * Declares queries, counts, status and priority updates, server moves and deletions for agent task
 * items, keyed by server, agent and item status. Lookups take lists or collections of statuses, so
 * one call can match several states. Paging is passed either as a Spring Data Pageable or as a
 * plain limit. Item dependencies are reached through removeDependee, findDependentByDependee and
 * cancelSubsequentRemove.
 */
package com.branovia.core.activities.services;

import com.branovia.core.activities.entities.ItemStatusAndAgentAndCount;
import com.branovia.core.agents.entities.Agent;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AgentTaskStatusCounter;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskItemStatus;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Pageable;

public interface AgentTaskItemService {

	public List<Long> readTaskItemIdsByStatus(List<AgentTaskItemStatus> status, Pageable pagerequest);
	
	public List<AgentTaskItem> findByVmAndAgentAndStatus(EndpointServer vm, Agent agentType, List<AgentTaskItemStatus> statuses);

	public long countWithVmAndAgentAndStatus(EndpointServer vm, Agent agentType, List<AgentTaskItemStatus> statuses);

	void removeDependee(Long id);

	List<AgentTaskItem> findProcessableItems(int limit);

	/**
	 * The ids are varargs, so a call may pass an array, several ids or none.
	 */
	public void deleteByIds(Long... ids);

	/**
	 * The result is nested: the outer key is a Long and the inner key an item status, each mapping
	 * to a list of status, agent and count entries.
	 */
	public Map<Long, Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>>> getStatusesForVmGroupByStatus(Collection<EndpointServer> vms,
			Collection<AgentTaskItemStatus> statuses);

	
	public List<AgentTaskItem> findDependentByDependee(AgentTaskItem item);


	void moveAgentTaskItemsToNewServer(EndpointServer server, EndpointServer newServer);

	List<AgentTaskItem> findByVmsAndStatus(List<EndpointServer> vm, List<AgentTaskItemStatus> status);

	AgentTaskItem markAgentTaskItemAsQueued(AgentTaskItem item);

	AgentTaskItem readOne(Long id);

	void setItemPriority(long itemID, long priority);

	int updateAgentTaskItemStatus(long id, AgentTaskItemStatus status);

	void cancelSubsequentRemove(AgentTaskItem item);

	List<AgentTaskStatusCounter> getAgentTaskStatusCounterByAgentTask(AgentTask agentTask);
	
	/**
	 * @param agentTaskId id of the agentTask
	 * @return  a agentTask by the given id
	 */
	AgentTask getAgentTask(Long agentTaskId, boolean completed);

	
}
