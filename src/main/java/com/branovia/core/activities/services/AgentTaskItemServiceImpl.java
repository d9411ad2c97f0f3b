/*
 * Service layer over agent task items. It reads and counts items by status, server and agent
 * through the repository, edits dependency links between items, and updates item status. Queuing
 * reloads an item after evicting it from the second-level cache, marks it QUEUED and sends
 * model-change events. Cancelling subsequent removals walks the dependents graph recursively and
 * finishes matching REMOVE items, publishing an application event for each. Status counts arrive
 * as raw query rows that convert reshapes into maps keyed by server id and then by status. Every
 * public method runs in a Spring transaction, read-only for lookups.
 */
package com.branovia.core.activities.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.core.activities.AgentTaskItemFinishedEvent;
import com.branovia.core.activities.entities.ItemStatusAndAgentAndCount;
import com.branovia.core.activities.repositories.AgentTaskItemRepository;
import com.branovia.core.activities.repositories.AgentTaskRepository;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.time.services.TimeService;
import com.branovia.dao.AgentTaskDao;
import com.branovia.dao.AgentTaskItemDao;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AgentTaskStatusCounter;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.AgentTaskStatus;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.shared.DefaultRefreshDetailsEvent;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AgentTaskItemServiceImpl implements AgentTaskItemService {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AgentTaskItemDao agentTaskItemDao;

    @Autowired
    private AgentTaskDao agentTaskDao;

    @Autowired
    private AgentTaskItemRepository agentTaskItemRepository;

    @Autowired
    AgentTaskRepository agentTaskRepository;

    @Autowired
    private ModelChangeInformer eventGenerator;

    /**
     * The factory gives access to the JPA second-level cache, which is used for eviction before
     * reads that must see current database state.
     */
    @PersistenceUnit
    private EntityManagerFactory emf;

    @Autowired
    private TimeService timeService;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<Long> readTaskItemIdsByStatus(List<AgentTaskItemStatus> statuses, Pageable page) {
        // Validate throws IllegalArgumentException on null or empty input, so the repository is
        // never queried with an empty IN list.
        Validate.notEmpty(statuses, "List of statuses is null or empty");
        Validate.notNull(page, "Pageable instance is null");
        return agentTaskItemRepository.findTaskItemIdsByStatus(statuses, page);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<AgentTaskItem> findByVmAndAgentAndStatus(EndpointServer vm, Agent agent, List<AgentTaskItemStatus> statuses) {
        Validate.notEmpty(statuses, "List of statuses is null or empty");
        return agentTaskItemRepository.findByVmAndAgentAndStatus(vm, agent, statuses);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public long countWithVmAndAgentAndStatus(EndpointServer vm, Agent agent, List<AgentTaskItemStatus> statuses) {
        Validate.notEmpty(statuses, "List of statuses is null or empty");
        return agentTaskItemRepository.countWithVmAndAgentAndStatus(vm, agent, statuses);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<AgentTaskItem> findByVmsAndStatus(List<EndpointServer> vms, List<AgentTaskItemStatus> statuses) {
        Validate.notEmpty(statuses, "List of statuses is null or empty");
        Validate.notEmpty(vms, "List of vms is null or empty");
        return agentTaskItemRepository.findByVmsAndStatus(vms, statuses);
    }

    @Override
    @Transactional
    @PermitAll
    public void removeDependee(Long dependeeId) {
        final AgentTaskItem dependeeAgentTaskItem = agentTaskItemRepository.findById(dependeeId).orElse(null);
        if(dependeeAgentTaskItem == null){
            if(logger.isDebugEnabled()){
                logger.debug("Cannot remove dependee "+dependeeId+" since it doesn't exist");
            }
            return ;
        }

        final List<AgentTaskItem> dependentsList = agentTaskItemRepository.findDependentsByDependee(dependeeAgentTaskItem.getId());
        for (AgentTaskItem dependentItem : dependentsList) {
            // The dependents are managed entities in this transaction, so removing the link from
            // their collection is written at commit without an explicit save.
            dependentItem.getDependees().remove(dependeeAgentTaskItem);
        }
    }

    @Transactional
    @PermitAll
    @Override
    public List<AgentTaskItem> findDependentByDependee(AgentTaskItem dependee) {
        return agentTaskItemRepository.findDependentsByDependee(dependee.getId());
    }

    @Transactional
    @PermitAll
    @Override
    public void deleteByIds(Long... ids) {
        Validate.notEmpty(ids, "Array of IDs ia null or empty");
        agentTaskItemRepository.deleteByIds(Arrays.asList(ids));
    }

    @Transactional(readOnly = true)
    @PermitAll
    @Measure(logLevel = Measure.LogLevel.INFO)
    public Map<Long, Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>>> getStatusesForVmGroupByStatus(Collection<EndpointServer> servers, Collection<AgentTaskItemStatus> status) {
        // Stays null when servers is null or empty. convert then returns an empty map without
        // running the query.
        List<Object[]> retVal = null;
        if (CollectionUtils.isNotEmpty(servers)) {
            retVal = agentTaskItemRepository.countByStatusAndVmGroupByStatus(servers, status);
        }

        return convert(retVal);
    }

    @Override
    @Transactional
    @PermitAll
    public void cancelSubsequentRemove(AgentTaskItem agentTaskItem) {
        cancelSubsequentRemoveRecur(agentTaskItem, agentTaskItem.getAgent());
    }

    @Transactional
    @PermitAll
    public void moveAgentTaskItemsToNewServer(EndpointServer oldEndpoint, EndpointServer newEndpoint) {
        if(oldEndpoint.getId() != null) { // for new endpoints no AgentTaskItem instances are found
            agentTaskItemRepository.moveAgentTaskItemsToNewServer(oldEndpoint, newEndpoint);
        }
    }

    @Transactional
    @PermitAll
    public void setItemPriority(long itemTaskId, long priority) {
        final AgentTaskItem persisted = agentTaskItemRepository.getOne(itemTaskId);
        persisted.setCreateDate(DateUtils.addDays(persisted.getCreateDate(), -1));
        agentTaskItemRepository.save(persisted);
    }

    /**
     * Depth-first walk over dependents. Every dependent is visited, but only those whose task
     * action is REMOVE and whose agent equals the starting item's agent are closed. Such an item
     * becomes DONE, its task becomes COMPLETED, its start and end dates are set to the same
     * current time, and an AgentTaskItemFinishedEvent is published. The recursion continues below
     * non-matching dependents too.
     */
    private void cancelSubsequentRemoveRecur(AgentTaskItem agentTaskItem, Agent agent) {
        for(AgentTaskItem dependent : agentTaskItemRepository.findDependentsByDependee(agentTaskItem.getId())){
            if(dependent.getTask().getAction() == AgentTaskAction.REMOVE &&
                    agent.equals(dependent.getAgent())){
                dependent.setStatus(AgentTaskItemStatus.DONE);
                dependent.getTask().setStatus(AgentTaskStatus.COMPLETED);
                final Date now = timeService.readCurrentDate();
                dependent.setStartDate(now);
                dependent.setEndDate(now);
                eventPublisher.publishEvent(new AgentTaskItemFinishedEvent(this, dependent));
            }
            cancelSubsequentRemoveRecur(dependent, agent);
        }
    }

    /**
     * Groups rows by server id, then by item status, keeping row order inside each list. For
     * example, rows (5, DONE, a, 3) and (5, DONE, b, 1) become {5: {DONE: [a/3, b/1]}}. Null or
     * empty input yields an empty map.
     */
    private Map<Long, Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>>> convert(List<Object[]> retValQuery) {
        Map<Long, Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>>> result = new HashMap<>();

        if(CollectionUtils.isNotEmpty(retValQuery)) {
            for (Object[] row : retValQuery) {
                Long vmId = (Long) row[0];
                final ItemStatusAndAgentAndCount queryResultRow = createQueryResultFrom(row);
                result.computeIfAbsent(vmId, k -> new HashMap<>()).computeIfAbsent(queryResultRow.getAgentTaskItemStatus(), k -> new LinkedList<>()).add(queryResultRow);
            }
        }
        return result;
    }

    /**
     * Row layout: index 1 is the status, index 2 the agent, index 3 the count. Index 0, the server
     * id, is read by convert.
     */
    private ItemStatusAndAgentAndCount createQueryResultFrom(Object[] row){
        AgentTaskItemStatus status = (AgentTaskItemStatus) row[1];
        Agent agent = (Agent) row[2];
        Long count = (Long) row[3];

        return new ItemStatusAndAgentAndCount(status, agent, count);
    }

    @Transactional
    @PermitAll
    public AgentTaskItem markAgentTaskItemAsQueued(AgentTaskItem item){
        // Evicting this item's cache entry makes findById read the row from the database rather
        // than a cached copy.
        if(emf != null) {
            emf.getCache().evict(AgentTaskItem.class, item.getId());
        }
        final AgentTaskItem agentTaskItem = agentTaskItemRepository.findById(item.getId()).orElse(null);
        // Items missing from the database or already in a finished status are returned unchanged
        // with no events, so queuing never reopens a finished item.
        if(agentTaskItem != null && !agentTaskItem.getStatus().isFinished()) {
            agentTaskItemRepository.updateStatusAndStartDateById(AgentTaskItemStatus.QUEUED, new Date(), item);
            EndpointServer endpointServer = agentTaskItem.getEndpointServer();
            if(endpointServer != null) {
                // The server is reached through the loaded item, so this assignment is stored with
                // the transaction.
                endpointServer.setLastTaskItem(agentTaskItem);
            }
            // Sends one refresh for activity tasks and one for endpoint servers, since both views
            // show the newly queued item.
            sendModelChangedEvent();
        }
        return agentTaskItem;
    }

    @Transactional
    @PermitAll
    public int updateAgentTaskItemStatus(long agentTaskItemId, AgentTaskItemStatus status) {
        return agentTaskItemRepository.updateStatusById(agentTaskItemId, status);
    }

    private void sendModelChangedEvent() {
        final DefaultRefreshDetailsEvent taskChangedEvent = new DefaultRefreshDetailsEvent(RefreshEventType.ACTIVITY_TASK);
        final DefaultRefreshDetailsEvent endpointChangedEvent = new DefaultRefreshDetailsEvent(RefreshEventType.ENDPOINT_SERVER);
        this.eventGenerator.modelChanged(new RefreshEventDetails[]{taskChangedEvent, endpointChangedEvent});
    }

    @Transactional(readOnly = true)
    @PermitAll
    public AgentTaskItem readOne(Long id) {
        return agentTaskItemRepository.findById(id).orElse(null);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public AgentTask getAgentTask(Long id, boolean fetchTaskItems){
        AgentTask task = agentTaskDao.get(id);
        // Calling size() forces the lazy item collection to load while the read-only transaction
        // is still open, so callers can use it afterwards.
        if (fetchTaskItems)
            task.getItems().size();
        return task;
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<AgentTaskItem> findProcessableItems(int maxProcessableItems) {
        List<AgentTaskItem> ans = Collections.emptyList();
        // The free slots are the configured maximum minus the items already QUEUED. For example, a
        // maximum of 10 with 4 queued asks for 6 more items. A maximum of 10 with 12 queued gives
        // a negative value, and the empty list is returned.
        final int queuedItemsToFill = maxProcessableItems - agentTaskItemRepository.countByStatus(AgentTaskItemStatus.QUEUED);
        if(queuedItemsToFill > 0) {
            // Drop cached endpoint servers so they are reloaded from the database
            emf.getCache().evict(EndpointServer.class);
            // Status names are passed as strings, and the limit is the number of free slots
            // computed above.
            ans = agentTaskItemRepository.findProcessableItemsOrderByCreateDate(AgentTaskItemStatus.UNKNOWN.name(), AgentTaskItemStatus.QUEUED.name(), queuedItemsToFill);
        }
        return ans;
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<AgentTaskStatusCounter> getAgentTaskStatusCounterByAgentTask(AgentTask agentTask) {
        // The per-status counts for the task come from the DAO, not from the repository.
        return agentTaskItemDao.getAgentTaskStatusCounter(agentTask);
    }
}
