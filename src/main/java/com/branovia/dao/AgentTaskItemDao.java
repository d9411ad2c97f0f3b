/*
 * Stores and queries agent task items, each tying an agent task to one endpoint server and an
 * agent name and version. All the ensure overloads lead into the eight-argument ensure. That
 * method builds a new item, adds it to the task's own item list and persists it. The find methods
 * later locate such items either by server entity or by the instance uuid and discovery source
 * name copied onto the item when it was created. The remaining queries report on items: the newest
 * items, the still active items of a discovery source, per-task status and failure-reason counts,
 * and a map from item id to server id.
 */
package com.branovia.dao;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.entities.VerificationScript;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskFailureReasonCounter;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AgentTaskStatusCounter;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.MachineId;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.NoResultException;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AgentTaskItemDao extends BaseEntityDao<AgentTaskItem, Long> {
	
	/**
	 * Supplies the create date stamped on each new item, which is the value getItems orders by and
	 * getMinCreateDate reports.
	 */
	@Autowired private TimeService timeService;

	@Override
	public Class<AgentTaskItem> getBaseEntity() {
		return AgentTaskItem.class;
	}

	/**
	 * Looks up the single item for this task, server and exact agent name and version. No match
	 * yields null, while two or more matches still throw NonUniqueResultException, which is not
	 * caught.
	 */
	public AgentTaskItem find(AgentTask task, EndpointServer vm, String agentName, String agentVersion) {
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<AgentTaskItem> criteria = builder.createQuery(AgentTaskItem.class);
		Root<AgentTaskItem> root = criteria.from(AgentTaskItem.class);
		criteria.where(builder.and(
				builder.equal(root.get("task"), task),
				builder.equal(root.get("vm"), vm),
				builder.equal(root.get("agent").get("name"), agentName),
				builder.equal(root.get("agent").get("version"), agentVersion)			
		));
		TypedQuery<AgentTaskItem> query = em.createQuery(criteria);
		AgentTaskItem result = null;
		try {
			result = query.getSingleResult();
		} catch (NoResultException ignore) { }
		return result;
	}

	public List<AgentTaskItem> find(AgentTask task) {
		return findEntities(AgentTaskItem.class, "task", task);
	}
	
	/**
	 * Matches on values that ensure copies onto the item rather than on the server entity:
	 * machineId's uuid against the uuid column and its discovery source name against vCenter, so
	 * an item can be found from a machine id alone. machineId must not be null, since it is
	 * dereferenced while the query is built.
	 */
	public AgentTaskItem find(AgentTask task, MachineId machineId, String agentName, String agentVersion) {
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<AgentTaskItem> criteria = builder.createQuery(AgentTaskItem.class);
		Root<AgentTaskItem> root = criteria.from(AgentTaskItem.class);
		Predicate predicate = builder.and(
				builder.equal(root.get("task"), task),
				getEqualOrNullPredicate(root.get("machineId"), machineId.getUuid(), builder),
				getEqualOrNullPredicate(root.get("vCenter"), machineId.getDiscoverySourceName(), builder),
				getEqualOrNullPredicate(root.get("agent").get("name"), agentName, builder),
				getEqualOrNullPredicate(root.get("agent").get("version"), agentVersion, builder)
		);
		criteria.where(predicate);
		TypedQuery<AgentTaskItem> query = em.createQuery(criteria);
		AgentTaskItem result = null;
		try {
			result = query.getSingleResult();
		} catch (NoResultException ignore) { }
		return result;
	}
	
	/**
	 * The shorter ensure overloads differ only in which optional values they pass; each one ends
	 * in the eight-argument version with the rest left null.
	 */
	public AgentTaskItem ensure(AgentTask task, EndpointServer vm, String agentName, String agentVersion) {
		return ensure(task, vm, agentName, agentVersion, null, null);
	}
	
	public AgentTaskItem ensure(AgentTask task, EndpointServer vm, AgentPackage agentPackage, String agentName, String agentVersion) {
		return ensure(task, vm, agentName, agentVersion, agentPackage, null, null, null);
	}

	public AgentTaskItem ensure(AgentTask task, EndpointServer vm) {
		return ensure(task, vm, null, null, null, null, null, null);
	}

	public AgentTaskItem ensure(AgentTask task, EndpointServer vm, String agentName, String agentVersion, AgentPackage agentPackage, List<AgentTaskItem> preliminaryItems) {
		return ensure(task, vm, agentName, agentVersion, agentPackage, null, null, preliminaryItems);
	}

	public AgentTaskItem ensure(AgentTask task, EndpointServer vm, String agentName, String agentVersion, VerificationScript verificationScript) {
		return ensure(task, vm, agentName, agentVersion, null, null, verificationScript, null);
	}

	public AgentTaskItem ensure(AgentTask task, EndpointServer vm, String agentName, String agentVersion, List<AgentTaskItem> preliminaryItems) {
		return ensure(task, vm, agentName, agentVersion, null, null, null, preliminaryItems);
	}

	/**
	 * Always creates and persists a new item and never looks for an existing one, so calling it
	 * twice for the same task, server and agent gives two items. Status starts as UNKNOWN, which
	 * both pending-item queries below include.
	 */
	public AgentTaskItem ensure(AgentTask task, EndpointServer vm, String agentName, String agentVersion, AgentPackage agentPackage, Boolean hadInstallationsBefore, VerificationScript verificationScript, List<AgentTaskItem> preliminaryItems) {
		AgentTaskItem item = new AgentTaskItem();
		item.setTask(task);
		item.setVm(vm);
		// Uuid and vCenter are copied from the server so that the MachineId lookup can find the
		// item without going through the server. With no server, or a server without a discovery
		// source, they stay unset.
		if (vm != null)
			item.setUuid(vm.getInstanceUuid());
		if (vm != null && vm.getDiscoverySource() != null)
			item.setVCenter(vm.getDiscoverySource().getName());
		// An Agent is built even when name and version are null, as they are when ensure(task, vm)
		// is called.
		item.setAgent(new Agent(agentName, agentVersion));
		item.setAgentPackage(agentPackage);
		item.setStatus(AgentTaskItemStatus.UNKNOWN);
		item.setCreateDate(timeService.readCurrentDate());
		item.setHadInstalationsBefore(hadInstallationsBefore);
		item.setVerificationScript(verificationScript);
		item.setDependees(preliminaryItems);
		// Adding to the task's collection keeps the in-memory task in step with the new row before
		// any reload.
		task.getItems().add(item);
		persist(item);
		return item;
	}

	public List<AgentTaskItem> getItems(int maxResults) {
		
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<AgentTaskItem> criteria = builder.createQuery(AgentTaskItem.class);
		Root<AgentTaskItem> root = criteria.from(AgentTaskItem.class);
		// Newest first, so getItems(10) returns the ten most recently created items.
		criteria.orderBy(builder.desc(root.get("createDate")));
		TypedQuery<AgentTaskItem> query = em.createQuery(criteria);
		query.setMaxResults(maxResults);
		return query.getResultList();
	
	}

	public List<AgentTaskItem> getActiveItemsByDiscoverySource(DiscoverySource discoverySource) {
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<AgentTaskItem> criteria = builder.createQuery(AgentTaskItem.class);
		Root<AgentTaskItem> root = criteria.from(AgentTaskItem.class);
		// Active means QUEUED, UNKNOWN, PENDING_APPROVAL or SCHEDULED. Items without a server are
		// excluded, because the discovery source is reached through the server.
		criteria.where(builder.and(
				root.get("status").in(AgentTaskItemStatus.QUEUED, AgentTaskItemStatus.UNKNOWN,
						AgentTaskItemStatus.PENDING_APPROVAL, AgentTaskItemStatus.SCHEDULED),
				builder.isNotNull(root.get("vm")),
				builder.equal(root.get("vm").get("discoverySource"), discoverySource)));
		TypedQuery<AgentTaskItem> query = em.createQuery(criteria);
		return query.getResultList();
	}

	/**
	 * Unlike find, this ignores the agent, so a task with two agents on one server has two
	 * matching items and getSingleResult throws NonUniqueResultException.
	 */
	public AgentTaskItem findItemByTaskIdAndServer(AgentTask task, EndpointServer vm) {
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<AgentTaskItem> criteria = builder.createQuery(AgentTaskItem.class);
		Root<AgentTaskItem> root = criteria.from(AgentTaskItem.class);
		criteria.where(builder.and(
				builder.equal(root.get("task"), task),
				builder.equal(root.get("vm"), vm)));
		TypedQuery<AgentTaskItem> query = em.createQuery(criteria);
		AgentTaskItem result = null;
		try {
			result = query.getSingleResult();
		} catch (NoResultException ignore) { }
		return result;
	}
	
	public List<AgentTaskItem> findNoneFinishedStartOrRemoveItemForServerAndAgent(EndpointServer vm, Agent agent) {
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<AgentTaskItem> criteria = builder.createQuery(AgentTaskItem.class);
		Root<AgentTaskItem> root = criteria.from(AgentTaskItem.class);
		Path<Object> statusPath = root.get("status");
		// Unlike getActiveItemsByDiscoverySource, PENDING_APPROVAL is not in this status list, so
		// items awaiting approval are not returned.
		Predicate inStatusPredicate = statusPath.in(AgentTaskItemStatus.UNKNOWN, AgentTaskItemStatus.QUEUED, AgentTaskItemStatus.SCHEDULED);
		Path<Object> actionPath = root.get("task").get("action");
		// The action lives on the parent task and is reached through the task relation.
		Predicate inActionPredicate = actionPath.in(AgentTaskAction.START, AgentTaskAction.REMOVE, AgentTaskAction.REMOVE_VLINK);
		Predicate agentNameCheck = builder.equal(root.get("agent").get("name"), agent.getName());
		Predicate agentVersionCheck = builder.equal(root.get("agent").get("version"), agent.getVersion());
		Predicate agentNameAndVersionPred = builder.and(agentNameCheck, agentVersionCheck);
		Predicate endpointPred = builder.equal(root.get("vm"), vm);
		criteria.where(builder.and(inActionPredicate, inStatusPredicate, agentNameAndVersionPred, endpointPred));
		TypedQuery<AgentTaskItem> query = em.createQuery(criteria);
		return query.getResultList();
	
	}
	
	public List<AgentTaskStatusCounter> getAgentTaskStatusCounter(AgentTask agentTask) {
	
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<AgentTaskStatusCounter> criteria = builder.createQuery(AgentTaskStatusCounter.class);
		Root<AgentTaskItem> root = criteria.from(AgentTaskItem.class);
		// Builds one counter per distinct status among the task's items. For example, items with
		// statuses QUEUED, QUEUED and SCHEDULED give the counters (QUEUED, 2) and (SCHEDULED, 1).
		criteria.select(builder.construct(AgentTaskStatusCounter.class, root.get("status"), builder.count(root.get("status"))));
		criteria.where(builder.equal(root.get("task"), agentTask));
		criteria.groupBy(root.get("status"));
		TypedQuery<AgentTaskStatusCounter> query = em.createQuery(criteria);
		return query.getResultList();
	
	}
	
	public Map<Long, Long> getMapAgentTaskItemIdToEndpointServerIdByAgentTaskItemIds(Long ... agentTaskItemIds) {
		
		// Null or empty input returns an empty map before any query runs, since an IN over no ids
		// is not valid.
		if (ArrayUtils.isEmpty(agentTaskItemIds)) return Collections.emptyMap();
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<Tuple> criteria = builder.createTupleQuery();
		Root<AgentTaskItem> root = criteria.from(AgentTaskItem.class);
		criteria.multiselect(root.get("id"), root.get("vm").get("id"));
		// The Object[] cast passes the ids as separate IN values. Items with no server are left
		// out, so for ids 5 and 6, where only 5 has a server, the result is a one-entry map.
		criteria.where(
			root.get("id").in((Object[]) agentTaskItemIds), 
			root.get("vm").get("id").isNotNull()
		);
		List<Tuple> resultList = em.createQuery(criteria).getResultList();
		Map<Long, Long> resultMap = new HashMap<>(resultList.size());
		for (Tuple tuple : resultList) {
			resultMap.put((Long) tuple.get(0), (Long) tuple.get(1));
		}
		return resultMap;
		
	}
	
	public List<AgentTaskItemStatus> getItemsStatuses(Long id) {
		// Distinct statuses of one task's items, matched on the task id directly.
		return em.createQuery("select distinct a.status from AgentTaskItem a where a.task.id = ?1 ", AgentTaskItemStatus.class)
			.setParameter(1, id)
			.getResultList();
	
	}

	public List<AgentTaskFailureReasonCounter> getAgentTaskFailureReasonCounter(AgentTask agentTask) {
		
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<AgentTaskFailureReasonCounter> criteria = builder.createQuery(AgentTaskFailureReasonCounter.class);
		Root<AgentTaskItem> root = criteria.from(AgentTaskItem.class);
		// Counting the failureReason path counts only non-null values, so items with no failure
		// reason form one group whose count is 0.
		criteria.select(builder.construct(AgentTaskFailureReasonCounter.class, root.get("failureReason"), builder.count(root.get("failureReason"))));
		criteria.where(builder.equal(root.get("task"), agentTask));
		criteria.groupBy(root.get("failureReason"));
		TypedQuery<AgentTaskFailureReasonCounter> query = em.createQuery(criteria);
		return query.getResultList();
	
	}
	
	public Date getMinCreateDate() {
		// The earliest create date across the items of every task; it is null when there are no
		// items, since the minimum of an empty set is null.
		return em.createQuery("SELECT min(ati.createDate) FROM AgentTaskItem ati", Date.class).getSingleResult();
	}

}
