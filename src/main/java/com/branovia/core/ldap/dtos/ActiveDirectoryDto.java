/*
 * Carries LDAP directory settings between REST clients and LdapServerConverter. The id comes from
 * BaseDto, and every setter returns this so the converter can chain calls.
 */
package com.branovia.core.ldap.dtos;

import com.branovia.rest.dtos.BaseDto;

import java.util.List;

public class ActiveDirectoryDto extends BaseDto<ActiveDirectoryDto> {

    /**
     * Several hosts may serve one domain. They share the single port below.
     */
    private List<String> hosts;
    private String domain;
    private Integer port;
    private String user;
    /**
     * On the way out this holds the mask or null. On the way in it holds the plain password that
     * the converter secures.
     */
    private String password;
    private Boolean enabled;
    private Boolean ssl;
    /**
     * Maps to the entity's sslTrustAll flag.
     */
    private Boolean trustAllCertificates;

    /**
     * Base DNs stay null when the client leaves them out, and they are copied to the entity
     * unchanged.
     */
    private String usersBaseDn;
    private String groupsBaseDn;

    public List<String> getHosts() {
        return hosts;
    }

    public ActiveDirectoryDto setHosts(List<String> hosts) {
        this.hosts = hosts;
        return this;
    }

    public String getDomain() {
        return domain;
    }

    public ActiveDirectoryDto setDomain(String domain) {
        this.domain = domain;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public ActiveDirectoryDto setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getUser() {
        return user;
    }

    public ActiveDirectoryDto setUser(String user) {
        this.user = user;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public ActiveDirectoryDto setPassword(String password) {
        this.password = password;
        return this;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public ActiveDirectoryDto setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Boolean getSsl() {
        return ssl;
    }

    public ActiveDirectoryDto setSsl(Boolean ssl) {
        this.ssl = ssl;
        return this;
    }

    public Boolean getTrustAllCertificates() {
        return trustAllCertificates;
    }

    public ActiveDirectoryDto setTrustAllCertificates(Boolean trustAllCertificates) {
        this.trustAllCertificates = trustAllCertificates;
        return this;
    }

    /**
     * The password is printed only as a fixed mask or null. The base DNs are not printed at all.
     */
    @Override
    public String toString() {
        return "ActiveDirectoryDto{" +
                "hosts=" + hosts +
                ", domain='" + domain + '\'' +
                ", port=" + port +
                ", user='" + user + '\'' +
                ", password=" + (password == null ? null : "'****'") +
                ", enabled=" + enabled +
                ", ssl=" + ssl +
                ", trustAllCertificates=" + trustAllCertificates +
                '}';
    }

	public ActiveDirectoryDto setUsersBaseDn(String usersBaseDn) {
		this.usersBaseDn = usersBaseDn;
		return this;
	}

	public ActiveDirectoryDto setGroupsBaseDn(String groupsBaseDn) {
		this.groupsBaseDn = groupsBaseDn;
		return this;
	}

	public String getUsersBaseDn() {
		return usersBaseDn;
	}

	public String getGroupsBaseDn() {
		return groupsBaseDn;
	}
}
