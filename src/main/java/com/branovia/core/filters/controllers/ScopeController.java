/*
 * Serves per-user scope endpoints under /v1/users/{userId}/scopes that add, remove and list the
 * scopes attached to a user. The user id arrives as a path string and is parsed to a long before
 * each call to ScopeService, so a non-numeric id makes Long.parseLong throw NumberFormatException
 * before the service is reached. Listing converts Scope entities to ScopeDto through
 * ScopeConverter.
 */
package com.branovia.core.filters.controllers;

import static org.springframework.http.HttpStatus.NO_CONTENT;
import static org.springframework.http.HttpStatus.OK;
import static org.springframework.web.bind.annotation.RequestMethod.DELETE;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;
import static org.springframework.web.bind.annotation.RequestMethod.PUT;

import com.branovia.core.filters.entities.Scope;
import com.branovia.core.filters.entities.ScopeDto;
import com.branovia.core.filters.services.ScopeService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/users")
public final class ScopeController {

    @Autowired
    private ScopeService scopeService;

    @Autowired
    private ScopeConverter converter;

    /**
     * POST and PUT both map to the same add call, so either verb attaches the scope named in the
     * body.
     */
    @RequestMapping(path = "/{userId}/scopes", method = { POST, PUT })
    @ResponseStatus(NO_CONTENT)
    public void createScope(@PathVariable String userId, @RequestBody ScopeDto scopeDto) {
        scopeService.addOnUser(Long.parseLong(userId), scopeDto.getName());
    }

    @RequestMapping(path = "/{userId}/scopes/{names}", method = DELETE)
    @ResponseStatus(NO_CONTENT)
    public void deleteScope(@PathVariable String userId, @PathVariable String names) {
        // Several scope names can be removed at once as a comma-separated segment, for example
        // "read,write" gives ["read","write"].
        scopeService.deleteFromUser(Long.parseLong(userId), names.split(","));
    }

    @RequestMapping(path = "/{userId}/scopes", method = GET)
    public ResponseEntity<Collection<ScopeDto>> getScopes(@PathVariable String userId) {

        // The result is returned with status 200, even when the collection is empty.
        final Collection<Scope> scopes = scopeService.readByUserId(Long.parseLong(userId));

        final Collection<ScopeDto> scopeDtos = converter.toScopeDtos(scopes);

        return new ResponseEntity<>(scopeDtos, OK);
    }

}
