package com.branovia.management.discovery.dtos;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Azure resource manager source as the REST endpoints take and return it. Chained setters return
 * this.
 */
@Data
@Accessors(chain = true)
public class AzureResourceDiscoveryServiceDto {
    private String name;
    private String tenantId;
    private String subscriptionId;
    private String clientId;
    private String clientSecret;
}
