/*
 * Holds the connection settings of one LDAP or AD server used for authentication: domain, hosts,
 * port, SSL flags, bind user name and embedded secure password, and the base DNs for users and
 * groups. Several hostnames are joined into one comma-separated column on write and split again on
 * read. Setters return the instance for chaining. Identity rests on the id alone, which
 * LdapGroup's equality depends on.
 */
package com.branovia.model;

import com.branovia.management.securestrings.entities.SecureString;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Equivalent to one Ldap/AD server that can be used for ldap authentication.
 */
@Entity
@Table(name = "LDAP_SERVER")
@SequenceGenerator(name = "LDAP_SERVER_SEQ", allocationSize = 500)
public class LdapServer extends BaseEntity {

	/**
	 * Used to separate list of hostnames to list.
	 */
	private static final String HOSTNAME_SEPARATOR = ",";

	/**
	 * Default serial version id.
	 */
	private static final long serialVersionUID = 8788395431467148144L;

	@Id
	@GeneratedValue(generator = "LDAP_SERVER_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	@Column(name = "DOMAIN")
	private String domain;

	/**
	 * The hosts are kept as one comma-joined string. The setters store null, not an empty string,
	 * when no hosts are given.
	 */
	@Column(name = "HOSTS")
	private String hosts;

	@Column(name = "PORT")
	private Integer port;

	@Column(name = "ENABLED")
	private Boolean enabled;

	@Column(name = "SSL")
	private Boolean ssl;

	@Column(name = "SSL_TRUST_ALL")
	private Boolean sslTrustAll;

	@Column(name = "USERNAME")
	private String userName;

	@Column(name = "USERS_BASE_DN")
	private String usersBaseDn;

	@Column(name = "GROUPS_BASE_DN")
	private String groupsBaseDn;

	/**
	 * The SecureString's columns are embedded in LDAP_SERVER. toString leaves the password out.
	 */
	@Embedded
	private SecureString password;

	public Long getId() {
		return id;
	}

	public LdapServer setId(Long id) {
		this.id = id;
		return this;
	}

	public String getDomain() {
		return domain;
	}

	public LdapServer setDomain(String domain) {
		this.domain = domain;
		return this;
	}

	public LdapServer setHosts(String... hosts) {
		if (ArrayUtils.isNotEmpty(hosts)) {
			// StringUtils.join puts the separator between elements, so ["h1", "h2"] becomes
			// "h1,h2".
			this.hosts = StringUtils.join(hosts, HOSTNAME_SEPARATOR);
		} else {
			this.hosts = null;
		}
		return this;
	}

	/**
	 * A null or empty list clears the hosts to null, following the same rule as the varargs
	 * overload.
	 */
	public LdapServer setHosts(List<String> hosts) {
		if (CollectionUtils.isNotEmpty(hosts)) {
			this.hosts = StringUtils.join(hosts, HOSTNAME_SEPARATOR);
		} else {
			this.hosts = null;
		}
		return this;
	}

	public List<String> getHosts() {
		List<String> result = Collections.emptyList();
		if (StringUtils.isNotBlank(hosts)) {
			// String.split drops trailing empty parts but keeps inner ones: "h1,,h2," gives [h1,
			// "", h2]. The list from Arrays.asList is fixed-size, so adding or removing elements
			// throws UnsupportedOperationException. Entries are not trimmed.
			result = Arrays.asList(hosts.split(HOSTNAME_SEPARATOR));
		}
		return result;
	}

	public Integer getPort() {
		return port;
	}

	public LdapServer setPort(Integer port) {
		this.port = port;
		return this;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public LdapServer setEnabled(Boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public Boolean getSsl() {
		return ssl;
	}

	public LdapServer setSsl(Boolean ssl) {
		this.ssl = ssl;
		return this;
	}

	public Boolean getSslTrustAll() {
		return sslTrustAll;
	}

	public LdapServer setSslTrustAll(Boolean sslTrustAll) {
		this.sslTrustAll = sslTrustAll;
		return this;
	}

	public String getUserName() {
		return userName;
	}

	public LdapServer setUserName(String userName) {
		this.userName = userName;
		return this;
	}

	public SecureString getPassword() {
		return password;
	}

	public LdapServer setPassword(SecureString password) {
		this.password = password;
		return this;
	}

	public LdapServer setUsersBaseDn(String baseDn) {
		this.usersBaseDn = baseDn;
		return this;
	}

	public String getUsersBaseDn() {
		return usersBaseDn;
	}

	public LdapServer setGroupsBaseDn(String query) {
		this.groupsBaseDn = query;
		return this;
	}

	public String getGroupsBaseDn() {
		return groupsBaseDn;
	}

	/**
	 * Equals only using the value of id.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof LdapServer)) {
			return false;
		}
		LdapServer that = (LdapServer) obj;
		// Only ids are compared. Objects.equals treats two null ids as equal, so two unsaved
		// servers count as the same server.
		return Objects.equals(id, that.id);
	}

	/**
	 * Hash code using value of id.
	 */
	@Override
	public int hashCode() {
		// The hash uses the id alone, which keeps it consistent with equals.
		return Objects.hash(id);
	}

	@Override
	public String toString() {
		// The raw hosts column is printed as stored, for example "svc@corp (h1,h2)". It shows
		// "null" where a field is unset.
		return this.userName + "@" + this.domain + " (" + this.hosts + ")";
	}

}
