package com.branovia.automation.tasks.services;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.event.AsyncContext;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.services.ScheduleEntryService;
import com.branovia.management.schedulers.utils.ScheduleEntryType;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.properties.BranoviaProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The scheduled jobs of task activities: a scheduled run whose time has come is started (its items leave SCHEDULED),
 * and the watchdog fails a queued item whose deadline passed, with the timeout as its output.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AutomationTaskActivitySchedulerTest {

    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;
    @Autowired
    private AsyncContext asyncContext;
    @Autowired
    private AutomationTaskActivityService activityService;
    @Autowired
    private ScheduleEntryService scheduleEntryService;
    @Autowired
    private AgentTaskItemService agentTaskItemService;
    @Autowired
    private AutomationTaskActivityScheduler scheduler;
    @Autowired
    private AutomationTaskWatchDog watchDog;
    @Autowired
    private BranoviaProperties branoviaProperties;

    private long server(String name) {
        EndpointServer server = new EndpointServer();
        server.setName(name);
        server.setHostName(name);
        server.setCoreServerId(UUID.randomUUID().toString());
        server.setIps(Collections.singletonList("10.9.0.2"));
        server.setStatus(EndpointServerStatus.OK);
        server.setPowerState(EndpointServerPowerState.ON);
        server.setVlinkState(VLinkState.CONNECTED);
        em.persist(server);
        return server.getId();
    }

    private List<AutomationTaskActivity> activities(long taskId) {
        return tx.execute(t -> {
            List<AutomationTaskActivity> found = em.createQuery("SELECT ata FROM AutomationTaskActivity ata JOIN FETCH ata.agentTaskItem"
                    + " WHERE ata.task.id = :t ORDER BY ata.id", AutomationTaskActivity.class).setParameter("t", taskId).getResultList();
            return new ArrayList<>(found);
        });
    }

    @Test
    void dueScheduledRunsStartAndQueuedItemsPastTheirDeadlineTimeOut() throws Exception {
        String name = "sched-run-" + System.nanoTime();
        List<Long> servers = new ArrayList<>();
        AutomationTask task = tx.execute(t -> {
            servers.add(server(name + "-a"));
            servers.add(server(name + "-b"));
            AutomationTask created = new AutomationTask().setName(name).setExecutionCommand("RUN_AUTOMATION_TASK");
            em.persist(created);
            return created;
        });

        asyncContext.runAsSystemUser(() -> {
            ScheduleEntry due = scheduleEntryService.create(new ScheduleEntry().setType(ScheduleEntryType.ONE_SHOT)
                    .setStartDate(new Date(System.currentTimeMillis() - 60_000)).setTimezone("UTC"));
            ScheduleEntry later = scheduleEntryService.create(new ScheduleEntry().setType(ScheduleEntryType.ONE_SHOT)
                    .setStartDate(new Date(System.currentTimeMillis() + 3_600_000)).setTimezone("UTC"));
            try {
                activityService.runTaskActivity(task, null, servers.subList(0, 1), due, true, false);
                activityService.runTaskActivity(task, null, servers.subList(1, 2), later, true, false);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertThat(activities(task.getId())).extracting(a -> a.getAgentTaskItem().getStatus())
                .containsExactly(AgentTaskItemStatus.SCHEDULED, AgentTaskItemStatus.SCHEDULED);

        Thread.sleep(5);
        scheduler.schedule();
        List<AutomationTaskActivity> started = activities(task.getId());
        assertThat(started).extracting(a -> a.getAgentTaskItem().getStatus())
                .containsExactly(AgentTaskItemStatus.UNKNOWN, AgentTaskItemStatus.SCHEDULED);

        AgentTaskItem item = started.get(0).getAgentTaskItem();
        asyncContext.runAsSystemUser(() -> tx.executeWithoutResult(t -> agentTaskItemService.markAgentTaskItemAsQueued(
                em.find(AgentTaskItem.class, item.getId()))));
        AtomicInteger notified = new AtomicInteger();
        watchDog.watchTaskIfNotAlreadyWatched(item.getId(), 0, false, notified::incrementAndGet);
        watchDog.watchTaskIfNotAlreadyWatched(started.get(1).getAgentTaskItem().getId(), 3_600_000, false, notified::incrementAndGet);
        Thread.sleep(5);
        // the watchdog skips the agent product type, which is the default of the product.type setting
        BranoviaProperties properties = AopTestUtils.getUltimateTargetObject(branoviaProperties);
        Object productType = ReflectionTestUtils.getField(properties, "productType");
        ReflectionTestUtils.setField(properties, "productType", "Server");
        try {
            watchDog.run();
        } finally {
            ReflectionTestUtils.setField(properties, "productType", productType);
        }

        List<AutomationTaskActivity> ended = activities(task.getId());
        assertThat(ended.get(0).getAgentTaskItem().getStatus()).isEqualTo(AgentTaskItemStatus.FAILED);
        assertThat(ended.get(0).getOutput()).isEqualTo("Timed out getting task output");
        assertThat(ended.get(1).getAgentTaskItem().getStatus()).isEqualTo(AgentTaskItemStatus.SCHEDULED);
        assertThat(notified).hasValue(1);
        watchDog.unwatchTask(started.get(1).getAgentTaskItem().getId());
    }
}
