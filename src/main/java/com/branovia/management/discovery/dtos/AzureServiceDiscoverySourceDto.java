/*
 * Request and response body for Azure discovery sources, with Lombok-generated accessors whose
 * setters return this for chaining.
 */
package com.branovia.management.discovery.dtos;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AzureServiceDiscoverySourceDto {
    private String name;
    private String subscriptionId;
    private Long certificateId;
    private String certificatePassword;
}
