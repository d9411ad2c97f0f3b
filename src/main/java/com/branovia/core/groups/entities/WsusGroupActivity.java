/*
 * Maps one row of WSUS_GROUP_ACTIVITY, which records for a computer id and an endpoint id the WSUS
 * id, the targeting mode, a block of operations text, and the ids and outcomes of an assign task
 * item and a sync task item. The result and flag columns are nullable Booleans, so they can hold a
 * third state besides true and false. Setters return this for chaining, and toString prints every
 * column declared here except onHold.
 */
package com.branovia.core.groups.entities;

import com.branovia.model.BaseEntity;
import com.branovia.patchgovernance.entities.WsusTargeting;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "WSUS_GROUP_ACTIVITY")
public class WsusGroupActivity extends BaseEntity {

    /**
     * The AUTO strategy lets the persistence provider pick the generator. The id stays null until
     * the entity is saved, unless setId assigns one first.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;
    @Column(name = "COMPUTER_ID")
    private Long computerId;
    @Column(name = "ENDPOINT_ID")
    private Long endpointId;
    @Column(name = "WSUS_ID")
    private String wsusId;
    /**
     * Stored as the enum constant name, not its ordinal. Reordering WsusTargeting constants leaves
     * existing rows valid, but renaming a constant does not.
     */
    @Column(name = "WSUS_TARGETING")
    @Enumerated(EnumType.STRING)
    private WsusTargeting targeting;
    /**
     * Each of the assign and sync steps pairs a task item id with a result flag. The service's
     * readOneByAssignTaskItemId and readBySyncTaskItemId look up rows by these ids.
     */
    @Column(name = "ASSIGN_TASK_ITEM_ID")
    private Long assignTaskItemId;
    @Column(name = "ASSIGN_RESULT")
    private Boolean assignResult;
    @Column(name = "SYNC_TASK_ITEM_ID")
    private Long syncTaskItemId;
    @Column(name = "SYNC_RESULT")
    private Boolean syncResult;
    @Column(name = "WSUS_SYNC_START")
    private Boolean wsusSyncStart;
    public Long getId() {
        return id;
    }

    /**
     * Only newly constructed instances start at false. A call to setOnHold(null), or a row whose
     * ON_HOLD column is NULL, leaves the field null, so callers must handle null before unboxing.
     */
    @Column(name = "ON_HOLD")
    private Boolean onHold = false;

    /**
     * Marked as a LOB but typed with Hibernate's TextType, so Hibernate binds it as a long text
     * string rather than through a CLOB.
     */
    @Lob
    @Column(name = "OPERATIONS")
    @Type(type = "org.hibernate.type.TextType")
    private String operations;

    @SuppressWarnings("unused")
    public Long getComputerId() {
        return computerId;
    }

    @SuppressWarnings("unused")
    public Long getEndpointId() {
        return endpointId;
    }

    @SuppressWarnings("unused")
    public String getWsusId() {
        return wsusId;
    }

    @SuppressWarnings("unused")
    public WsusTargeting getTargeting() {
        return targeting;
    }

    public Long getAssignTaskItemId() {
        return assignTaskItemId;
    }

    @SuppressWarnings("unused")
    public Boolean getAssignResult() {
        return assignResult;
    }

    public Long getSyncTaskItemId() {
        return syncTaskItemId;
    }

    @SuppressWarnings("unused")
    public Boolean getSyncResult() {
        return syncResult;
    }

    @SuppressWarnings("unused")
    public String getOperations() {
        return operations;
    }

    public WsusGroupActivity setId(Long id) {
        this.id = id;
        return this;
    }

    public WsusGroupActivity setComputerId(Long computerId) {
        this.computerId = computerId;
        return this;
    }

    public WsusGroupActivity setEndpointId(Long endpointId) {
        this.endpointId = endpointId;
        return this;
    }

    public WsusGroupActivity setWsusId(String wsusId) {
        this.wsusId = wsusId;
        return this;
    }

    public WsusGroupActivity setTargeting(WsusTargeting targeting) {
        this.targeting = targeting;
        return this;
    }

    public WsusGroupActivity setAssignTaskItemId(Long assignTaskItem) {
        this.assignTaskItemId = assignTaskItem;
        return this;
    }

    public WsusGroupActivity setAssignResult(Boolean assignResult) {
        this.assignResult = assignResult;
        return this;
    }

    public WsusGroupActivity setSyncTaskItemId(Long syncTaskItem) {
        this.syncTaskItemId = syncTaskItem;
        return this;
    }

    public WsusGroupActivity setSyncResult(Boolean syncResult) {
        this.syncResult = syncResult;
        return this;
    }

    public WsusGroupActivity setOperations(String operations) {
        this.operations = operations;
        return this;
    }

    public Boolean getWsusSyncStart() {
        return wsusSyncStart;
    }

    public WsusGroupActivity setWsusSyncStart(Boolean wsusSyncStart) {
        this.wsusSyncStart = wsusSyncStart;
        return this;
    }

    @SuppressWarnings("unused")
    public Boolean getOnHold() {
        return onHold;
    }

    public WsusGroupActivity setOnHold(Boolean onHold) {
        this.onHold = onHold;
        return this;
    }

    /**
     * Includes the full operations text, so the length of a logged line grows with that column.
     */
    @Override
    public String toString() {
        return "WsusGroupActivity{" +
                "id=" + id +
                ", computerId=" + computerId +
                ", endpointId=" + endpointId +
                ", wsusId='" + wsusId + '\'' +
                ", targeting=" + targeting +
                ", assignTaskItemId=" + assignTaskItemId +
                ", assignResult=" + assignResult +
                ", syncTaskItemId=" + syncTaskItemId +
                ", syncResult=" + syncResult +
                ", wsusSyncStart=" + wsusSyncStart +
                ", operations='" + operations + '\'' +
                '}';
    }
}
