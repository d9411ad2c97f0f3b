/*
 * JPA entity for an application user that also acts as a Spring Security UserDetails. Authorities
 * are kept in a transient set that is never stored, so they exist only after setPermissions runs.
 * Admins get every Permission value both when setAdmin(true) is called and on each getAuthorities
 * call. Of the four account checks, only the enabled flag can return false; the other three always
 * return true. Tool names are stored as one comma-joined column and split back on read, and
 * equality rests only on the database id.
 */
package com.branovia.model;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.shared.AppUserType;
import com.branovia.model.shared.Permission;
import com.branovia.model.shared.UserStatus;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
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
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Formula;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

@Entity
@Table(name = "APPUSER")
@SequenceGenerator(name = "APPUSER_SEQ", allocationSize = 500)
public class AppUser extends BaseEntity implements UserDetails {

    private static final long serialVersionUID = -8105800923122756470L;

    @Id
    @GeneratedValue(generator = "APPUSER_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "USERNAME", unique = true, nullable = false)
    private String username;

    /**
     * password, CAN be null!
     */
    @Column(name = "PASSWORD")
    private String password;

    @Column(name = "EMAIL")
    private String email;

    @Column(name = "FIRSTNAME", nullable = false)
    private String firstName;

    @Column(name = "LASTNAME", nullable = false)
    private String lastName;

    /**
     * Also decides the user type in getType when no type is stored.
     */
    @Column(name = "LDAP_AUTH", nullable = false)
    private boolean ldapAuth;

    @Column(name = "TYPE")
    @Enumerated(EnumType.STRING)
    private AppUserType type;

    @Column(name = "STATUS")
    @Enumerated(EnumType.STRING)
    private UserStatus status;

    @OneToOne
    @JoinColumn(name = "LDAP_USER_ID")
    private LdapUser ldapUser;

    @Column(name = "API_ACCESS_ALLOWED")
    private Boolean apiAccessAllowed;

    /**
     * Maps the embedded SecureString's encryptedContent onto the API_ACCESS_KEY column.
     */
    @Embedded
    @AttributeOverride(name = "encryptedContent", column = @Column(name = "API_ACCESS_KEY"))
    private SecureString apiAccessKey;

    /**
     * Loaded eagerly with a subselect and kept in the read-write second-level cache. Persist and
     * merge cascade to the groups, so new groups are saved with the user. The list is final, and
     * setGroups refills it in place.
     */
    @ManyToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE}, fetch = FetchType.EAGER)
    @JoinTable(name = "APPUSER_GROUP", joinColumns = @JoinColumn(name = "APPUSER_ID"), inverseJoinColumns = @JoinColumn(name = "GROUP_ID"))
    @Fetch(FetchMode.SUBSELECT)
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    private final List<LdapGroup> groups = new LinkedList<>();

    /**
     * These "groups" are themselves AppUser rows, joined through APPUSER_AZUREGROUP. Like groups,
     * the set is final and refilled in place by its setter.
     */
    @ManyToMany
    @JoinTable(name = "APPUSER_AZUREGROUP", joinColumns = @JoinColumn(name = "AZURE_USER_ID"), inverseJoinColumns = @JoinColumn(name = "AZURE_GROUP_ID"))
    private final Set<AppUser> azureGroups = new HashSet<>();

    @Column(name = "IS_ADMIN", nullable = false)
    private boolean isAdmin;

    @Column(name = "TERMS_ACCEPTED", nullable = false)
    private boolean licenseAccepted;

    @Column(name = "LAST_LOGIN")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastLogin;

    @Column(name = "ENABLED", nullable = false)
    private boolean enabled;

    /**
     * Computed by the database from the name columns and not written back. getFullName falls back
     * to formatting the fields when this value is blank.
     */
    @Formula("CONCAT(firstName, ' ', lastName)")
    private String fullName;

    /**
     * The unique constraint on the role and user columns keeps any user-role pair from being
     * stored twice.
     */
    @ManyToMany
    @JoinTable(name = "APPUSER_ROLE", joinColumns = { @JoinColumn(name = "APPUSER_ID", referencedColumnName = "ID") }, inverseJoinColumns = {
            @JoinColumn(name = "ROLE_ID", referencedColumnName = "ID") }, uniqueConstraints = @UniqueConstraint(columnNames = { "ROLE_ID", "APPUSER_ID" }))
    private Set<Role> roles = new HashSet<Role>();

    /**
     * Holds the comma-joined tool names, or an empty string for none, since the column cannot be
     * null. The 2048 length caps the whole joined text.
     */
    @Column(name = "TOOLS_NAMES", length = 2048, nullable = false)
    private String tools = "";

    /**
     * Transient and empty at first, so a user loaded from the database has no authorities until
     * setPermissions or getAuthorities fills them.
     */
    @Transient
    private Set<GrantedAuthority> grantedAuthorities = Collections.emptySet();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isAdmin() {
        return this.isAdmin;
    }

    /**
     * Passing false leaves the permissions already granted in place; only true changes them.
     */
    public void setAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
        if (isAdmin) {
            this.setPermissions(Arrays.asList(Permission.values()));
        }
    }

    /**
     * Replaces the whole authority set, turning each enum name into an authority string. Duplicate
     * permissions collapse into one entry.
     */
    public void setPermissions(Collection<Permission> permissions) {
        Set<GrantedAuthority> newGrantedAuthorities = new HashSet<GrantedAuthority>(permissions.size());
        for (Permission permission : permissions) {
            newGrantedAuthorities.add(new SimpleGrantedAuthority(permission.name()));
        }
        this.grantedAuthorities = newGrantedAuthorities;
    }

    /**
     * Takes the other user's set reference itself, not a copy of its entries.
     */
    public void setPermissions(AppUser appUser) {
    	this.grantedAuthorities = appUser.grantedAuthorities;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    /**
     * Copies the input into a new set; getRoles then hands out only a read-only view of it.
     */
    public void setRoles(Collection<Role> roles) {
        this.roles = new HashSet<Role>(roles);
    }

    public Collection<Role> getRoles() {
        return Collections.unmodifiableCollection(roles);
    }

    /**
     * A blank column gives an immutable empty list. Otherwise the text is split on commas and
     * empty pieces are dropped, so "a,,b" gives [a, b].
     */
    public Collection<String> getTools() {
        List<String> result = Collections.emptyList();
        if (StringUtils.isNotBlank(this.tools)) {
            result = Lists.newArrayList(StringUtils.split(this.tools, ","));
        }

        return result;
    }

    /**
     * Duplicates are removed through a HashSet, so the stored order can differ from the input. For
     * example, [x, y, x] is stored as "x,y" or "y,x".
     */
    public void setTools(Collection<String> toolNames) {
        if (CollectionUtils.isNotEmpty(toolNames)) {
            StringBuilder sb = new StringBuilder();
            // we don't want any duplication
            for (String toolName : new HashSet<>(toolNames)) {
                sb.append(toolName).append(",");
            }
            // Cuts the trailing comma left by the loop.
            this.tools = sb.substring(0, sb.length() - 1);
        } else {
            this.tools = "";
        }
    }

    /**
     * A null or empty array clears the tools, like an empty collection does.
     */
    public void setTools(String... toolsNames) {
        if (ArrayUtils.isNotEmpty(toolsNames)) {
            setTools(Arrays.asList(toolsNames));
        } else {
            this.tools = "";
        }
    }

    /**
     * For admins, all permissions are rebuilt on every call, so an admin loaded from the database
     * still gets full authorities.
     */
    @Override
    public Collection<GrantedAuthority> getAuthorities() {
        if (isAdmin()) {
            this.setPermissions(Arrays.asList(Permission.values()));
        }

        return Collections.unmodifiableCollection(grantedAuthorities);
    }

    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getLdapAuth() {
        return ldapAuth;
    }

    public void setLdapAuth(boolean ldapAuth) {
        this.ldapAuth = ldapAuth;
    }

    public UserStatus getStatus() {
        return status;
    }

    public void setStatus(UserStatus status) {
        this.status = status;
    }

    public LdapUser getLdapUser() {
        return ldapUser;
    }

    public void setLdapUser(LdapUser ldapUser) {
        this.ldapUser = ldapUser;
    }

    public List<LdapGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<LdapGroup> groups) {
        this.groups.clear();
        if (groups != null) {
            this.groups.addAll(groups);
        }
    }

    public Set<AppUser> getAzureGroups() {
        return azureGroups;
    }

    public void setAzureGroups(Set<AppUser> azureGroups) {
        this.azureGroups.clear();
        if (azureGroups != null) {
            this.azureGroups.addAll(azureGroups);
        }
    }

    public Boolean getApiAccessAllowed() {
        return apiAccessAllowed;
    }

    public void setApiAccessAllowed(Boolean apiAccessAllowed) {
        this.apiAccessAllowed = apiAccessAllowed;
    }

    public SecureString getApiAccessKey() {
        return apiAccessKey;
    }

    public void setApiAccessKey(SecureString apiAccessKey) {
        this.apiAccessKey = apiAccessKey;
    }

    public boolean isLicenseAccepted() {
        return licenseAccepted;
    }

    public void setLicenseAccepted(boolean licenseAccepted) {
        this.licenseAccepted = licenseAccepted;
    }

    /**
     * If the names are null, String.format prints them as "null".
     */
    public String getFullName() {
        return StringUtils.isNotBlank(fullName) ? fullName : String.format("%s %s", this.firstName, this.lastName);
    }

    /**
     * Derives the type from ldapAuth only when none is stored, and keeps the result in the field.
     * A later change to ldapAuth therefore no longer changes the type.
     */
    public AppUserType getType() {
        if (type == null) {
            type = ldapAuth ? AppUserType.LDAP_AUTH : AppUserType.LOCAL_USER;
        }
        return type;
    }

    public void setType(AppUserType type) {
        this.type = type;
    }

    /**
     * Two unsaved users, both with a null id, are equal only when they are the same instance.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AppUser)) {
            return false;
        }
        AppUser rhs = (AppUser) obj;
        return (null != getId() && getId().equals(rhs.getId()));
    }

    /**
     * Uses only the id, matching equals; a null id gives 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Gives the username alone when the email is null or empty, and otherwise the username
     * followed by the email in parentheses.
     */
    @Override
    public String toString() {
        return username + (Strings.isNullOrEmpty(email) ? "" : " (" + email + ")");
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

}
