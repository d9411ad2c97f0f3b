/*
 * JPA entity mapped to the BULK_RUN_TASK table that records one row per endpoint id, with its
 * start and end times, a run type, an iteration counter and a nullable success flag. Every setter
 * returns the same instance so calls can be chained. The iteration counter has no setter and
 * changes only through incIteration and resetIteration.
 */
package com.branovia.bulkrun.entities;

import com.branovia.bulkrun.services.BulkRunType;
import com.branovia.model.BaseEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name ="BULK_RUN_TASK")
@SequenceGenerator(name = "BULK_RUN_TASK_SEQ", allocationSize = 500)
public class BulkRunTask extends BaseEntity {
    /**
     * No setter exists for id; it stays null until the persistence provider assigns it from the
     * sequence.
     */
    @Id
    @GeneratedValue(generator = "BULK_RUN_TASK_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "ENDPOINT_ID")
    Long endpointId;
    @Column(name = "START_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    Date startTime;
    @Column(name = "END_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    Date endTime;
    @Column(name = "ITERATION")
    int iteration = 0;
    /**
     * Stored as the enum constant's name, so renaming a BulkRunType constant breaks the mapping of
     * existing rows.
     */
    @Column(name = "TYPE")
    @Enumerated(EnumType.STRING)
    BulkRunType type;

    /**
     * Boxed so it can stay null, which is distinct from an explicit false.
     */
    @Column(name = "SUCCESS")
    Boolean success;


    public Long getId() {
        return id;
    }

    public Long getEndpointId() {
        return endpointId;
    }

    public BulkRunTask setEndpointId(Long endpointId) {
        this.endpointId = endpointId;
        return this;
    }

    public Date getStartTime() {
        return startTime;
    }

    public BulkRunTask setStartTime(Date startTime) {
        this.startTime = startTime;
        return this;
    }

    public Date getEndTime() {
        return endTime;
    }

    public BulkRunTask setEndTime(Date endTime) {
        this.endTime = endTime;
        return this;
    }

    public BulkRunType getType() {
        return type;
    }

    public BulkRunTask setType(BulkRunType type) {
        this.type = type;
        return this;
    }

    /**
     * Adds one with no upper bound checked here; for example, 2 becomes 3.
     */
    public BulkRunTask incIteration() {
        this.iteration++;
        return this;
    }

    public BulkRunTask resetIteration() {
        this.iteration = 0;
        return this;
    }

    public int getIteration() {
        return iteration;
    }

    public Boolean getSuccess() {
        return success;
    }

    public BulkRunTask setSuccess(Boolean success) {
        this.success = success;
        return this;
    }

    /**
     * Leaves out id, type and success.
     */
    @Override
    public String toString() {
        return "BulkRunTask{" +
                "endpoint=" + getEndpointId() +
                ",startTime=" + getStartTime() +
                ",endTime=" + getEndTime() +
                ",iteration=" + iteration +
                "}";
    }
}
