/*
 * Holds one imported row that ties a tag name to a server. The server is identified by server
 * name, host name and a single IP, any of which may be set. Setters return this so a record can be
 * filled in one chained expression.
 */
package com.branovia.core.endpoints.entities;

public class ImportedTagRecord {

    private String tagName;

    private String serverName;

    private String hostName;

    private String ip;

    public String getTagName() {
        return tagName;
    }

    public ImportedTagRecord setTagName(String tagName) {
        this.tagName = tagName;
        return this;
    }

    public String getServerName() {
        return serverName;
    }

    public ImportedTagRecord setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public String getHostName() {
        return hostName;
    }

    public ImportedTagRecord setHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public String getIp() {
        return ip;
    }

    public ImportedTagRecord setIp(String ip) {
        this.ip = ip;
        return this;
    }
}
