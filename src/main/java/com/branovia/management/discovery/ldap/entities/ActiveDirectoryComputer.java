/*
 * JPA entity for one computer found in a directory, stored as one row in
 * ACTIVE_DIRECTORY_COMPUTER. Each field except id and the discovery source names both a directory
 * attribute and a column, so one object is filled from directory data and then saved. The
 * exception is modifyTimeStamp, which is annotated for the directory but transient. Each row
 * belongs to one discovery source.
 */
package com.branovia.management.discovery.ldap.entities;

import com.branovia.management.discovery.ldap.ActiveDirectoryAttribute;
import com.branovia.model.DiscoverySource;

import java.util.Date;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Ids come from AD_COMPUTER_SEQ with an allocation size of 500, so the provider may hand out up to
 * 500 ids per sequence fetch and gaps in ids are normal.
 */
@Entity
@Table(name = "ACTIVE_DIRECTORY_COMPUTER")
@SequenceGenerator(name = "AD_COMPUTER_SEQ", allocationSize = 500)
public class ActiveDirectoryComputer {

    /**
     * There is no setter, so a computer built from directory data has a null id until it is
     * persisted.
     */
    @Id
    @GeneratedValue(generator = "AD_COMPUTER_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @ActiveDirectoryAttribute("distinguishedName")
    @Column(name = "DISTINGUISHED_NAME")
    private String distinguishedName;

    @ActiveDirectoryAttribute("operatingSystem")
    @Column(name = "OS")
    private String operatingSystem;

    @ActiveDirectoryAttribute("operatingSystemVersion")
    @Column(name = "OS_VERSION")
    private String operatingSystemVersion;

    @ActiveDirectoryAttribute("dNSHostName")
    @Column(name = "DNS_HOST_NAME")
    private String dnsHostName;

    /**
     * The converter is referenced only as a class name in text, so the compiler does not catch it
     * if that class is renamed or moved. The unique column makes the database reject two rows with
     * the same GUID string.
     */
    @ActiveDirectoryAttribute(value = "objectGUID", converter = "com.branovia.management.discovery.ldap.converters.ByteArrayToHexStringConverter")
    @Column(name = "OBJECT_GUID", unique = true)
    private String objectGuid;

    @ActiveDirectoryAttribute(value = "name")
    @Column(name = "NAME")
    private String name;

    /**
     * This is also unique, so two computers may not share a SID string.
     */
    @ActiveDirectoryAttribute(value = "objectSid", converter = "com.branovia.management.discovery.ldap.converters.ByteArrayToHexStringConverter")
    @Column(name = "OBJECT_SID", unique = true)
    private String objectSid;

    @ActiveDirectoryAttribute(value = "lastLogonTimestamp", converter = "com.branovia.management.discovery.ldap.converters.StringToLongConverter")
    @Column(name = "LAST_LOGON_TIMESTAMP")
    private Long lastLogonTimestamp;

    @ActiveDirectoryAttribute(value = "modifyTimeStamp", converter = "com.branovia.management.discovery.ldap.converters.DateStringToDateConverter")
    @Transient
    private Date modifyTimeStamp;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DISCOVERY_SOURCE_ID")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private DiscoverySource discoverySource;


    public Long getId() {
        return id;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public String getOperatingSystemVersion() {
        return operatingSystemVersion;
    }

    public void setOperatingSystemVersion(String operatingSystemVersion) {
        this.operatingSystemVersion = operatingSystemVersion;
    }

    public String getDnsHostName() {
        return dnsHostName;
    }

    public void setDnsHostName(String dnsHostName) {
        this.dnsHostName = dnsHostName;
    }

    public String getObjectGuid() {
        return objectGuid;
    }

    public void setObjectGuid(String objectGuid) {
        this.objectGuid = objectGuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObjectSid() {
        return objectSid;
    }

    public void setObjectSid(String objectSid) {
        this.objectSid = objectSid;
    }

    public Long getLastLogonTimestamp() {
        return lastLogonTimestamp;
    }

    public void setLastLogonTimestamp(Long lastLogonTimestamp) {
        this.lastLogonTimestamp = lastLogonTimestamp;
    }

    public Date getModifyTimeStamp() {
        return modifyTimeStamp;
    }

    /**
     * This accepts only the Active Directory subtype while the getter returns the base type.
     */
    public void setDiscoverySource(ActiveDirectoryDiscoverySource discoverySource) {
        this.discoverySource = discoverySource;
    }

    public DiscoverySource getDiscoverySource() {
        return discoverySource;
    }

    @Override
    public String toString() {
        // The source's name is read directly, so the discovery source must be set first; a null
        // source throws NullPointerException instead of printing null.
        return "ActiveDirectoryComputer{" +
                "id=" + id +
                ", distinguishedName='" + distinguishedName + '\'' +
                ", operatingSystem='" + operatingSystem + '\'' +
                ", operatingSystemVersion='" + operatingSystemVersion + '\'' +
                ", dnsHostName='" + dnsHostName + '\'' +
                ", objectGuid='" + objectGuid + '\'' +
                ", name='" + name + '\'' +
                ", objectSid='" + objectSid + '\'' +
                ", lastLogonTimestamp=" + lastLogonTimestamp +
                ", modifyTimeStamp=" + modifyTimeStamp +
                ", discoverySource=" + discoverySource.getName() +
                '}';
    }

}
