package com.branovia.management.discovery.dtos;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An uploaded Azure management certificate: its id (taken as certificateId by the source
 * endpoints) and file name. Chained setters return this.
 */
@Data
@Accessors(chain = true)
public class AzureCertificateDto {
    private Long id;
    private String name;
}
