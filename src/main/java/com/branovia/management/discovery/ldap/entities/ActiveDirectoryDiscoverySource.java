/*
 * JPA entity holding the connection settings for one Active Directory source: host, domain, port,
 * account, password, SSL flags, base DN and query. It extends DiscoverySource and is stored under
 * discriminator ACTIVE_DIRECTORY, with its own columns in ACTIVE_DIRECTORY_DISCOVERY_SOURCES.
 * Every setter returns this, so settings can be chained in one expression.
 */
package com.branovia.management.discovery.ldap.entities;

import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.DiscoverySource;
import com.branovia.model.shared.DiscoverySourceType;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "ACTIVE_DIRECTORY_DISCOVERY_SOURCES")
@DiscriminatorValue("ACTIVE_DIRECTORY")
public class ActiveDirectoryDiscoverySource extends DiscoverySource {

    @Column(name = "HOSTNAME")
    private String hostname;

    @Column(name = "DOMAIN")
    private String domain;

    @Column(name = "PORT")
    private Integer port;

    @Column(name = "USERNAME")
    private String userName;

    /**
     * SecureString is embedded, so its columns sit in this table rather than in a table of their
     * own.
     */
    @Embedded
    private SecureString password;

    /**
     * Both SSL flags are Boolean objects and may be null, so code that unboxes them needs a null
     * check first.
     */
    @Column(name = "SSL")
    private Boolean ssl;

    @Column(name = "SSL_TRUST_ALL")
    private Boolean sslTrustAll;

    @Column(name = "BASE_DN")
    private String baseDn;

    @Column(name = "QUERY")
    private String query;




    public String getHostname() {
        return hostname;
    }

    public ActiveDirectoryDiscoverySource setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public String getDomain() {
        return domain;
    }

    public ActiveDirectoryDiscoverySource setDomain(String domain) {
        this.domain = domain;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public ActiveDirectoryDiscoverySource setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public ActiveDirectoryDiscoverySource setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public SecureString getPassword() {
        return password;
    }

    public ActiveDirectoryDiscoverySource setPassword(SecureString password) {
        this.password = password;
        return this;
    }

    public String getBaseDn() {
        return baseDn;
    }

    /**
     * The parameter is named domainRoot but it sets baseDn, and the service's create method uses
     * the same name for this value.
     */
    public ActiveDirectoryDiscoverySource setBaseDn(String domainRoot) {
        this.baseDn = domainRoot;
        return this;
    }

    public String getQuery() {
        return query;
    }

    public ActiveDirectoryDiscoverySource setQuery(String query) {
        this.query = query;
        return this;
    }

    public Boolean getSsl() {
        return ssl;
    }

    public ActiveDirectoryDiscoverySource setSsl(Boolean ssl) {
        this.ssl = ssl;
        return this;
    }

    public Boolean getSslTrustAll() {
        return sslTrustAll;
    }

    /**
     * This sets sslTrustAll, but the parameter and the service methods call the same setting
     * sslSelfSignCertificate.
     */
    public ActiveDirectoryDiscoverySource setSslTrustAll(Boolean sslSelfSignCertificate) {
        this.sslTrustAll = sslSelfSignCertificate;
        return this;
    }

    @Override
    public DiscoverySourceType getType() {
        return DiscoverySourceType.AD;
    }

    @Override
    public String getObjectDescription() {
        // For example, name Corp and user name svc give "AD Corp (svc)", and a null user name
        // prints as "null".
        return String.format("%s %s (%s)", "AD", getName(), getUserName());
    }
}
