/*
 * Converts Scope entities into ScopeDto objects, singly or for a whole collection, for the scope
 * listing endpoint.
 */
package com.branovia.core.filters.controllers;

import com.branovia.core.filters.entities.Scope;
import com.branovia.core.filters.entities.ScopeDto;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class ScopeConverter {

    public Collection<ScopeDto> toScopeDtos(Collection<Scope> scopes) {
        // The list is sized to the input and keeps its iteration order.
        final Collection<ScopeDto> scopeDtos = new ArrayList<>(scopes.size());
        for (final Scope scope : scopes) {
            scopeDtos.add(toScopeDto(scope));
        }
        return scopeDtos;
    }

    /**
     * Only the name is copied to the DTO.
     */
    public ScopeDto toScopeDto(Scope scope) {
        final ScopeDto scopeDto = new ScopeDto();
        scopeDto.setName(scope.getName());
        return scopeDto;
    }

}
