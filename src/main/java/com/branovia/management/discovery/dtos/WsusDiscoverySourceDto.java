package com.branovia.management.discovery.dtos;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * WSUS source as the REST endpoints take and return it. Chained setters return this.
 */
@Data
@Accessors(chain = true)
public class WsusDiscoverySourceDto {
    private String name;
    private String hostName;
}
