/*
 * Abstract node in a tree of execution records. Each node can point to a parent through supraState
 * and lists its children in subStates, alongside start and end dates and an embedded result.
 * Joined inheritance keeps the shared columns in PG_EXECUTION_STATE and each subclass's own
 * columns in its own table, joined on the id. Concrete subclasses must implement getType to report
 * their kind, and the setters return this for chaining.
 */
package com.branovia.patchgovernance.execution.entities;

import com.branovia.model.BaseEntity;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "PG_EXECUTION_STATE")
@Inheritance(strategy = InheritanceType.JOINED)
@DiscriminatorColumn(name = "EXECUTION_TYPE")
@SequenceGenerator(name = "PG_EXECUTION_STATE_SEQ", allocationSize = 500)
public abstract class ExecutionState extends BaseEntity {

    @Id
    @GeneratedValue(generator = "PG_EXECUTION_STATE_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * This is the parent link. Persist, merge, refresh and detach on a child carry over to its
     * parent, but removal does not.
     */
    @ManyToOne(fetch = FetchType.EAGER, cascade = {CascadeType.PERSIST, CascadeType.DETACH, CascadeType.MERGE, CascadeType.REFRESH})
    @JoinColumn(name = "SUPRA_STATE")
    private ExecutionState supraState;
    /**
     * This is the inverse side, so only each child's supraState writes SUPRA_STATE. Adding to this
     * list alone does not link a child. Both ends load eagerly, so loading one node pulls in its
     * ancestors and descendants.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, mappedBy = "supraState")
    private List<ExecutionState> subStates;

    public abstract ExecutionType getType();

    /**
     * TemporalType.DATE keeps only the calendar date, so the time of day is lost once the value is
     * stored.
     */
    @Column(name = "START_TIME")
    @Temporal(TemporalType.DATE)
    private Date startTime;

    @Column(name = "END_TIME")
    @Temporal(TemporalType.DATE)
    private Date endTime;

    @Embedded
    private ExecutionResult result;

    public ExecutionState getSupraState() {
        return supraState;
    }

    public ExecutionState setSupraState(ExecutionState supraState) {
        this.supraState = supraState;
        return this;
    }

    public List<ExecutionState> getSubStates() {
        return subStates;
    }

    public ExecutionState setSubStates(List<ExecutionState> subStates) {
        this.subStates = subStates;
        return this;
    }

    public Date getStartTime() {
        return startTime;
    }

    public ExecutionState setStartTime(Date startTime) {
        this.startTime = startTime;
        return this;
    }

    public Date getEndTime() {
        return endTime;
    }

    public ExecutionState setEndTime(Date endTime) {
        this.endTime = endTime;
        return this;
    }

    public ExecutionResult getResult() {
        return result;
    }

    public ExecutionState setResult(ExecutionResult result) {
        this.result = result;
        return this;
    }

    public Long getId() {
        return id;
    }
}
