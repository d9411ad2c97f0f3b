/*
 * Keeps, for each key object, a set of Tasks that each pair a start test, a remove test and an
 * action. addTask registers a task; each processTasks(o) call then tests every task of o, runs
 * those whose start test passes on the monitoring scheduler as the system user, either at once or
 * after a delay, and drops those whose remove test passes. removeTask drops all tasks of an object
 * or one matched by its discriminator. Task equality decides both duplicate detection and removal.
 */
package com.branovia.event.util;

import com.branovia.event.AsyncContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

/**
 * A component for processing on-demand scheduled tasks for various objects.
 */
@Component
public class DelayedTaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(DelayedTaskExecutor.class);

    private ThreadPoolTaskScheduler monitoringScheduler;
    private AsyncContext asyncContext;

    /**
     * Keys are matched by their equals/hashCode. Each value is a CopyOnWriteArraySet, so
     * processTasks iterates a snapshot while tasks are added or removed concurrently, and an empty
     * set is removed from the map.
     */
    private final Map<Object, Set<Task>> taskMap = new ConcurrentHashMap<>();

    @Autowired
    public void setMonitoringScheduler(@Qualifier("monitoringScheduler") ThreadPoolTaskScheduler monitoringScheduler) {
        this.monitoringScheduler = monitoringScheduler;
    }

    @Autowired
    public void setAsyncContext(AsyncContext asyncContext) {
        this.asyncContext = asyncContext;
    }

    /**
     * Triggers tasks processing for a given object.
     * Execution of tasks can be deferred if the task declares a non-zero delay delaySec.
     *
     * @param o The object that tasks are processed for
     */
    public void processTasks(Object o) {
        Set<Task> taskSet = taskMap.get(o);
        if (taskSet != null) {
            List<Task> toRemove = new ArrayList<>();
            for (Task task : taskSet) {
                // Start and remove tests are separate: a task whose remove test stays false runs
                // again on every processTasks call while its start test passes, and a task can
                // both run and be removed in the same pass.
                if (task.canStart(o)) {
                    startOrScheduleTask(task, o);
                }
                if (task.canRemove(o)) {
                    toRemove.add(task);
                }
            }
            // Once every task is removed, the whole entry is dropped rather than left as an empty
            // set.
            toRemove.forEach(taskSet::remove);
            // Returning null from computeIfPresent deletes the key atomically, and because
            // emptiness is checked inside that call, a set that gained a task from a concurrent
            // addTask is kept.
            taskMap.computeIfPresent(o, (k, s) -> s.isEmpty() ? null : s);
        }
    }

    private void startOrScheduleTask(Task task, Object o) {
        // The supplier is consulted first, so each run can get a new delay; without a supplier
        // delaySec keeps its set value, which is 0 by default.
        task.nextDelay();
        int delaySec = task.getDelaySec();
        if (delaySec == 0) {
            monitoringScheduler.execute(() -> asyncContext.runAsSystemUser(() -> task.getConsumer().accept(o)));
        } else {
            // For example, delaySec 30 schedules the action for the current time plus 30 seconds.
            monitoringScheduler.schedule(
                () -> asyncContext.runAsSystemUser(() -> task.getConsumer().accept(o)),
                DateUtils.addSeconds(new Date(), delaySec));
        }
    }

    public void addTask(Object o, Task task) {
        log.info("Task '{}' is going to be added", task.title);
        // A one-element array lets the lambda report the result of set.add, since a lambda cannot
        // assign a local variable.
        boolean[] added = {false};
        // compute is atomic per key, so concurrent adds for one object share a single set. add
        // returns false for a task equal to one already queued: the same discriminator, or the
        // same instance when there is no discriminator.
        taskMap.compute(o, (k, s) -> {
            Set<Task> set = s == null ? new CopyOnWriteArraySet<>() : s;
            added[0] = set.add(task);
            return set;
        });
        if (!added[0]) {
            log.info("Task '{}' is already queued. Skipping added", task.title);
        }
    }

    /**
     * Removes tasks for a given object.
     *
     * @param o     Object to remove tasks for
     * @param discriminator The task discriminator; pass null if all tasks for this object need to be removed.
     */
    public void removeTask(Object o, Object discriminator) {
        boolean found = false;
        if (discriminator == null) {
            // A null discriminator drops the object's whole task set in one step.
            found = taskMap.remove(o) != null;
        } else {
            Set<Task> tasks = taskMap.get(o);
            if (tasks != null) {
                // A probe holding only the discriminator matches a queued task with an equal
                // discriminator; tasks without a discriminator never match this way.
                found = tasks.remove(new Task(discriminator));
                taskMap.computeIfPresent(o, (k, s) -> s.isEmpty() ? null : s);
            }
        }
        if (!found) {
            log.info("The task with discriminator {} for the object {} already removed", discriminator, o);
        }
    }

    /**
     * Returns a read-only view over the live set, or null when the object has no tasks.
     */
    Set<Task> getTasks(Object o) {
        Set<Task> set = taskMap.get(o);
        return set == null ? null : Collections.unmodifiableSet(set);
    }

    public static class Task {
        private String title;
        private Predicate<Object> startTest;
        private Predicate<Object> removeTest;
        private Consumer<Object> consumer;
        private Supplier<Integer> delaySupplier;
        /**
         * The default of 0 makes startOrScheduleTask execute the action immediately.
         */
        private int delaySec = 0;
        private Object discriminator;

        /**
         * Used only to build lookup probes for removeTask; its predicates and consumer stay null.
         */
        private Task(Object discriminator) {
            this.discriminator = discriminator;
        }

        public Task(String title, Predicate<Object> startTest, Predicate<Object> removeTest, Consumer<Object> consumer) {
            this.title = title;
            this.startTest = startTest; // when to start task?
            this.removeTest = removeTest; // when to completely remove task?
            this.consumer = consumer;
        }

        public boolean canStart(Object object) {
            return startTest.test(object);
        }

        public boolean canRemove(Object object) {
            return removeTest.test(object);
        }

        public Consumer<Object> getConsumer() {
            return consumer;
        }

        public Task setDelaySupplier(Supplier<Integer> delaySupplier) {
            this.delaySupplier = delaySupplier;
            return this;
        }

        public int getDelaySec() {
            return delaySec;
        }

        public Task setDelaySec(int delaySec) {
            this.delaySec = delaySec;
            return this;
        }

        public Task nextDelay() {
            if (delaySupplier != null) {
                delaySec = delaySupplier.get();
            }
            return this;
        }

        /**
         * Always returns true, so Task::allow can serve as a start or remove test that always
         * passes.
         */
        public static boolean allow(Object object) {
            return true;
        }

        @Override
        public boolean equals(Object obj) {
            // Without a discriminator equality is identity; with one, only the discriminators are
            // compared and title, tests and consumer are ignored.
            if (discriminator == null) {
                return super.equals(obj);
            } else if (obj instanceof Task) {
                DelayedTaskExecutor.Task task = (DelayedTaskExecutor.Task) obj;
                return discriminator.equals(task.getDiscriminator());
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Matches equals, so tasks with equal discriminators land in the same hash bucket.
            if (discriminator == null) {
                return super.hashCode();
            } else {
                return discriminator.hashCode();
            }
        }

        /**
         * Set this before addTask, because it changes the task's equality and hash code.
         */
        public Task setDiscriminator(Object discriminator) {
            this.discriminator = discriminator;
            return this;
        }

        public Object getDiscriminator() {
            return discriminator;
        }

        @Override
        public String toString() {
            return "Task{" +
                "title='" + title + '\'' +
                '}';
        }
    }
}
