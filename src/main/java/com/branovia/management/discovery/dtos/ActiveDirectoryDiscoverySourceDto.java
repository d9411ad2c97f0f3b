package com.branovia.management.discovery.dtos;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Active Directory source as the REST endpoints take and return it. Chained setters return this.
 */
@Data
@Accessors(chain = true)
public class ActiveDirectoryDiscoverySourceDto {
    private String name;
    private String hostname;
    private String domain;
    private Integer port;
    private String username;
    private String password;
    private Boolean ssl;
    private Boolean sslTrustAll;
    private String baseDn;
    private String query;
}
