/*
 * Carries a maintenance rule's fields, its MaintenanceWindow entity and a list of smart group name
 * and id pairs; Lombok generates accessors, equals, hashCode, toString and a builder for both
 * classes.
 */
package com.branovia.management.maintenancerule.bos;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import lombok.Builder;
import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
@Builder
public class MaintenanceRuleBo {
    private Long id;
    private Date modifyDate;
    private String name;
    private String description;
    private Boolean enabled;
    private Boolean editable;
    private Long affectedEndpointsCount;
    private Long affected;
    private MaintenanceWindow maintenanceWindow;
    private List<SmartGroupReflection> smartGroupsReflection;

    /**
     * Nested value holding only a smart group's name and id, built through its own builder.
     */
    @Data
    @Builder
    public static class SmartGroupReflection {
        private String name;
        private Long id;
    }
}
