/*
 * Lombok generates accessors, equals, hashCode and toString. Setters return this, and the nested
 * creator and updater user type works the same way.
 */
package com.branovia.core.filters.services.dto;

import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilterType;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * A saved filter as the smart group report shows it.
 */
@Data
@Accessors(chain = true)
public class SavedFilterForSmartGroupDto {
    private Long id;
    private String name;
    private String description;
    private String filter;
    private Boolean isForPatching;
    private SavedFilterType type;
    private GroupStatus status;
    private AppUserDto creator;
    private AppUserDto updatedBy;
    private List<Long> computerGroupIds;
    private boolean scoped;
    /**
     * Excluded from equals and hashCode, as is the status map below, so two instances that differ
     * only in these two fields still compare equal and hash alike.
     */
    @EqualsAndHashCode.Exclude
    private boolean inActivatedRp;
    @EqualsAndHashCode.Exclude
    private Map<GroupStatus, Long> groupStatusMap;

    @Data
    @Accessors(chain = true)
    public static class AppUserDto {
        private Long appUserId;
        private String username;
        private String firstName;
        private String lastName;
    }
}
