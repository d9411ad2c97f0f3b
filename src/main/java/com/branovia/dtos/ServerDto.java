/*
 * Read-only view of a server: a name, a host name and a list of IP strings. No setter or
 * constructor in this class assigns the fields.
 */
package com.branovia.dtos;

import java.util.List;

public final class ServerDto extends BaseDto<ServerDto> {

    private String name;
    private String hostName;
    private List<String> ips;

    public String getName() {
        return name;
    }

    public String getHostName() {
        return hostName;
    }

    public List<String> getIps() {
        return ips;
    }

    @Override
    public String toString() {
        // Quotes name and hostName; ips is printed through List.toString, and any unset field
        // prints as null.
        return "ServerDto{" +
                "name='" + name + '\'' +
                ", hostName='" + hostName + '\'' +
                ", ips=" + ips +
                '}';
    }
}
