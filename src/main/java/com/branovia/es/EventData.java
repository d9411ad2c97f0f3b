/*
 * Record of one event: severity, time, machine, agent, message, details and category, plus an
 * optional remediation plan id and event code added through chainable setters. The constructor
 * normalizes the two text fields, while the later setters store values unchanged.
 */
package com.branovia.es;

import com.branovia.vlink.VlinkProtocol;

import java.util.Date;

public class EventData {

    private LogLevel logLevel;
    private Date date;
    private EsMachine machine;
    private EsAgent agent;
    private String message;
    private String details;
    private String category;
    private Long remediationPlanId;
    private VlinkProtocol.EventMessage.EventCode eventCode;

    public EventData(LogLevel logLevel, Date date, EsMachine machine, EsAgent agent, String message, String details,
            String category) {
        this.logLevel = logLevel;
        this.date = date;
        this.machine = machine;
        this.agent = agent;
        // A null message becomes an empty string and outer whitespace is removed, so "  disk full
        // " is stored as "disk full"; details get the same treatment.
        this.message = message != null ? message.trim() : "";
        this.details = details != null ? details.trim() : "";
        this.category = category;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public Date getDate() {
        return date;
    }

    public EsMachine getMachine() {
        return machine;
    }

    public EsAgent getAgent() {
        return agent;
    }



    public EventData setAgent(EsAgent agent) {
        this.agent = agent;
        return this;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Unlike the constructor, this stores the value untrimmed and may store null.
     */
    public EventData setMessage(String publicMsg) {
        this.message = publicMsg;
        return this;
    }

    public String getDetails() {
        return details;
    }

    public String getCategory() {
        return category;
    }

    public EventData setCategory(String category) {
        this.category = category;
        return this;
    }

    public Long getRemediationPlanId() {
        return remediationPlanId;
    }

    /**
     * Stays null unless set here, since the constructor never fills it; the same holds for
     * eventCode.
     */
    public EventData setRemediationPlanId(Long remediationPlanId) {
        this.remediationPlanId = remediationPlanId;
        return this;
    }

    public EventData setEventCode(VlinkProtocol.EventMessage.EventCode eventCode) {
        this.eventCode = eventCode;
        return this;
    }


    public VlinkProtocol.EventMessage.EventCode getEventCode() {
        return eventCode;
    }

}
