/*
 * Maps a maintenance rule to the MAINTENANCE_RULES table through JPA. It holds a unique name, an
 * enabled flag, a priority, the last modifier and modification timestamp, a required maintenance
 * window, and saved filters linked through a join table. Lombok supplies accessors, a builder and
 * both constructors.
 */
package com.branovia.management.maintenancerule.entities;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;
import com.branovia.model.SavedFilter;

import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "MAINTENANCE_RULES")
@SequenceGenerator(name = "MAINTENANCE_RULES_SEQ", allocationSize = 500)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MaintenanceRule extends BaseEntity {

    private static final long serialVersionUID = -3625477675307138111L;

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "MAINTENANCE_RULES_SEQ")
    private Long id;

    /**
     * Inserting a rule with, or renaming a rule to, an existing name violates the unique
     * constraint at flush time.
     */
    @Column(name = "NAME", unique = true, nullable = false)
    private String name;

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "ENABLED", nullable = false)
    private boolean enabled;

    /**
     * Must be set before saving, since the column rejects null.
     */
    @Column(name = "MODIFY_DATE", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date modifyDate;

    @ManyToOne
    @JoinColumn(name = "MODIFY_USER_ID")
    private AppUser modifyUser;

    @Column(name = "PRIORITY", nullable = false)
    private Long priority;

    @ManyToOne
    @JoinColumn(name = "MAINTENANCE_WINDOW_ID", nullable = false)
    private MaintenanceWindow maintenanceWindow;

    /**
     * Filters load lazily, so reading this set outside an open persistence session can fail.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(
            name = "M_RULE_TO_FILTER",
            joinColumns = @JoinColumn(name = "M_RULE_ID"),
            inverseJoinColumns = @JoinColumn(name = "FILTER_ID")
    )
    private Set<SavedFilter> savedFilters;
}
