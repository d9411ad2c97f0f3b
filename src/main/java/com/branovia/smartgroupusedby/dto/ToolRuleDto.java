/*
 * Holds a name and a toolName; Lombok generates accessors, equality and both constructors.
 */
package com.branovia.smartgroupusedby.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ToolRuleDto {
    private String name;
    private String toolName;
}
