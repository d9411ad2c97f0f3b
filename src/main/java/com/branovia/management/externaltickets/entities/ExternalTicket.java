/*
 * A JPA entity that links one external ticket id to the activity it was opened for. The id comes
 * from a sequence, and there is a getter but no setter for it.
 */
package com.branovia.management.externaltickets.entities;

import com.branovia.model.Activity;
import com.branovia.model.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A ticket opened in the external ticketing system for an activity; kept while its approval is
 * polled.
 */
@Entity
@Table(name = "EXTERNAL_TICKETS")
@SequenceGenerator(name = "EXTERNAL_TICKETS_SEQ", allocationSize = 500)
public class ExternalTicket extends BaseEntity {

    /**
     * The sequence hands out ids in blocks of 500, so ids can jump between saves.
     */
    @Id
    @GeneratedValue(generator = "EXTERNAL_TICKETS_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * Required; many tickets may point at the same activity.
     */
    @ManyToOne
    @JoinColumn(name = "ACTIVITY_ID", nullable = false)
    private Activity activity;

    /**
     * The ticket's id in the external system, stored as text and required.
     */
    @Column(name = "TICKET_ID", nullable = false)
    private String ticketId;

    @Override
    public Long getId() {
        return id;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }
}
