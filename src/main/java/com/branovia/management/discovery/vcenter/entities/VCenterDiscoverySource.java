/*
 * Maps a vSphere discovery source as a JPA subclass of DiscoverySource, stored in
 * VCENTER_DISCOVERY_SOURCES under the VSPHERE discriminator. The setters return the instance, so a
 * source can be built by chaining calls after the name-taking constructor.
 */
package com.branovia.management.discovery.vcenter.entities;

import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.DiscoverySource;
import com.branovia.model.shared.DiscoverySourceType;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "VCENTER_DISCOVERY_SOURCES")
@DiscriminatorValue("VSPHERE")
public class VCenterDiscoverySource extends DiscoverySource {


    /**
     * Host and user name must be set before the row is flushed, because both columns reject null.
     */
    @Column(name = "HOST", nullable = false)
    private String host;

    @Column(name = "USERNAME", nullable = false)
    private String userName;

    /**
     * The SecureString's mapped fields become columns of this entity's table.
     */
    @Embedded
    private SecureString password;

    /**
     * This column allows null, so a source may have no limit; the boxed Integer keeps that null.
     */
    @Column(name = "CALL_RATE_LIMIT")
    private Integer callRateLimit;

    /**
     * The persistence provider uses this no-argument constructor to build instances from loaded
     * rows.
     */
    private VCenterDiscoverySource() {
    }

    public VCenterDiscoverySource(String name) {
        setName(name);
    }

    public String getHost() {
        return host;
    }

    public VCenterDiscoverySource setHost(String host) {
        this.host = host;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public VCenterDiscoverySource setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public SecureString getPassword() {
        return password;
    }

    public VCenterDiscoverySource setPassword(SecureString password) {
        this.password = password;
        return this;
    }

    @Override
    public DiscoverySourceType getType() {
        return DiscoverySourceType.VSPHERE;
    }

    @Override
    public String getObjectDescription() {
        // For example, name "lab", user "admin" and host "vc1" give "lab (admin@vc1)"; a null
        // field prints as "null".
        return String.format("%s (%s@%s)", getName(), userName, host);
    }

    public Integer getCallRateLimit() {
        return callRateLimit;
    }

    public VCenterDiscoverySource setCallRateLimit(Integer callRateLimit) {
        this.callRateLimit = callRateLimit;
        return this;
    }
}
