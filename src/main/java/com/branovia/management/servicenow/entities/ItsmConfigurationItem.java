/*
 * Maps one row of the ITSM_CI table to a JPA entity holding a configuration item's name, IP, sys
 * id and last-updated value, with a database-generated id. Each setter returns the same instance,
 * so a row can be filled in one chained expression before it is saved.
 */
package com.branovia.management.servicenow.entities;

import com.branovia.model.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "ITSM_CI")
@SequenceGenerator(name = "ITSM_CI_SEQ", allocationSize = 500)
public class ItsmConfigurationItem extends BaseEntity {
    @Id
    @GeneratedValue(generator = "ITSM_CI_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "IP")
    private String ip;

    @Column(name = "SYS_ID")
    private String sysId;

    /**
     * Primitive long, so an item whose value was never set holds 0 rather than null.
     */
    @Column(name = "LAST_UPDATED")
    private long lastUpdated;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public String getSysId() {
        return sysId;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public ItsmConfigurationItem setId(final Long id) {
        this.id = id;
        return this;
    }

    public ItsmConfigurationItem setName(final String name) {
        this.name = name;
        return this;
    }

    public ItsmConfigurationItem setIp(final String ip) {
        this.ip = ip;
        return this;
    }

    public ItsmConfigurationItem setSysId(final String sysId) {
        this.sysId = sysId;
        return this;
    }

    public ItsmConfigurationItem setLastUpdated(final long lastUpdated) {
        this.lastUpdated = lastUpdated;
        return this;
    }
}
