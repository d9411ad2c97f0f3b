/*
 * Persists a scanned asset: its address, DNS name, repository name, CPE string and last sync time.
 * It links to many plugins through a join table, to one computer, and to one compliance record.
 * Plugins load lazily, so they must be read while the persistence context is open. The compliance
 * record loads eagerly and is persisted and removed together with its asset by cascading. Equality
 * compares ids once both sides have one and otherwise falls back to repository, ip and dnsName,
 * while the hash always uses those three fields.
 */
package com.branovia.management.tenable.entities.jpa;

import com.branovia.model.BaseEntity;
import com.branovia.patchgovernance.entities.PgComputer;

import java.util.Date;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "TENABLE_SC_ASSET")
@SequenceGenerator(name = "TENABLE_SC_ASSET_SEQ", allocationSize = 50)
public class TenableScAsset extends BaseEntity {

    /**
     * Ids come from a sequence with allocationSize 50, so the provider reserves blocks of 50
     * values and saved ids may show gaps.
     */
    @Id
    @GeneratedValue(generator = "TENABLE_SC_ASSET_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "IP")
    private String ip;

    @Column(name = "DNS_NAME")
    private String dnsName;

    @Column(name = "REPOSITORY")
    private String repository;

    @Column(name = "CPE")
    private String cpe;

    @Column(name = "LAST_SYNC_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastSyncTime;

    /**
     * Lazy many-to-many over TENABLE_SC_ASSET_TO_PLUGIN. The asset side owns the join rows, so
     * changing this set is what adds or drops links.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(
            name = "TENABLE_SC_ASSET_TO_PLUGIN",
            joinColumns = @JoinColumn(name = "ASSET_ID"),
            inverseJoinColumns = @JoinColumn(name = "PLUGIN_ID"))
    private Set<TenableScPlugin> plugins;

    /**
     * No cascade is set, so the computer must already be persisted before it is linked here.
     */
    @OneToOne
    @JoinColumn(name = "COMPUTER_ID")
    private PgComputer computer;

    /**
     * Compliance checks
     */
    @OneToOne(fetch = FetchType.EAGER, cascade = {CascadeType.PERSIST, CascadeType.REMOVE})
    @JoinColumn(name = "TENABLE_SC_COMPLIANCE_ID")
    private TenableScComputerCompliance tenableScComputerCompliance;

    public Long getId() {
        return id;
    }

    public TenableScAsset setId(Long id) {
        this.id = id;
        return this;
    }

    public String getIp() {
        return ip;
    }

    public TenableScAsset setIp(String ip) {
        this.ip = ip;
        return this;
    }

    public String getDnsName() {
        return dnsName;
    }

    public TenableScAsset setDnsName(String dnsName) {
        this.dnsName = dnsName;
        return this;
    }

    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    public TenableScAsset setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
        return this;
    }

    public TenableScAsset setPlugins(Set<TenableScPlugin> plugins) {
        this.plugins = plugins;
        return this;
    }

    public Set<TenableScPlugin> getPlugins() {
        return plugins;
    }

    public String getRepository() {
        return repository;
    }

    public TenableScAsset setRepository(String repository) {
        this.repository = repository;
        return this;
    }

    public TenableScComputerCompliance getTenableScComputerCompliance() {
        return tenableScComputerCompliance;
    }

    public TenableScAsset setTenableScComputerCompliance(TenableScComputerCompliance tenableScComputerCompliance) {
        this.tenableScComputerCompliance = tenableScComputerCompliance;
        return this;
    }

    public PgComputer getComputer() {
        return computer;
    }

    public TenableScAsset setComputer(PgComputer computer) {
        this.computer = computer;
        return this;
    }

    public String getCpe() {
        return cpe;
    }

    public TenableScAsset setCpe(String cpe) {
        this.cpe = cpe;
        return this;
    }

    @Override
    public String toString() {
        // Plugins are left out, so printing an asset never touches the lazy collection. The
        // computer and compliance text come from their own toString.
        return "TenableScAsset{" +
                "id=" + id +
                ", ip='" + ip + '\'' +
                ", dnsName='" + dnsName + '\'' +
                ", tenableScComputerCompliance='" + tenableScComputerCompliance + '\'' +
                ", repository='" + repository + '\'' +
                ", cpe='" + cpe + '\'' +
                ", lastSyncTime='" + lastSyncTime + '\'' +
                ", computer='" + computer + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TenableScAsset)) return false;
        TenableScAsset that = (TenableScAsset) o;
        return (id != null && that.id != null) ? Objects.equals(id, that.id) :
                (Objects.equals(repository, that.repository) && Objects.equals(ip, that.ip) && Objects.equals(dnsName, that.dnsName));
    }

    @Override
    public int hashCode() {
        // The hash ignores id, so it does not change when persisting assigns one, and an asset
        // already in a HashSet stays findable after save.
        return Objects.hash(repository, ip, dnsName);
    }
}
