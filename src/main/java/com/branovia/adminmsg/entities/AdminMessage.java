/*
 * JPA entity for the ADMIN_MESSAGE table, holding a typed message text with an optional help URL
 * and an active flag. The shorter constructors chain into the full one, stamping the current time
 * and marking the message active. After construction, only the active flag can change.
 */
package com.branovia.adminmsg.entities;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "ADMIN_MESSAGE")
public class AdminMessage {

    /**
     * The creation timestamp doubles as the primary key, so each stored message needs a distinct
     * creation time.
     */
    @Id
    @Column(name = "CREATED", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    @Column(name = "ACTIVE", nullable = false)
    private boolean active;

    @Column(name = "TYPE", nullable = false)
    @Enumerated(EnumType.STRING)
    private AdminMessageType type;

    @Column(name = "MESSAGE", nullable = false)
    private String message;

    @Column(name = "HELP_URL", nullable = true)
    private String helpUrl;

    public AdminMessage(Date created, boolean active, AdminMessageType type, String message, String helpUrl) {
        this.created = created;
        this.active = active;
        this.type = type;
        this.message = message;
        this.helpUrl = helpUrl;
    }

    public AdminMessage(AdminMessageType type, String message, String helpUrl) {
        this(new Date(System.currentTimeMillis()), true, type, message, helpUrl);
    }

    public AdminMessage(AdminMessageType type, String message) {
        this(type, message, null);
    }

    /**
     * JPA needs a no-argument constructor. Type and message are left null here, and the provider
     * fills them from the row.
     */
    public AdminMessage() {
        this(null, null);
    }

    public Date getCreated() {
        return created;
    }

    public AdminMessageType getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    public String getMessage() {
        return message;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
