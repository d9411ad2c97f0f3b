/*
 * Maps the columns that all log entries share: level, two timestamps, VM name and UUID, vcenter,
 * core server id, message, details, user and category. The class is abstract and uses single-table
 * inheritance, so each concrete subclass is stored in LOG_ENTRY and marked by its ENTRY_TYPE
 * value. A query on LogEntry returns entries of every subclass. A column that only one subclass
 * uses stays null for the others.
 */
package com.branovia.model;

import com.branovia.model.shared.LogLevel;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Type;

/**
 * One audit or log line. Kinds of entries share the LOG_ENTRY table, told apart by ENTRY_TYPE.
 */
@Entity
@Table(name = "LOG_ENTRY")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "ENTRY_TYPE")
@SequenceGenerator(name = "LOG_ENTRY_SEQ", allocationSize = 500)
public abstract class LogEntry extends BaseEntity {

    private static final long serialVersionUID = -6180733151592932372L;

    /**
     * All subclasses draw ids from this one generator, so ids are unique across entry kinds in the
     * shared table.
     */
    @Id
    @GeneratedValue(generator = "LOG_ENTRY_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * The level is stored by enum constant name, so renaming a LogLevel constant breaks existing
     * rows.
     */
    @Column(name = "LEVEL")
    @Enumerated(EnumType.STRING)
    private LogLevel level;

    /**
     * timestamp and createDate are separate full date-time columns. Nothing here fills either one,
     * so both stay null unless set.
     */
    @Column(name = "TIMESTAMP")
    @Temporal(TemporalType.TIMESTAMP)
    private Date timestamp;

    @Column(name = "CREATE_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    @Column(name = "VM_NAME")
    private String vmName;

    @Column(name = "VM_UUID")
    private String vmUuid;

    @Column(name = "VCENTER")
    private String vcenter;

    @Column(name = "CORE_SERVER_ID")
    private String coreServerId;

    /**
     * Message and details both use long text columns through TextType, so they are not cut to a
     * column length.
     */
    @Column(name = "MESSAGE")
    @Lob
    @Type(type = "org.hibernate.type.TextType")
    private String message;

    @Column(name = "DETAILS")
    @Lob
    @Type(type = "org.hibernate.type.TextType")
    private String details;

    /**
     * The field is named user but the column is USER_NAME, so JPQL queries use user and native SQL
     * uses USER_NAME.
     */
    @Column(name = "USER_NAME")
    private String user;

    @Column(name = "CATEGORY")
    private String category;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public LogLevel getLevel() {
        return level;
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    public String getVmUuid() {
        return vmUuid;
    }

    public void setVmUuid(String vmUuid) {
        this.vmUuid = vmUuid;
    }

    public String getVcenter() {
        return vcenter;
    }

    public void setVcenter(String vcenter) {
        this.vcenter = vcenter;
    }

    public String getCoreServerId() {
        return coreServerId;
    }

    public void setCoreServerId(String coreServerId) {
        this.coreServerId = coreServerId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
