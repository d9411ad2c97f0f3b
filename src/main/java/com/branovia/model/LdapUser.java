/*
 * Persists a directory user together with the LdapServer it was read from, linked through
 * LDAP_SERVER_ID. Each attribute is kept as a plain string column, and nothing here checks them.
 * toString prints only the id and userPrincipalName.
 */
package com.branovia.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * A user read from an LDAP (Active Directory) server, identified there by its objectSid.
 */
@Entity
@Table(name = "LDAP_USER", uniqueConstraints = @UniqueConstraint(columnNames = {"OBJECT_SID", "LDAP_SERVER_ID"}))
@SequenceGenerator(name = "LDAP_USER_SEQ", allocationSize = 500)
public class LdapUser extends BaseEntity {

    private static final long serialVersionUID = -1306516227196207365L;

    @Id
    @GeneratedValue(generator = "LDAP_USER_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    // This is the owning many-to-one side, so LDAP_SERVER_ID is written from this field and is
    // null while the field is unset.
    @ManyToOne
    @JoinColumn(name = "LDAP_SERVER_ID")
    private LdapServer ldapServer;

    // Together with LDAP_SERVER_ID this column is unique, so a SID can be stored once per server.
    // A second row with the same SID and server fails at the database, while the same SID under
    // two servers is allowed.
    @Column(name = "OBJECT_SID")
    private String objectSid;

    @Column(name = "USER_PRINCIPAL_NAME")
    private String userPrincipalName;

    @Column(name = "SAM_ACCOUNT_NAME")
    private String samAccountName;

    // The length is raised to 1024, allowing distinguished names longer than the default of 255
    // characters.
    @Column(name = "DISTINGUISHED_NAME", length = 1024)
    private String distinguishedName;

    @Column(name = "FIRST_NAME")
    private String firstName;

    @Column(name = "LAST_NAME")
    private String lastName;

    @Column(name = "DISPLAY_NAME")
    private String displayName;

    @Column(name = "EMAIL")
    private String email;

    @Column(name = "PRIMARY_GROUP_ID")
    private String primaryGroupId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public LdapServer getLdapServer() {
        return ldapServer;
    }

    public void setLdapServer(LdapServer ldapServer) {
        this.ldapServer = ldapServer;
    }

    public String getObjectSid() {
        return objectSid;
    }

    public void setObjectSid(String objectSid) {
        this.objectSid = objectSid;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public void setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
    }

    public String getSamAccountName() {
        return samAccountName;
    }

    public void setSamAccountName(String samAccountName) {
        this.samAccountName = samAccountName;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPrimaryGroupId() {
        return primaryGroupId;
    }

    public void setPrimaryGroupId(String primaryGroupId) {
        this.primaryGroupId = primaryGroupId;
    }

    @Override
    public String toString() {
        // Prints only the id and principal name. For example, a saved user with id 7 and no
        // principal name prints LdapUser[id=7, userPrincipalName=null], and the id is null before
        // saving.
        return "LdapUser[id=" + id + ", userPrincipalName=" + userPrincipalName + "]";
    }
}
