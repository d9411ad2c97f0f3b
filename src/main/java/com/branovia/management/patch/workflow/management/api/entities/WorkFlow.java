/*
 * Persists a named patching workflow with its tasks to run before and after patching, one action
 * task, a default flag, an OS name and audit users and times. The two task lists are stored in
 * join tables that keep no order, so each list has a companion string of comma-separated task ids.
 * getPrePatchingTasksOrdered and getPostPatchingTasksOrdered rebuild the run sequence by looking
 * each id up in the matching list. Code that changes a task list must also update its order
 * string.
 */
package com.branovia.management.patch.workflow.management.api.entities;

import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.model.AppUser;
import com.branovia.os.OsName;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Sequence ids are fetched in blocks of 500, so persisted ids can jump by large gaps.
 */
@Entity
@Table(name = "PG_WORKFLOW")
@SequenceGenerator(name = "PG_WORKFLOW_SEQ", allocationSize = 500)
public class WorkFlow {
    @Id
    @Column(name = "ID")
    @GeneratedValue(generator = "PG_WORKFLOW_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;
    /**
     * The unique constraint makes the database reject a second workflow with the same name.
     */
    @Column(name = "NAME", unique = true)
    private String name;
    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    /**
     * Mapped through WF_PRE_TASKS with no order column, so the load order of this list is not the
     * run order; prePatchingTasksOrder holds that.
     */
    @ManyToMany
    @JoinTable(
            name="WF_PRE_TASKS",
            joinColumns=@JoinColumn(name="WF_ID",referencedColumnName="id"),
            inverseJoinColumns=@JoinColumn(name="TASK_ID")
    )
    private List<AutomationTask> prePatchingTasks = new LinkedList<>();

    /**
     * Same mapping as the pre list, through WF_POST_TASKS; its run order lives in
     * postPatchingTasksOrder.
     */
    @ManyToMany
    @JoinTable(
            name="WF_POST_TASKS",
            joinColumns=@JoinColumn(name="WF_ID",referencedColumnName="id"),
            inverseJoinColumns=@JoinColumn(name="TASK_ID")
    )
    private List<AutomationTask> postPatchingTasks = new LinkedList<>();

    @OneToOne
    @JoinColumn(name="ACTION_ID")
    private AutomationTask action;

    @Column(name = "IS_DEFAULT",nullable = false)
    private boolean isDefault = false;

    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name="CREATED_BY_ID")
    private AppUser createdBy;

    @Column(name = "CREATION_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationTime;

    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name="MODIFIED_BY_ID")
    private AppUser modifiedBy;

    @Column(name = "MODIFICATION_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date modificationTime;

    /**
     * Comma-separated task ids such as "12, 7", with spaces allowed around ids. The default empty
     * string means no order, and then getPrePatchingTasksOrdered returns an empty list even when
     * prePatchingTasks holds tasks.
     */
    @Column(name = "PRE_TASKS_ORDER", length = 4000,nullable = false)
    private String prePatchingTasksOrder = "";
    /**
     * Same format and empty-string rule as the pre order; getPostPatchingTasksOrdered reads it.
     */
    @Column(name = "POST_TASKS_ORDER", length = 4000,nullable = false)
    private String postPatchingTasksOrder = "";

    @Column(name = "OS_NAME")
    @Enumerated(EnumType.STRING)
    private OsName osName;

    public String getPrePatchingTasksOrder() {
        return prePatchingTasksOrder;
    }

    public void setPrePatchingTasksOrder(String prePatchingTasksOrder) {
        this.prePatchingTasksOrder = prePatchingTasksOrder;
    }

    public String getPostPatchingTasksOrder() {
        return postPatchingTasksOrder;
    }

    public void setPostPatchingTasksOrder(String postPatchingTasksOrder) {
        this.postPatchingTasksOrder = postPatchingTasksOrder;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<AutomationTask> getPrePatchingTasks() {
        return prePatchingTasks;
    }

    public void setPrePatchingTasks(List<AutomationTask> prePatchingTasks) {
        this.prePatchingTasks = prePatchingTasks;
    }

    public List<AutomationTask> getPostPatchingTasks() {
        return postPatchingTasks;
    }

    public void setPostPatchingTasks(List<AutomationTask> postPatchingTasks) {
        this.postPatchingTasks = postPatchingTasks;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public AppUser getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(AppUser createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public AppUser getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(AppUser modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Date getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(Date modificationTime) {
        this.modificationTime = modificationTime;
    }

    public OsName getOsName() {
        return osName;
    }

    /**
     * Unlike the other setters, this one returns the entity, so calls can be chained.
     */
    public WorkFlow setOsName(OsName osName) {
        this.osName = osName;
        return this;
    }

    public List<AutomationTask> getPrePatchingTasksOrdered(){
        return getOrdered(prePatchingTasks, prePatchingTasksOrder);
    }

    public List<AutomationTask> getPostPatchingTasksOrdered(){
        return getOrdered(postPatchingTasks, postPatchingTasksOrder);
    }

    // Orders the tasks by the comma-separated id list; ids with no matching task yield null.
    private List<AutomationTask> getOrdered(List<AutomationTask> postPatchingTasks, String prePatchingTasksOrder) {
        // Trimming first makes a blank order split to a single empty element, and String.split
        // drops trailing empties, so "12,7," gives two ids.
        String[] order = prePatchingTasksOrder.trim().split(",");
        // Only the first element is tested for emptiness. "" and ",12" both return the empty list,
        // while "12,,7" passes an empty string to Long.valueOf and throws NumberFormatException.
        if (order != null && order.length != 0 && !order[0].isEmpty()) {
            // With order "12, 7" and tasks 7 and 12 in the list, the result is [task 12, task 7].
            // An id missing from the list becomes a null entry, a repeated id repeats its task,
            // and tasks whose ids are not listed are left out.
            return Stream.of(order).map(id -> Long.valueOf(id.trim())).map(taskId -> getTaskById(postPatchingTasks, taskId)).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    private AutomationTask getTaskById(List<AutomationTask> taskList, Long taskId) {
        // taskId.equals copes with tasks whose id is still null; the first match wins, and null
        // comes back when none matches.
        return taskList.stream().filter(task -> taskId.equals(task.getId())).findFirst().orElse(null);
    }

    public AutomationTask getAction() {
        return action;
    }

    public void setAction(AutomationTask action) {
        this.action = action;
    }
}
