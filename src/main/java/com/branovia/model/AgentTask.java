/*
 * Maps one AGENT_TASK row to an entity that ties an action and a status to an Activity and lists
 * the AgentTaskItem rows that point back at it. Ids come from a sequence. The remaining fields are
 * plain columns: two string references, three timestamps and an error text. Nothing here fills or
 * checks any of them, so each holds only what callers set.
 */
package com.branovia.model;

import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Type;

/**
 * One action of an activity, carried out on endpoints by its items (AgentTaskItem.task owns that
 * link).
 */
@Entity
@Table(name = "AGENT_TASK")
@SequenceGenerator(name = "AGENT_TASK_SEQ", allocationSize = 500)
public class AgentTask extends BaseEntity {

    private static final long serialVersionUID = -5400713893245474386L;

    /**
     * With allocationSize 500, Hibernate takes ids from AGENT_TASK_SEQ in blocks of 500, so the
     * database sequence must step by 500 or generated ids can overlap.
     */
    @Id
    @GeneratedValue(generator = "AGENT_TASK_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * This is the owning side of the link, so the ACTIVITY_ID foreign key is written from this
     * field and is null while it is unset.
     */
    @ManyToOne
    @JoinColumn(name = "ACTIVITY_ID")
    private Activity activity;

    /**
     * Action and status are stored by enum constant name, so renaming a constant leaves existing
     * rows unreadable, while reordering constants is harmless.
     */
    @Column(name = "ACTION")
    @Enumerated(EnumType.STRING)
    private AgentTaskAction action;

    @Column(name = "STATUS")
    @Enumerated(EnumType.STRING)
    private AgentTaskStatus status;

    @Column(name = "REF_ID")
    private String refId;

    @Column(name = "COMMAND_ID")
    private String commandId;

    @Column(name = "CREATE_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    @Column(name = "START_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;

    @Column(name = "END_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    /**
     * Hibernate's TextType maps this as a long text column rather than a binary large object, so
     * long error output is not cut to a column length.
     */
    @Column(name = "ERROR_DETAILS")
    @Lob
    @Type(type = "org.hibernate.type.TextType")
    private String errorDetails;

    /**
     * This is the inverse side, and the foreign key lives in AgentTaskItem.task. Adding an item
     * here without setting its task saves no link. The list starts empty rather than null and
     * loads lazily on first access.
     */
    @OneToMany(mappedBy = "task")
    private List<AgentTaskItem> items = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public AgentTaskAction getAction() {
        return action;
    }

    public void setAction(AgentTaskAction action) {
        this.action = action;
    }

    public AgentTaskStatus getStatus() {
        return status;
    }

    public void setStatus(AgentTaskStatus status) {
        this.status = status;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    public List<AgentTaskItem> getItems() {
        return items;
    }

    public void setItems(List<AgentTaskItem> items) {
        this.items = items;
    }
}
