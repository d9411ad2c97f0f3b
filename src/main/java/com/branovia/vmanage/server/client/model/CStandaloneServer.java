/*
 * Holds the connection and identity data for one standalone server: its IP address, host name,
 * operating system details and credentials, on top of whatever CBaseEntity carries. Each field is
 * set and read through a plain getter and setter with no checks.
 */
package com.branovia.vmanage.server.client.model;

import com.branovia.model.shared.OsInfo;

public class CStandaloneServer extends CBaseEntity {

    private static final long serialVersionUID = 1L;

    private OsInfo osInfo;

    private String ipAddress;

    private String hostName;

    /**
     * Kept apart from osInfo, and nothing here derives one from the other, so callers set both.
     */
    private String osFullName;

    private CCredentials cCredentials;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getOsFullName() {
        return osFullName;
    }

    public void setOsFullName(String osFullName) {
        this.osFullName = osFullName;
    }

    public CCredentials getCredentials() {
        return cCredentials;
    }

    public void setCredentials( CCredentials cCredentials ) {
        this.cCredentials = cCredentials;
    }

    public void setOsInfo( OsInfo osInfo ) {
        this.osInfo = osInfo;
    }

    public OsInfo getOsInfo() {
        return osInfo;
    }
}
