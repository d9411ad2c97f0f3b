/*
 * Maps a SCHEDULE_TIME row that must point at its MaintenanceWindow through MAINTENANCE_WINDOW_ID
 * and that owns at most one ScheduleEntry row through SCHEDULE_ENTRY_ID; Lombok generates the
 * accessors and the no-argument constructor JPA needs.
 */
package com.branovia.management.maintenancewindow.entities;

import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.model.BaseEntity;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One schedule of a maintenance window: a named schedule entry (saved and removed with it),
 * possibly imported from an outside system under an external id.
 */
@Entity
@Table(name = "SCHEDULE_TIME")
@SequenceGenerator(name = "SCHEDULE_TIME_SEQ", allocationSize = 50)
@Getter
@Setter
@NoArgsConstructor
public class ScheduleTime extends BaseEntity {

    private static final long serialVersionUID = -2166418187392254460L;

    /**
     * Ids come from SCHEDULE_TIME_SEQ with allocationSize 50, so the provider may reserve 50
     * values per sequence call and ids can have gaps.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SCHEDULE_TIME_SEQ")
    private Long id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "DESCRIPTION")
    private String description;

    /**
     * Notes can hold up to 4000 characters; the other text columns keep the JPA default length of
     * 255.
     */
    @Column(name = "NOTES", length = 4000)
    private String notes;

    @Column(name = "EXTERNAL_ID")
    private String externalId;

    /**
     * The join column is declared NOT NULL, so a schedule time cannot be stored without its
     * window.
     */
    @ManyToOne
    @JoinColumn(name = "MAINTENANCE_WINDOW_ID", nullable = false)
    private MaintenanceWindow maintenanceWindow;

    /**
     * With orphanRemoval, setting another entry or null here deletes the old ScheduleEntry row at
     * flush.
     */
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "SCHEDULE_ENTRY_ID")
    private ScheduleEntry scheduleEntry;
}
