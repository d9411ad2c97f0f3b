/*
 * JPA entity that ties an automation task to a schedule entry, a list of saved filters and an
 * enabled flag, stored in AUTOMATION_TASK_SCHEDULER. The schedule entry's lifecycle follows this
 * row through cascading, while the task, the filters and the modifying user are only referenced.
 * Every setter returns this for chaining. Unlike the parameter value entity, it does not extend
 * BaseEntity, and it exposes setId.
 */
package com.branovia.automation.tasks.entities;

import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.model.AppUser;
import com.branovia.model.SavedFilter;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "AUTOMATION_TASK_SCHEDULER")
@SequenceGenerator(name = "AUTOMATION_TASK_SCHEDULER_SEQ", allocationSize = 1)
public class AutomationTaskScheduler {
    @Id
    @GeneratedValue(generator = "AUTOMATION_TASK_SCHEDULER_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "ENABLED")
    private boolean enabled;

    /**
     * Cascade ALL with orphanRemoval means that saving or deleting the scheduler also saves or
     * deletes its schedule entry. Replacing the entry through the setter removes the old one when
     * the change is flushed.
     */
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "SCHEDULE_ENTRY_ID")
    private ScheduleEntry scheduleEntry;

    /**
     * Many schedulers may point at the same task. Nothing cascades to the task, so it must already
     * be persisted before a scheduler that refers to it is saved.
     */
    @ManyToOne
    @JoinColumn(name = "TASK_ID")
    private AutomationTask automationTask;

    @Column(name = "UNMANAGED_RUN")
    private boolean unmanagedRun;

    /**
     * Saved filters are loaded lazily through the join table, so reading them outside an open
     * persistence context can fail.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "AUTOMATION_TASK_SCHEDULER_TO_SAVED_FILTER",
        joinColumns = @JoinColumn(name = "AUTOMATION_TASK_SCHEDULER_ID"),
        inverseJoinColumns = @JoinColumn(name = "SAVED_FILTER_ID"))
    private List<SavedFilter> savedFilters;

    /**
     * The user who last changed the scheduler, loaded eagerly together with it.
     */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "MODIFIED_BY")
    private AppUser modifiedBy;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ScheduleEntry getScheduleEntry() {
        return scheduleEntry;
    }

    public AutomationTask getAutomationTask() {
        return automationTask;
    }

    public boolean isUnmanagedRun() {
        return unmanagedRun;
    }

    public List<SavedFilter> getSavedFilters() {
        return savedFilters;
    }

    public AppUser getModifiedBy() {
        return modifiedBy;
    }

    public AutomationTaskScheduler setId(final Long id) {
        this.id = id;
        return this;
    }

    public AutomationTaskScheduler setName(final String name) {
        this.name = name;
        return this;
    }

    public AutomationTaskScheduler setDescription(final String description) {
        this.description = description;
        return this;
    }

    public AutomationTaskScheduler setEnabled(final boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public AutomationTaskScheduler setScheduleEntry(final ScheduleEntry scheduleEntry) {
        this.scheduleEntry = scheduleEntry;
        return this;
    }

    public AutomationTaskScheduler setAutomationTask(final AutomationTask automationTask) {
        this.automationTask = automationTask;
        return this;
    }

    public AutomationTaskScheduler setUnmanagedRun(final boolean unmanagedRun) {
        this.unmanagedRun = unmanagedRun;
        return this;
    }

    public AutomationTaskScheduler setSavedFilters(final List<SavedFilter> savedFilters) {
        this.savedFilters = savedFilters;
        return this;
    }

    public AutomationTaskScheduler setModifiedBy(final AppUser modifiedBy) {
        this.modifiedBy = modifiedBy;
        return this;
    }
}
