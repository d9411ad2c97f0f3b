/*
 * Holds the Active Directory connection settings of a discovery source as a client-side data
 * object: host, port, domain, credentials, SSL flags, base DN and query. Every setter returns the
 * same instance, so values can be chained onto a constructor call, and getDiscoverySourceType
 * always reports AD. Id and name live in the parent class and are set through its setters.
 */
package com.branovia.management.discovery.gwt.entities;

import com.branovia.model.shared.DiscoverySourceType;

public class CActiveDirectoryDiscoverySource extends AbstractDiscoverySource {

    private String host;
    private String userName;
    private String password;
    private String domain;
    /**
     * A primitive, so an object that never had setPort called reports 0 rather than an absent
     * value.
     */
    private int port;
    /**
     * Boxed, unlike port, so each of the two SSL flags is null when unset; callers that unbox
     * isSsl or isSslTrustAll must handle that case.
     */
    private Boolean ssl;
    private Boolean sslTrustAll;
    private String baseDn;
    private String query;

    /**
     * Assigns id and name through the inherited setters instead of a parent constructor; all other
     * fields keep their defaults until chained setters fill them.
     */
    public CActiveDirectoryDiscoverySource(Long id, String name) {
        setId(id);
        setName(name);
    }

    public CActiveDirectoryDiscoverySource() {
    }

    @Override
    public DiscoverySourceType getDiscoverySourceType() {
        return DiscoverySourceType.AD;
    }

    public CActiveDirectoryDiscoverySource setHost(String host) {
        this.host = host;
        return this;
    }

    public CActiveDirectoryDiscoverySource setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public CActiveDirectoryDiscoverySource setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getHost() {
        return host;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    public CActiveDirectoryDiscoverySource setDomain(String domain) {
        this.domain = domain;
        return this;
    }

    public int getPort() {
        return port;
    }

    public CActiveDirectoryDiscoverySource setPort(int port) {
        this.port = port;
        return this;
    }

    public Boolean isSsl() {
        return ssl;
    }

    public CActiveDirectoryDiscoverySource setSsl(Boolean ssl) {
        this.ssl = ssl;
        return this;
    }

    public Boolean isSslTrustAll() {
        return sslTrustAll;
    }

    public CActiveDirectoryDiscoverySource setSslTrustAll(Boolean sslTrustAll) {
        this.sslTrustAll = sslTrustAll;
        return this;
    }

    public String getBaseDn() {
        return baseDn;
    }

    public CActiveDirectoryDiscoverySource setBaseDn(String baseDn) {
        this.baseDn = baseDn;
        return this;
    }

    public String getQuery() {
        return query;
    }

    public CActiveDirectoryDiscoverySource setQuery(String query) {
        this.query = query;
        return this;
    }
}
