package com.branovia.management.maintenancewindow.entities;

import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;

import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A named maintenance window in one time zone; its schedule times say when it is open, and the
 * next open slot is kept here.
 */
@Entity
@Table(name = "MAINTENANCE_WINDOW")
@SequenceGenerator(name = "MAINTENANCE_WINDOW_SEQ", allocationSize = 50)
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class MaintenanceWindow extends BaseEntity {

    private static final long serialVersionUID = 4305946468730617331L;

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "MAINTENANCE_WINDOW_SEQ")
    private Long id;

    @Column(name = "NAME", nullable = false)
    private String name;

    @Column(name = "EXTERNAL_ID")
    private String externalId;

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "TIME_ZONE")
    private String timeZone;

    @Column(name = "SOURCE")
    @Enumerated(EnumType.STRING)
    private MaintenanceWindowSource source;

    @Column(name = "NEXT_TIME_SLOT_START")
    @Temporal(TemporalType.TIMESTAMP)
    private Date nextTimeSlotStart;

    @Column(name = "NEXT_TIME_SLOT_END")
    @Temporal(TemporalType.TIMESTAMP)
    private Date nextTimeSlotEnd;

    @ManyToOne
    @JoinColumn(name = "CREATED_BY")
    private AppUser createdBy;

    @Column(name = "CREATION_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationTime;

    @ManyToOne
    @JoinColumn(name = "MODIFIED_BY")
    private AppUser modifiedBy;

    @Column(name = "MODIFICATION_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date modificationTime;

    public MaintenanceWindow(String name, String externalId, String description, String timeZone,
            MaintenanceWindowSource source) {
        this.name = name;
        this.externalId = externalId;
        this.description = description;
        this.timeZone = timeZone;
        this.source = source;
    }

    /**
     * The same window (by id) with the same name, external id, description, time zone and source;
     * the times and users are left out.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o) || !(o instanceof MaintenanceWindow)) return false;
        MaintenanceWindow that = (MaintenanceWindow) o;
        // read through the getters: the other one may be a lazy proxy, whose own fields stay empty
        return Objects.equals(name, that.getName()) && Objects.equals(externalId, that.getExternalId())
                && Objects.equals(description, that.getDescription()) && Objects.equals(timeZone, that.getTimeZone())
                && source == that.getSource();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
