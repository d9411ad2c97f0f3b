/*
 * Holds a plan's notification settings for three events: completion, activation and cancellation.
 * Each event has a send flag, a from-setup flag and an email text. isSameValues compares all nine
 * settings and copyValues copies them, and both ignore the id, so one object can be checked
 * against another and then overwritten while keeping its own row. RemediationPlan owns an instance
 * through a cascading one-to-one with orphan removal.
 */
package com.branovia.patchgovernance.entities;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "PG_REMEDIATION_PLAN_NOTIFICATION")
@SequenceGenerator(name = "PG_REMEDIATION_PLAN_NOTIFICATION_SEQ", allocationSize = 1)
public class RemediationPlanNotification {

    @Id
    @GeneratedValue(generator = "PG_REMEDIATION_PLAN_NOTIFICATION_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * The flags are Boolean wrappers that start as false, but the setters accept null, and
     * isSameValues treats null as different from false.
     */
    @Column(name = "SEND_COMPLETION_NOTIFICATIONS")
    private Boolean sendCompletionNotification = false;

    @Column(name = "COMPLETION_NOTIFICATIONS_FROM_SETUP")
    private Boolean completionNotificationFromSetup = false;

    /**
     * Stored as a single text value; this class neither splits nor checks the addresses.
     */
    @Column(name = "COMPLETION_NOTIFICATION_EMAILS")
    private String completionNotificationEmails;

    /**
     * Same three-part shape as the completion group (send flag, from-setup flag and email text),
     * compared and copied the same way.
     */
    @Column(name = "SEND_ACTIVATION_NOTIFICATIONS")
    private Boolean sendActivationNotification = false;

    @Column(name = "ACTIVATION_NOTIFICATIONS_FROM_SETUP")
    private Boolean activationNotificationFromSetup = false;

    @Column(name = "ACTIVATION_NOTIFICATION_EMAILS")
    private String activationNotificationEmails;

    @Column(name = "SEND_CANCELLATION_NOTIFICATIONS")
    private Boolean sendCancellationNotification = false;

    @Column(name = "CANCELLATION_NOTIFICATIONS_FROM_SETUP")
    private Boolean cancellationNotificationFromSetup = false;

    @Column(name = "CANCELLATION_NOTIFICATION_EMAILS")
    private String cancellationNotificationEmails;

    /**
     * Returns true only when all nine settings match by Objects.equals, so two nulls match but
     * null and false do not. For example, with sendActivationNotification false here and null in
     * the argument, the result is false. The id is not compared. The argument must be non-null
     * because its getters are called directly.
     */
    public boolean isSameValues(RemediationPlanNotification not) {
        return Objects.equals(not.getActivationNotificationFromSetup(), this.getActivationNotificationFromSetup()) &&
                Objects.equals(not.getActivationNotificationEmails(), this.getActivationNotificationEmails()) &&
                Objects.equals(not.getSendActivationNotification(), this.getSendActivationNotification()) &&
                Objects.equals(not.getSendCompletionNotification(), this.getSendCompletionNotification()) &&
                Objects.equals(not.getCompletionNotificationEmails(), this.getCompletionNotificationEmails()) &&
                Objects.equals(not.getCompletionNotificationFromSetup(), this.getCompletionNotificationFromSetup()) &&
                Objects.equals(not.getSendCancellationNotification(), this.getSendCancellationNotification()) &&
                Objects.equals(not.getCancellationNotificationEmails(), this.getCancellationNotificationEmails()) &&
                Objects.equals(not.getCancellationNotificationFromSetup(), this.getCancellationNotificationFromSetup());
    }

    /**
     * Copies all nine settings from the argument and leaves the id untouched. Boolean and String
     * values are immutable, so sharing them does not tie the two objects together. Copying into a
     * plan's existing notification updates that row, whereas handing the plan a new object through
     * setNotification lets orphan removal delete the old row.
     */
    public void copyValues(RemediationPlanNotification from) {
        this.setSendCompletionNotification(from.getSendCompletionNotification());
        this.setCompletionNotificationFromSetup(from.getCompletionNotificationFromSetup());
        this.setCompletionNotificationEmails(from.getCompletionNotificationEmails());

        this.setSendActivationNotification(from.getSendActivationNotification());
        this.setActivationNotificationFromSetup(from.getActivationNotificationFromSetup());
        this.setActivationNotificationEmails(from.getActivationNotificationEmails());

        this.setSendCancellationNotification(from.getSendCancellationNotification());
        this.setCancellationNotificationFromSetup(from.getCancellationNotificationFromSetup());
        this.setCancellationNotificationEmails(from.getCancellationNotificationEmails());
    }

    // Getters and Setters

    public Long getId() {
        return id;
    }

    /**
     * Returns the wrapper as stored, so a caller that unboxes it must expect null if null was set.
     */
    public Boolean getSendCompletionNotification() {
        return sendCompletionNotification;
    }

    public Boolean getCompletionNotificationFromSetup() {
        return completionNotificationFromSetup;
    }

    public String getCompletionNotificationEmails() {
        return completionNotificationEmails;
    }

    public Boolean getSendActivationNotification() {
        return sendActivationNotification;
    }

    public Boolean getActivationNotificationFromSetup() {
        return activationNotificationFromSetup;
    }

    public String getActivationNotificationEmails() {
        return activationNotificationEmails;
    }

    public Boolean getSendCancellationNotification() {
        return sendCancellationNotification;
    }

    public Boolean getCancellationNotificationFromSetup() {
        return cancellationNotificationFromSetup;
    }

    public String getCancellationNotificationEmails() {
        return cancellationNotificationEmails;
    }

    /**
     * Normally left to the sequence generator; copyValues never changes it.
     */
    public RemediationPlanNotification setId(final Long id) {
        this.id = id;
        return this;
    }

    public RemediationPlanNotification setSendCompletionNotification(final Boolean sendCompletionNotification) {
        this.sendCompletionNotification = sendCompletionNotification;
        return this;
    }

    public RemediationPlanNotification setCompletionNotificationFromSetup(final Boolean completionNotificationFromSetup) {
        this.completionNotificationFromSetup = completionNotificationFromSetup;
        return this;
    }

    public RemediationPlanNotification setCompletionNotificationEmails(final String completionNotificationEmails) {
        this.completionNotificationEmails = completionNotificationEmails;
        return this;
    }

    public RemediationPlanNotification setSendActivationNotification(final Boolean sendActivationNotification) {
        this.sendActivationNotification = sendActivationNotification;
        return this;
    }

    public RemediationPlanNotification setActivationNotificationFromSetup(final Boolean activationNotificationFromSetup) {
        this.activationNotificationFromSetup = activationNotificationFromSetup;
        return this;
    }

    public RemediationPlanNotification setActivationNotificationEmails(final String activationNotificationEmails) {
        this.activationNotificationEmails = activationNotificationEmails;
        return this;
    }

    public RemediationPlanNotification setSendCancellationNotification(final Boolean sendCancellationNotification) {
        this.sendCancellationNotification = sendCancellationNotification;
        return this;
    }

    public RemediationPlanNotification setCancellationNotificationFromSetup(final Boolean cancellationNotificationFromSetup) {
        this.cancellationNotificationFromSetup = cancellationNotificationFromSetup;
        return this;
    }

    public RemediationPlanNotification setCancellationNotificationEmails(final String cancellationNotificationEmails) {
        this.cancellationNotificationEmails = cancellationNotificationEmails;
        return this;
    }
}
