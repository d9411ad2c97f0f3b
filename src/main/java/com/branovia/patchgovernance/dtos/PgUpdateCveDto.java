/*
 * Holds one CVE name, with Lombok-generated chained accessors.
 */
package com.branovia.patchgovernance.dtos;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class PgUpdateCveDto {
    private String cveName;
}
