/*
 * Persists one file of an AgentPackage with its name, uuid, text content, a run flag and a
 * creation time. getShortName takes the stored name and drops everything up to whichever of '/' or
 * '\\' comes last.
 */
package com.branovia.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Type;

/**
 * A file of a configuration package that is sent to the agent (under ops/scripts/); a file marked
 * run is also started there.
 */
@Entity
@Table(name = "PROPERTY_FILE")
@SequenceGenerator(name = "PROPERTY_FILE_SEQ", allocationSize = 500)
public class PropertyFile extends BaseEntity {

    private static final long serialVersionUID = -4917706420936536651L;

    @Id
    @GeneratedValue(generator = "PROPERTY_FILE_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "UUID")
    private String uuid;

    @Column(name = "CONTENT")
    @Lob
    @Type(type = "org.hibernate.type.TextType")
    private String content;

    /**
     * This is the owning side, so AGENT_PACKAGE_ID is written from this field.
     */
    @ManyToOne
    @JoinColumn(name = "AGENT_PACKAGE_ID")
    private AgentPackage agentPackage;

    /**
     * This is a Boolean object, so a row can hold null as well as true and false. Unboxing a null
     * into a boolean throws a NullPointerException.
     */
    @Column(name = "RUN")
    private Boolean run;

    @Column(name = "CREATE_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The file name without any directory part, e.g. "conf/a.ps1" gives "a.ps1".
     */
    public String getShortName() {
        if (name == null) {
            return null;
        }
        // For "conf/a.ps1", '/' is at index 4 and '\\' is absent (-1), so separator is 4 and the
        // result starts at index 5. For "x\\y/z.txt" the later '/' wins. With neither separator,
        // separator is -1 and the whole name is returned.
        int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(separator + 1);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public AgentPackage getAgentPackage() {
        return agentPackage;
    }

    public void setAgentPackage(AgentPackage agentPackage) {
        this.agentPackage = agentPackage;
    }

    public Boolean getRun() {
        return run;
    }

    public void setRun(Boolean run) {
        this.run = run;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
