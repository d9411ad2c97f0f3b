/*
 * Copies the name and filter text of model SavedFilter objects into SavedFilterDto instances for
 * the saved-filter endpoints, either one at a time or for a whole collection.
 */
package com.branovia.core.filters.controllers;

import com.branovia.core.filters.entities.SavedFilterDto;
import com.branovia.model.SavedFilter;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class SavedFilterConverter {
    public SavedFilterDto toSavedFilterDto(SavedFilter savedFilter) {
        final SavedFilterDto savedFilterDto = new SavedFilterDto();
        // setName returns the DTO, which lets setFilter be chained on the same object.
        savedFilterDto.setName(savedFilter.getName())
                .setFilter(savedFilter.getFilter());
        return savedFilterDto;
    }

    public Collection<SavedFilterDto> toSavedFilterDtos(Collection<SavedFilter> savedFilters) {
        // The list is sized to the input and keeps its iteration order. An empty input gives an
        // empty list.
        final Collection<SavedFilterDto> savedFilterDtos = new ArrayList<>(savedFilters.size());
        for (final SavedFilter savedFilter : savedFilters) {
            savedFilterDtos.add(toSavedFilterDto(savedFilter));
        }
        return savedFilterDtos;
    }

}
