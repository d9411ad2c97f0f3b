package com.branovia.management.discovery.dtos;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * vCenter source as the v1 REST endpoints take and return it. Chained setters return this.
 */
@Data
@Accessors(chain = true)
public class VCenterDiscoverySourceDto {
    private String name;
    private String host;
    private String userName;
    private String password;
    private Integer callRateLimit;
}
