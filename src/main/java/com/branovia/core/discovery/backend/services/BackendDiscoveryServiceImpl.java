/*
 * A discovery is an activity holding one INVOKE_RUNNABLE task, with one item per backend ID, and
 * the activity's ID serves as the discovery ID. createDiscovery builds that activity and links
 * each backend to its item. updateDiscoveryData parses a backend's report and replaces its stored
 * entries. The read methods first check that an ID names an activity of that shape, then report
 * its status or page through the entries of its backends.
 */
package com.branovia.core.discovery.backend.services;

import ch.lambdaj.Lambda;
import ch.lambdaj.function.convert.Converter;

import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.backends.entities.Backend;
import com.branovia.core.backends.services.BackendService;
import com.branovia.core.discovery.backend.entities.BackendDiscoveryEntry;
import com.branovia.core.discovery.backend.entities.DiscoveryStatus;
import com.branovia.core.discovery.backend.parsers.BackendDiscoveryParser;
import com.branovia.core.discovery.backend.repositories.BackendDiscoveryEntryRepository;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.Activity;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class BackendDiscoveryServiceImpl implements BackendDiscoveryService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private TimeService timeService;
    @Autowired
    private BackendService backendService;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private BackendDiscoveryParser discoveryParser;
    @Autowired
    private BackendDiscoveryEntryRepository discoveryEntryRepository;
    @Autowired
    private QueryEngineService queryEngineService;

    @Override
    @Transactional
    @PermitAll
    public Long createDiscovery(Long ... backendIds) {
        // Rejects null, empty, or null-containing ID arrays with IllegalArgumentException before
        // anything is created.
        Validate.notEmpty(backendIds, "Backend IDs array is null or empty");
        Validate.noNullElements(backendIds, "Backend IDs array contains NULL elements");
        if (logger.isInfoEnabled()) {
            logger.info("Execute discovery on backend list: " + Arrays.toString(backendIds));
        }
        try {
            // generateTaskItems fails with IllegalArgumentException if any ID has no backend, so
            // no activity is created for a partly unknown list.
            Activity activity = activityService.create(AgentTaskAction.INVOKE_RUNNABLE, generateTaskItems(backendIds));
            if (logger.isDebugEnabled()) {
                logger.debug("Activity [{}] was created", activity.getId());
            }
            return activity.getId();
        } catch (RuntimeException ex) {
            logger.error("Failed to invoke discovery on backends " + Arrays.toString(backendIds), ex);
            throw ex;
        }
    }

    @Transactional
    @PermitAll
    public void updateDiscoveryData(Long backendId, InputStream data) throws Exception {
        Validate.notNull(backendId, "Backend ID is null");
        Backend backend = backendService.readById(backendId);
        Validate.notNull(backend, "Backend not found by ID: " + backendId);
        // Parsing finishes before any write, so a malformed report throws here and leaves the
        // stored entries and discovery date untouched.
        List<BackendDiscoveryEntry> entries = discoveryParser.parse(backend, data);
        saveEntries(backend, entries);
    }

    private void saveEntries(Backend backend, List<BackendDiscoveryEntry> entries) {
        // This discovery date is what the scheduled job compares against its interval to decide
        // when the backend is due again.
        backend.setDiscoveryDate(timeService.readCurrentDate());
        // The old entries are deleted before the new ones are attached and saved, all in one
        // transaction, so readers of the committed data never see both sets.
        discoveryEntryRepository.deleteByBackend(backend);
        for (BackendDiscoveryEntry entry : entries) {
            entry.setBackend(backend);
        }
        discoveryEntryRepository.saveAll(entries);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public DiscoveryStatus readDiscoveryStatus(Long discoveryId) {
        return resolveDiscoveryStatus(resolveDiscoveryTask(discoveryId));
    }

    @Transactional(readOnly = true)
    @PermitAll
    public Page<BackendDiscoveryEntry> readByDiscoveryId(Long discoveryId, Pageable pageable) {
        AgentTask task = resolveDiscoveryTask(discoveryId);
        // Entries can be read by discovery ID only once the task status maps to COMPLETED.
        // Otherwise IllegalArgumentException is thrown.
        Validate.isTrue(resolveDiscoveryStatus(task) == DiscoveryStatus.COMPLETED, "Discovery status should be " + DiscoveryStatus.COMPLETED);
        // validateDiscoveryItems has already ensured that every item carries a non-null backend
        // ID.
        List<Long> backendIds = Lambda.extract(task.getItems(), Lambda.on(AgentTaskItem.class).getBackendId());
        return readByBackendIds(backendIds, pageable);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public Page<BackendDiscoveryEntry> readByBackendIds(List<Long> backendIds, Pageable pageable) {
        Validate.notEmpty(backendIds, "Backend IDs list is null or empty");
        return discoveryEntryRepository.findByBackendIdIn(backendIds, pageable);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public SearchResult<BackendDiscoveryEntry> search(JsonQuery query) {
        Validate.notNull(query, "The query is null");
        return queryEngineService.executeQuery(BackendDiscoveryEntry.class, query);
    }

    private AgentTask resolveDiscoveryTask(Long discoveryId) {
        Validate.notNull(discoveryId, "Discovery ID is null");
        Activity activity = activityService.getActivity(discoveryId);
        Validate.notNull(activity, "Unknown discovery ID: " + discoveryId);
        validateActivity(activity);
        // validateActivity guarantees exactly one task, so index 0 is that task.
        return activity.getTasks().get(0);
    }

    /**
     * Every shape check throws the same "Illegal discovery ID" message, and only the log says
     * which check failed.
     */
    private void validateActivity(Activity activity) {
        if (activity.getTasks().size() != 1) {
            logger.error("Discovery activity is expected with a single task, got {}", activity.getTasks().size());
            throw new IllegalArgumentException("Illegal discovery ID");
        }
        if (activity.getTasks().get(0).getAction() != AgentTaskAction.INVOKE_RUNNABLE) {
            logger.error("Discovery activity is expected with a single '{}' task, got {}", AgentTaskAction.INVOKE_RUNNABLE, activity.getTasks().get(0).getAction());
            throw new IllegalArgumentException("Illegal discovery ID");
        }
        validateDiscoveryItems(activity.getTasks().get(0).getItems());
    }

    private void validateDiscoveryItems(List<AgentTaskItem> items) {
        if (items.isEmpty()) {
            logger.error("Discovery activity items are expected, got empty");
            throw new IllegalArgumentException("Illegal discovery ID");
        }
        for (AgentTaskItem item : items) {
            if (item.getBackendId() == null) {
                logger.error("Discovery activity item is expected with non null backend ID, item ID {}", item.getId());
                throw new IllegalArgumentException("Illegal discovery ID");
            }
        }
    }


    private DiscoveryStatus resolveDiscoveryStatus(AgentTask task) {
        // Maps by constant name. A task status whose name has no matching DiscoveryStatus constant
        // makes valueOf throw IllegalArgumentException.
        return DiscoveryStatus.valueOf(task.getStatus().name());
    }

    private AgentTaskItem[] generateTaskItems(Long... backendIds) {
        List<Backend> backends = resolveAndValidateBackends(backendIds);
        List<AgentTaskItem> items = Lambda.convert(backends, new Converter<Backend, AgentTaskItem>() {
            @Override
            public AgentTaskItem convert(Backend backend) {
                AgentTaskItem item = new AgentTaskItem();
                item.setBackendId(backend.getId());
                item.setVm(backend.getEndpointServer());
                // This link is what the scheduled job's noActiveDiscovery reads to skip backends
                // whose task item is still unfinished.
                backend.setTaskItem(item);
                return item;
            }
        });
        return items.toArray(new AgentTaskItem[items.size()]);
    }

    private List<Backend> resolveAndValidateBackends(Long... backendIds) {
        List<Backend> backends = backendService.readByIds(backendIds);
        // For example, requested IDs [1, 2, 3] with backends found for 1 and 3 throw "Unknown
        // backend IDs: [2]".
        if (backendIds.length > backends.size()) {
            List<Long> persistedIds = Lambda.extract(backends, Lambda.on(Backend.class).getId());
            Set<Long> originIds = new HashSet<>(Arrays.asList(backendIds));
            originIds.removeAll(persistedIds);
            throw new IllegalArgumentException("Unknown backend IDs: " + originIds);
        }

        return backends;
    }
}
