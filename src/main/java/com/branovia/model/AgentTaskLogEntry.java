/*
 * JPA entity for a log entry about an agent task, stored with the LogEntry hierarchy under the
 * discriminator value AGENT_TASK. It adds the task reference id, the action, the targets text, a
 * ticket id and an embedded agent to the parent's data. The getters filter an incomplete agent
 * out. toString extends the parent's text with the fields that are present.
 */
package com.branovia.model;

import com.google.common.base.Strings;
import com.branovia.core.agents.entities.Agent;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.queryengine.annotations.QueryField;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Entity
@DiscriminatorValue(value = "AGENT_TASK")
public class AgentTaskLogEntry extends LogEntry implements Serializable {

    private static final long serialVersionUID = 6731494759372229052L;

    @Column(name = "TASK_REF_ID")
    private String refId;

    @Column(name = "TASK_ACTION")
    @Enumerated(EnumType.STRING)
    @QueryField(name = "action")
    private AgentTaskAction action;

    @Column(name = "TASK_TARGETS")
    private String targets;

    @Column(name = "TICKET_ID")
    private String ticketId;

    @Embedded
    private Agent agent;

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public AgentTaskAction getAction() {
        return action;
    }

    public void setAction(AgentTaskAction action) {
        this.action = action;
    }

    public String getTargets() {
        return targets;
    }

    public void setTargets(String targets) {
        this.targets = targets;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    /**
     * Returns null unless the agent has both a non-null name and a non-null version. Empty strings
     * still pass, because only null is checked here.
     */
    public Agent getAgent() {
        return agent != null && agent.getName() != null && agent.getVersion() != null ? agent : null;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    /**
     * Each part is added with a leading space only when it is present. For example, with an action
     * and targets but an empty ref id, the result is the parent text, a space, the action, a space
     * and the targets.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(super.toString());
        if (getAction() != null) {
            builder.append(" ").append(getAction());
        }

        if (!Strings.isNullOrEmpty(getRefId())) {
            builder.append(" ").append(getRefId());
        }

        if (!Strings.isNullOrEmpty(getTargets())) {
            builder.append(" ").append(getTargets());
        }

        return builder.toString();
    }
}
