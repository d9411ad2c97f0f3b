/*
 * Tests the jobs that start scheduled task runs, time out watched items and evaluate task
 * schedulers, all against the running application context and its database. Setup helpers write
 * endpoints, smart groups and tasks in their own TransactionTemplate transactions, so the rows are
 * committed before a job reads them. Task schedulers are created over REST as an admin, and their
 * next slot is then moved back a minute so the evaluation job finds them due. Jobs that check the
 * product type run inside asServer, which switches that property and then restores it. Each test
 * takes a nanoTime suffix for its names, because a smart group selects endpoints by name and would
 * otherwise match rows left by other tests.
 */
package com.branovia.automation.tasks.services;

import static org.assertj.core.api.Assertions.assertThat;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskScheduler;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.utils.AutomationTaskHelper;
import com.branovia.automation.tasks.utils.AutomationTaskWatchDogTaskConfig;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.event.AsyncContext;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.services.ScheduleEntryService;
import com.branovia.management.schedulers.utils.ScheduleEntryType;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AppUser;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.properties.BranoviaProperties;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The scheduled jobs of task activities: a scheduled run whose time has come is started (its items leave SCHEDULED),
 * the watchdog fails a queued item whose deadline passed, with the timeout as its output, and the task scheduler's
 * evaluation job runs the task of an enabled scheduler whose time has come and moves every due scheduler to its next slot,
 * while a one-shot scheduler runs its task once and has no next slot.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AutomationTaskActivitySchedulerTest {

    /**
     * Each helper opens its own transaction through this template, so what it writes is committed
     * and what it reads is loaded fresh after the jobs have run.
     */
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
    private AutomationTaskHelper taskHelper;
    @Autowired
    private BranoviaProperties branoviaProperties;
    @Autowired
    private AutomationTaskEvaluationJob evaluationJob;
    @Autowired
    private MockMvc mvc;

    /**
     * Persists an endpoint that is OK, powered on and connected, with a random core server id, and
     * returns its generated id. em.persist needs an open transaction, so callers wrap this in tx.
     */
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

    /**
     * Reads a task's activities in a new transaction. JOIN FETCH loads each agent task item with
     * its activity, so its status can be read after the transaction closes. Ordering by id keeps
     * the runs in creation order, so index 0 is the first run started.
     */
    private List<AutomationTaskActivity> activities(long taskId) {
        return tx.execute(t -> {
            List<AutomationTaskActivity> found = em.createQuery("SELECT ata FROM AutomationTaskActivity ata JOIN FETCH ata.agentTaskItem"
                    + " WHERE ata.task.id = :t ORDER BY ata.id", AutomationTaskActivity.class).setParameter("t", taskId).getResultList();
            return new ArrayList<>(found);
        });
    }

    /** Runs the job with the product type of the server: the default (the agent's) makes it skip. */
    private void asServer(Runnable job) {
        // The bean may be a proxy, so the field is set on the object behind it, which is the one
        // the jobs read. The old value is restored in finally, so later tests see the default even
        // when the job throws.
        BranoviaProperties properties = AopTestUtils.getUltimateTargetObject(branoviaProperties);
        Object productType = ReflectionTestUtils.getField(properties, "productType");
        ReflectionTestUtils.setField(properties, "productType", "Server");
        try {
            job.run();
        } finally {
            ReflectionTestUtils.setField(properties, "productType", productType);
        }
    }

    /**
     * A daily schedule in UTC starting at day offset 0. createScheduler overwrites the next slot
     * after saving it.
     */
    private static final String DAILY = "{\"type\":\"TASK_SCHEDULER\",\"repeatType\":\"daily\",\"repeatCount\":1,\"dayOffsetStart\":0,\"timezone\":\"UTC\"}";

    /** An endpoint named after the test, another outside its smart group, the group and a task: endpoint, group and task ids. */
    private long[] endpointGroupAndTask(String name) {
        // The second endpoint, named name + "-outside", does not match the group's name filter, so
        // a run that reaches only the first endpoint shows that the group limited it. The creator
        // is the user with the highest id, which in these tests is the admin just created by
        // SignedInUsers.admin.
        return tx.execute(t -> {
            long endpoint = server(name);
            server(name + "-outside");
            AppUser creator = em.createQuery("SELECT u FROM AppUser u ORDER BY u.id DESC", AppUser.class).setMaxResults(1).getSingleResult();
            SavedFilter group = new SavedFilter().setName(name).setFilter("{\"name\":\"" + name + "\"}").setType(SavedFilterType.GLOBAL)
                    .setCreator(creator);
            em.persist(group);
            AutomationTask task = new AutomationTask().setName(name).setExecutionCommand("RUN_AUTOMATION_TASK");
            em.persist(task);
            return new long[] {endpoint, group.getId(), task.getId()};
        });
    }

    private List<Long> endpointsRun(long taskId) {
        return tx.execute(t -> em.createQuery("SELECT ata.agentTaskItem.vm.id FROM AutomationTaskActivity ata WHERE ata.task.id = :t",
                Long.class).setParameter("t", taskId).getResultList());
    }

    /**
     * The JSON body is built by concatenation, so the name must not contain quotes. The call
     * expects 201 Created. JsonPath may return an Integer or a Long for the id, which is why the
     * value goes through Number.
     */
    private long createScheduler(RequestPostProcessor user, String name, boolean enabled, long taskId, long groupId, String scheduleEntry)
            throws Exception {
        String created = mvc.perform(post("/experimental/task-scheduler").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"" + name + "\",\"enabled\":" + enabled + ",\"taskId\":" + taskId + ",\"smartGroupIds\":[" + groupId
                                + "],\"scheduleEntry\":" + scheduleEntry + "}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        long id = ((Number) JsonPath.read(created, "$.id")).longValue();
        // its time has come: the next run is a minute ago
        tx.executeWithoutResult(t -> em.find(AutomationTaskScheduler.class, id).getScheduleEntry()
                .setNextSlotStart(new Date(System.currentTimeMillis() - 60_000)));
        return id;
    }

    private Date nextSlot(long schedulerId) {
        return tx.execute(t -> em.find(AutomationTaskScheduler.class, schedulerId).getScheduleEntry().getNextSlotStart());
    }

    /**
     * An enabled and a disabled scheduler share the task and group. One evaluation must run the
     * task once, from the enabled scheduler only, and move both schedulers to the same next slot.
     */
    @Test
    void dueTaskSchedulersRunTheirTaskOnTheirSmartGroupsWhenEnabledAndMoveToTheirNextSlot() throws Exception {
        String name = "sched-eval-" + System.nanoTime();
        RequestPostProcessor user = SignedInUsers.admin(tx, em);
        long[] ids = endpointGroupAndTask(name);
        long enabled = createScheduler(user, name + "-on", true, ids[2], ids[1], DAILY);
        long disabled = createScheduler(user, name + "-off", false, ids[2], ids[1], DAILY);

        // The job is unwrapped from its proxy and its method is called directly, with the server
        // product type set so it does not skip.
        asServer(AopTestUtils.<AutomationTaskEvaluationJob>getUltimateTargetObject(evaluationJob)::evaluateScheduledEntries);

        assertThat(endpointsRun(ids[2])).containsExactly(ids[0]);
        // 24 * 3,600,000 ms is one day, so the next slot must fall within a day from now.
        long tomorrow = System.currentTimeMillis() + 24 * 3600_000L;
        assertThat(nextSlot(enabled)).isInTheFuture().isBefore(new Date(tomorrow));
        assertThat(nextSlot(disabled)).isEqualTo(nextSlot(enabled));
        // For a daily slot at offset 0 in UTC, the next slot is a UTC midnight, whose epoch
        // milliseconds divide exactly by 86,400,000. For example, a run at 10:00 UTC gives 00:00
        // on the next day.
        assertThat(nextSlot(enabled).getTime() % (24 * 3600_000L)).isZero();
    }

    @Test
    void aOneShotSchedulerRunsItsTaskOnceAndHasNoNextSlotAfterwards() throws Exception {
        String name = "sched-once-" + System.nanoTime();
        RequestPostProcessor user = SignedInUsers.admin(tx, em);
        long[] ids = endpointGroupAndTask(name);
        // its one slot was yesterday
        long oneShot = createScheduler(user, name, true, ids[2], ids[1], "{\"type\":\"TASK_SCHEDULER\","
                + "\"repeatType\":\"oneShot\",\"dayOffsetStart\":0,\"startDate\":" + (System.currentTimeMillis() - 24 * 3600_000L)
                + ",\"timezone\":\"UTC\"}");
        AutomationTaskEvaluationJob job = AopTestUtils.getUltimateTargetObject(evaluationJob);

        // the evaluation after its slot and a later one (another scheduler saved, another scheduler's slot, a restart)
        asServer(job::evaluateScheduledEntries);
        // The second evaluation must not run the task again, so exactly one endpoint run is
        // expected and the scheduler has no next slot left.
        asServer(job::evaluateScheduledEntries);

        assertThat(endpointsRun(ids[2])).containsExactly(ids[0]);
        assertThat(nextSlot(oneShot)).isNull();
    }

    @Test
    void dueScheduledRunsStartAndQueuedItemsPastTheirDeadlineTimeOut() throws Exception {
        String name = "sched-run-" + System.nanoTime();
        List<Long> servers = new ArrayList<>();
        AutomationTask task = taskOnTwoServers(name, servers);

        asyncContext.runAsSystemUser(() -> {
            // One entry was due a minute ago and the other is an hour ahead. Each run covers one
            // of the two servers, so the two activities can be told apart by id order.
            ScheduleEntry due = scheduleEntryService.create(new ScheduleEntry().setType(ScheduleEntryType.ONE_SHOT)
                    .setStartDate(new Date(System.currentTimeMillis() - 60_000)).setTimezone("UTC"));
            ScheduleEntry later = scheduleEntryService.create(new ScheduleEntry().setType(ScheduleEntryType.ONE_SHOT)
                    .setStartDate(new Date(System.currentTimeMillis() + 3_600_000)).setTimezone("UTC"));
            try {
                activityService.runTaskActivity(task, null, servers.subList(0, 1), due, true, false);
                activityService.runTaskActivity(task, null, servers.subList(1, 2), later, true, false);
            } catch (Exception e) {
                // runTaskActivity throws checked exceptions, which the lambda cannot pass on, so
                // they are wrapped.
                throw new IllegalStateException(e);
            }
        });
        assertThat(activities(task.getId())).extracting(a -> a.getAgentTaskItem().getStatus())
                .containsExactly(AgentTaskItemStatus.SCHEDULED, AgentTaskItemStatus.SCHEDULED);

        Thread.sleep(5);
        // Only the run whose entry is due is started: its item leaves SCHEDULED for UNKNOWN, while
        // the later one stays SCHEDULED.
        scheduler.schedule();
        List<AutomationTaskActivity> started = activities(task.getId());
        assertThat(started).extracting(a -> a.getAgentTaskItem().getStatus())
                .containsExactly(AgentTaskItemStatus.UNKNOWN, AgentTaskItemStatus.SCHEDULED);

        AgentTaskItem item = started.get(0).getAgentTaskItem();
        // The item loaded above is detached, so a managed copy is found inside the transaction
        // before it is marked queued.
        asyncContext.runAsSystemUser(() -> tx.executeWithoutResult(t -> agentTaskItemService.markAgentTaskItemAsQueued(
                em.find(AgentTaskItem.class, item.getId()))));
        AtomicInteger notified = new AtomicInteger();
        // A timeout of 0 makes this item's deadline pass before the next watchdog run, while the
        // hour-long one does not. The shared counter shows which callbacks fired, and only one is
        // expected.
        watchDog.watchTaskIfNotAlreadyWatched(item.getId(), 0, false, notified::incrementAndGet);
        watchDog.watchTaskIfNotAlreadyWatched(started.get(1).getAgentTaskItem().getId(), 3_600_000, false, notified::incrementAndGet);
        Thread.sleep(5);
        asServer(watchDog::run);

        List<AutomationTaskActivity> ended = activities(task.getId());
        assertThat(ended.get(0).getAgentTaskItem().getStatus()).isEqualTo(AgentTaskItemStatus.FAILED);
        // The timed-out item fails, and the timeout message becomes the activity's output.
        assertThat(ended.get(0).getOutput()).isEqualTo("Timed out getting task output");
        assertThat(ended.get(1).getAgentTaskItem().getStatus()).isEqualTo(AgentTaskItemStatus.SCHEDULED);
        assertThat(notified).hasValue(1);
        // The watchdog is a shared bean, so the still-watched item is removed to keep it out of
        // other tests.
        watchDog.unwatchTask(started.get(1).getAgentTaskItem().getId());
    }

    @Test
    void aResultOfOneServersItemLeavesTheOtherServersItemWatched() {
        String name = "watch-two-" + System.nanoTime();
        List<Long> servers = new ArrayList<>();
        AutomationTask task = taskOnTwoServers(name, servers);
        TaskResultListener listener = new TaskResultListener();
        // Runs the task on both servers with a listener, so a result can later be delivered
        // through that listener's onResult.
        asyncContext.runAsSystemUser(() -> taskHelper.runTaskActivityWithCallable(task, listener, servers, false,
                new AutomationTaskWatchDogTaskConfig(false, 3_600_000)));
        List<Long> items = activities(task.getId()).stream().map(a -> a.getAgentTaskItem().getId()).collect(Collectors.toList());
        // Both items are watched for an hour with no callback, so only a delivered result can end
        // a watch within the test.
        items.forEach(id -> watchDog.watchTaskIfNotAlreadyWatched(id, 3_600_000, false, null));

        listener.getOnResult().accept(items.get(0), 0L, "done");

        // unwatchTask returns null for the first item, whose watch the result already ended, and
        // non-null for the second, which was still watched until this call.
        assertThat(watchDog.unwatchTask(items.get(0))).isNull();
        assertThat(watchDog.unwatchTask(items.get(1))).isNotNull();
    }

    /**
     * Adds the two new endpoint ids to the caller's list and returns the persisted task, which is
     * detached once the transaction ends.
     */
    private AutomationTask taskOnTwoServers(String name, List<Long> servers) {
        return tx.execute(t -> {
            servers.add(server(name + "-a"));
            servers.add(server(name + "-b"));
            AutomationTask created = new AutomationTask().setName(name).setExecutionCommand("RUN_AUTOMATION_TASK");
            em.persist(created);
            return created;
        });
    }
}
