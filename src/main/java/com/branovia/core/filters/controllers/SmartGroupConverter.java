/*
 * Maps a SavedFilter to a SmartGroupDto by copying its id and using its name as the display name.
 */
package com.branovia.core.filters.controllers;

import com.branovia.core.filters.entities.SmartGroupDto;
import com.branovia.model.SavedFilter;

import org.springframework.stereotype.Component;

@Component
public class SmartGroupConverter {
    public SmartGroupDto toDto(SavedFilter savedFilter) {
        return new SmartGroupDto()
                .setId(savedFilter.getId())
                .setDisplayName(savedFilter.getName());
    }
}
