/*
 * Lombok generates accessors, equals, hashCode and toString; setters return this, so calls can be
 * chained.
 */
package com.branovia.core.users.dtos;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class LDapGroupDto {
    private Long ldapGroupId;
    private String name;
    private String domain;
    private boolean enabled;
}
