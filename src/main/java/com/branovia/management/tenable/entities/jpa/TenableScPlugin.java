/*
 * Persists one plugin: its plugin identifier, severity text, name, CVE and cross-reference
 * strings, a numeric CVSS v3 score, an OS family enum and the last sync time. It also holds a
 * lazily loaded many-to-many link to update patches. Equality and hashing depend only on pluginID,
 * so two instances with the same pluginID count as one in sets. Setters return this for chaining.
 */
package com.branovia.management.tenable.entities.jpa;

import com.branovia.management.tenable.helpers.TenableScKnownOSFamily;
import com.branovia.model.BaseEntity;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.Date;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "TENABLE_SC_PLUGIN")
@SequenceGenerator(name = "TENABLE_SC_PLUGIN_SEQ", allocationSize = 50)
public class TenableScPlugin extends BaseEntity {

    @Id
    @GeneratedValue(generator = "TENABLE_SC_PLUGIN_SEQ", strategy = GenerationType.TABLE)
    private Long id;

    /**
     * Business key: equals and hashCode use only this field, so it should be set before the plugin
     * is placed in a set.
     */
    @Column(name = "PLUGIN_ID")
    private String pluginID;

    @Column(name = "SEVERITY")
    private String severity;

    @Column(name = "PLUGIN_NAME")
    private String pluginName;

    @Column(name = "CVE")
    private String cve;

    @Column(name = "XREF")
    private String xref;

    /**
     * Stored as a Float, unlike the string scores on the incoming DTO, so a value must be parsed
     * before it is set here.
     */
    @Column(name = "CVSS_V3_SCORE")
    private Float cvssV3Score;

    /**
     * Saved as the enum constant's name, so renaming a constant leaves existing rows that can no
     * longer be read back into the enum.
     */
    @Column(name = "FAMILY")
    @Enumerated(EnumType.STRING)
    private TenableScKnownOSFamily family;

    @Column(name = "LAST_SYNC_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastSyncTime;

    /**
     * Lazy join through TENABLE_SC_PLUGIN_TO_PG_UPDATE, owned by this side; read it only inside an
     * open persistence context.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "TENABLE_SC_PLUGIN_TO_PG_UPDATE",
            joinColumns = @JoinColumn(name = "PLUGIN_ID"),
            inverseJoinColumns = @JoinColumn(name = "PATCH_ID"))
    private Set<UpdatePatch> patches;

    public Long getId() {
        return id;
    }

    public TenableScPlugin setId(Long id) {
        this.id = id;
        return this;
    }

    public String getPluginID() {
        return pluginID;
    }

    public TenableScPlugin setPluginID(String pluginID) {
        this.pluginID = pluginID;
        return this;
    }

    public String getSeverity() {
        return severity;
    }

    public TenableScPlugin setSeverity(String severity) {
        this.severity = severity;
        return this;
    }

    public String getPluginName() {
        return pluginName;
    }

    public TenableScPlugin setPluginName(String pluginName) {
        this.pluginName = pluginName;
        return this;
    }

    public String getCve() {
        return cve;
    }

    public TenableScPlugin setCve(String cve) {
        this.cve = cve;
        return this;
    }

    public String getXref() {
        return xref;
    }

    public TenableScPlugin setXref(String xref) {
        this.xref = xref;
        return this;
    }

    public TenableScPlugin setFamily(TenableScKnownOSFamily family) {
        this.family = family;
        return this;
    }

    public TenableScKnownOSFamily getFamily() {
        return family;
    }

    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    public TenableScPlugin setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
        return this;
    }

    public Set<UpdatePatch> getPatches() {
        return patches;
    }

    public TenableScPlugin setPatches(Set<UpdatePatch> patches) {
        this.patches = patches;
        return this;
    }

    public TenableScPlugin setCvssV3Score(Float cvssV3Score) {
        this.cvssV3Score = cvssV3Score;
        return this;
    }

    public Float getCvssV3Score() {
        return cvssV3Score;
    }

    @Override
    public String toString() {
        // Patches are omitted, so printing a plugin does not load the lazy collection.
        return "TenableScPlugin{" +
                "id=" + id +
                ", pluginID='" + pluginID + '\'' +
                ", severity='" + severity + '\'' +
                ", pluginName='" + pluginName + '\'' +
                ", cve='" + cve + '\'' +
                ", cvssV3Score='" + cvssV3Score + '\'' +
                ", xref='" + xref + '\'' +
                ", family='" + family + '\'' +
                ", lastSyncTime='" + lastSyncTime + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TenableScPlugin)) return false;
        TenableScPlugin plugin = (TenableScPlugin) o;
        // Example: plugins with ids 1 and 2 but the same pluginID are equal, and two plugins whose
        // pluginID is null are also equal.
        return Objects.equals(pluginID, plugin.pluginID);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing pluginID alone, so changing pluginID while the plugin sits in
        // a HashSet makes it unfindable there.
        return Objects.hash(pluginID);
    }
}
