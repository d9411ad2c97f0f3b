/*
 * JPA entity for one row of ACCOUNT_POLICY_RULES. It ties a saved filter to up to six optional
 * credential references, one per platform, plus a priority and audit fields. Every setter returns
 * the same instance so calls chain, for example new
 * AccountPolicyRule().setSavedFilter(f).setPriority(1). The id comes from a sequence generator,
 * and callers write every other field. The non-nullable priority, modifyDate and modifyUser
 * columns must be filled before the entity is flushed.
 */
package com.branovia.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Ids are reserved from the named sequence in blocks of 500 per allocation, so stored ids need not
 * be consecutive.
 */
@Entity
@Table(name = "ACCOUNT_POLICY_RULES")
@SequenceGenerator(name = "ACCOUNT_POLICY_RULES_SEQ", allocationSize = 500)
public class AccountPolicyRule extends BaseEntity {

    /**
     * The provider assigns this on persist, so it is null until then; there is no setter, so
     * callers never choose it.
     */
    @Id
    @GeneratedValue(generator = "ACCOUNT_POLICY_RULES_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * The unique join column allows at most one rule row per saved filter, even though the mapping
     * is many-to-one.
     */
    @ManyToOne
    @JoinColumn(name = "SAVED_FILTER_ID", unique = true)
    private SavedFilter savedFilter;

    /**
     * Each credentials reference is optional and independent of the others. A null column means no
     * credentials of that kind are set on this rule.
     */
    @ManyToOne
    @JoinColumn(name = "LINUX_CREDENTIALS_ID")
    private Credentials linuxCredentials;

    @ManyToOne
    @JoinColumn(name = "WINDOWS_CREDENTIALS_ID")
    private Credentials windowsCredentials;

    @ManyToOne
    @JoinColumn(name = "AWS_WINDOWS_ADMIN_CREDENTIALS_ID")
    private Credentials awsWindowsAdminCredentials;

    @ManyToOne
    @JoinColumn(name = "SOLARIS_CREDENTIALS_ID")
    private Credentials solarisCredentials;

    @ManyToOne
    @JoinColumn(name = "AIX_CREDENTIALS_ID")
    private Credentials aixCredentials;

    @ManyToOne
    @JoinColumn(name = "MAC_CREDENTIALS_ID")
    private Credentials macCredentials;

    /**
     * Because the field is a primitive long, a rule whose priority was never set stores 0 rather
     * than null in this non-nullable column.
     */
    @Column(name = "PRIORITY", nullable = false)
    private long priority;

    /**
     * Stored with both date and time. This column and modifyUser are declared non-nullable and
     * have no default, so both must be set before the first flush.
     */
    @Column(name = "MODIFY_DATE", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date modifyDate;

    @ManyToOne
    @JoinColumn(name = "MODIFY_USER_ID", nullable = false)
    private AppUser modifyUser;

    /**
     * Optional free text, nullable in the mapping.
     */
    @Column(name = "COMMENT")
    private String comment;

    public Long getId() {
        return id;
    }

    public SavedFilter getSavedFilter() {
        return savedFilter;
    }

    public AccountPolicyRule setSavedFilter(SavedFilter savedFilter) {
        this.savedFilter = savedFilter;
        return this;
    }

    public Credentials getLinuxCredentials() {
        return linuxCredentials;
    }

    public AccountPolicyRule setLinuxCredentials(Credentials linuxCredentials) {
        this.linuxCredentials = linuxCredentials;
        return this;
    }

    public Credentials getWindowsCredentials() {
        return windowsCredentials;
    }

    public AccountPolicyRule setWindowsCredentials(Credentials windowsCredentials) {
        this.windowsCredentials = windowsCredentials;
        return this;
    }

    public Credentials getAwsWindowsAdminCredentials() {
        return awsWindowsAdminCredentials;
    }

    public AccountPolicyRule setAwsWindowsAdminCredentials(Credentials awsWindowsAdminCredentials) {
        this.awsWindowsAdminCredentials = awsWindowsAdminCredentials;
        return this;
    }

    public Credentials getSolarisCredentials() {
        return solarisCredentials;
    }

    public AccountPolicyRule setSolarisCredentials(Credentials solarisCredentials) {
        this.solarisCredentials = solarisCredentials;
        return this;
    }

    public AccountPolicyRule setAixCredentials(Credentials aixCredentials) {
        this.aixCredentials = aixCredentials;
        return this;
    }

    public Credentials getAixCredentials() {
        return aixCredentials;
    }

    public AccountPolicyRule setMacCredentials(Credentials macCredentials) {
        this.macCredentials = macCredentials;
        return this;
    }

    public Credentials getMacCredentials() {
        return macCredentials;
    }

    public long getPriority() {
        return priority;
    }

    public AccountPolicyRule setPriority(long priority) {
        this.priority = priority;
        return this;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public AccountPolicyRule setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
        return this;
    }

    public AppUser getModifyUser() {
        return modifyUser;
    }

    public AccountPolicyRule setModifyUser(AppUser modifyUser) {
        this.modifyUser = modifyUser;
        return this;
    }

    public String getComment() {
        return comment;
    }

    public AccountPolicyRule setComment(String comment) {
        this.comment = comment;
        return this;
    }
}
