/*
 * Stores one LDAP group as found on a given LDAP server, identified by the pair of name and
 * server. That pair is enforced by the unique constraint and used again in equals and hashCode.
 * The entity holds admin, explicit and enabled flags, and a set of roles linked through a join
 * table. Tool names are kept in a single comma-joined column: setTools builds that text and
 * getTools splits it back into a list.
 */
package com.branovia.model;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Equivalent to one Ldap group.
 * <p>
 * This class has a natural id of name and ldap server.
 */
@Entity
@Table(name = "LDAP_GROUP", uniqueConstraints = { @UniqueConstraint(columnNames = {
		"NAME", "LDAP_SERVER_ID" }) })
@SequenceGenerator(name = "LDAP_GROUP_SEQ", allocationSize = 500)
public class LdapGroup extends BaseEntity {

	/**
	 * Default serial version id.
	 */
	private static final long serialVersionUID = 5583319477568211746L;

	@Id
	@GeneratedValue(generator = "LDAP_GROUP_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	@Column(name = "NAME")
	private String name;

	@Column(name = "IS_ADMIN", nullable = false)
	private boolean isAdmin;

	@Column(name = "IS_EXPLICIT", nullable = false)
	private boolean isExplicit;

	@Column(name = "ENABLED", nullable = false)
	private boolean enabled;

	@ManyToOne
	@JoinColumn(name = "LDAP_SERVER_ID")
	private LdapServer ldapServer;

	// The unique pair on the join table stops the same role from being linked to a group twice at
	// the database level.
	@ManyToMany
	@JoinTable(name = "LDAPGROUP_ROLE", joinColumns = @JoinColumn(name = "LDAPGROUP_ID", referencedColumnName = "ID"), inverseJoinColumns = @JoinColumn(name = "ROLE_ID", referencedColumnName = "ID"), uniqueConstraints = @UniqueConstraint(columnNames = {
			"ROLE_ID", "LDAPGROUP_ID" }))
	private Set<Role> roles = new HashSet<Role>();

	// The column is non-nullable and starts as an empty string. The setters write "" rather than
	// null when there are no tools.
	@Column(name = "TOOLS_NAMES", length = 2048, nullable = false)
	private String tools = "";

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

	public void setRoles(Collection<Role> roles) {
		// The incoming collection is copied into a new HashSet, so duplicates collapse and later
		// changes to the caller's collection do not reach this entity. Passing null fails with a
		// NullPointerException from the HashSet constructor.
		this.roles = new HashSet<Role>(roles);
	}

	public Collection<Role> getRoles() {
		// This returns a read-only view, so any change to the roles has to go through setRoles.
		return Collections.unmodifiableCollection(roles);
	}

	public LdapServer getLdapServer() {
		return ldapServer;
	}

	public void setLdapServer(LdapServer ldapServer) {
		this.ldapServer = ldapServer;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public boolean isExplicit() {
		return isExplicit;
	}

	public void setExplicit(boolean isExplicit) {
		this.isExplicit = isExplicit;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	// Blank text gives an immutable empty list. Otherwise StringUtils.split drops empty tokens, so
	// "a,,b" gives [a, b], wrapped in a fresh mutable list that is not tied to the field.
	public Collection<String> getTools() {
		List<String> result = Collections.emptyList();
		if (StringUtils.isNotBlank(tools)) {
			result = Lists.newArrayList(StringUtils.split(tools, ","));
		}
		return result;
	}

	public void setTools(Collection<String> toolNames) {
		if (CollectionUtils.isNotEmpty(toolNames)) {
			StringBuilder sb = new StringBuilder();
			// The HashSet removes duplicate names but does not keep the caller's order. For
			// example, {x, y, x} is stored as "x,y" or "y,x".
			Set<String> toolNamesSet = new HashSet<String>(toolNames);
			for (String toolName : toolNamesSet) {
				sb.append(toolName).append(",");
			}
			// The collection is known to be non-empty, so at least one trailing comma exists and
			// is cut off here: "x,y," becomes "x,y".
			this.tools = sb.substring(0, sb.length() - 1);
		} else {
			this.tools = "";
		}
	}

	// A null or empty varargs array clears the tools. Any other array is handled by the collection
	// overload.
	public void setTools(String... toolsNames) {
		if (ArrayUtils.isNotEmpty(toolsNames)) {
			setTools(Arrays.asList(toolsNames));
		} else {
			this.tools = "";
		}
	}

	/**
	 * Equals using name and ldap server.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof LdapGroup)) {
			return false;
		}
		LdapGroup rhs = (LdapGroup) obj;

		// Both name and server must be non-null on this side. Two distinct groups with null names
		// are therefore never equal, even when they have the same server.
		return (name != null && name.equals(rhs.getName())
				&& ldapServer != null && ldapServer.equals(rhs.getLdapServer()));
	}

	/**
	 * Hash code using name and ldap server.
	 */
	@Override
	public int hashCode() {
		// The hash uses the same two fields as equals. LdapServer hashes only its id, so a group's
		// hash changes once its server receives an id.
		return Objects.hash(name, ldapServer);
	}

	@Override
	public String toString() {
		return "LdapGroup{id=" + id + ", name='" + name + '\'' + ", isAdmin="
				+ isAdmin + ", isExplicit=" + isExplicit + ", ldapServer="
				+ ldapServer + ", isEnabled=" + enabled + '}';
	}
}
