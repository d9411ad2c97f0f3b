/*
 * Mutable holder that pairs a ticket's displayable id with one of eight status values. Setters
 * return the same instance so calls can be chained, and toString renders both fields.
 */
package com.branovia.management.externaltickets.entities;

public class ExternalTicketStatus {
    private String displayableId;
    private Status status;

    public String getDisplayableId() {
        return displayableId;
    }

    /**
     * Returns this rather than a new object, so every chained setter changes one shared instance.
     */
    public ExternalTicketStatus setDisplayableId(String displayableId) {
        this.displayableId = displayableId;
        return this;
    }

    public Status getStatus() {
        return status;
    }

    public ExternalTicketStatus setStatus(Status status) {
        this.status = status;
        return this;
    }

    @Override
    public String toString() {
        return "ExternalTicketStatus{" +
                "displayableId='" + displayableId + '\'' +
                ", status=" + status +
                '}';
    }

    public enum Status {
        /**
         * No code here maps input to these constants.
         */
        APPROVED, REJECTED, PENDING, CANCELLED, FAILED, DONE, NOT_FOUND, UNKNOWN
    }
}
