/*
 * Narrows a JsonQuery to what a user may see. Admins and holders of the global smart-group
 * permission get the query unchanged with allServers true. Any other user's scopes are collected;
 * when there are none, the saved filters named by the configured default scope are used instead.
 * The scopes' filters are OR-ed into the query, and their ids are returned in the ScopeBo.
 */
package com.branovia.core.filters.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.filters.entities.Scope;
import com.branovia.core.filters.entities.ScopeBo;
import com.branovia.core.security.utils.SignInProviderNew;
import com.branovia.model.AppUser;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.Permission;
import com.branovia.properties.BranoviaProperties;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.MongoStyleQueryUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class ScopeJsonQueryUtil {
    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;
    @Autowired
    private SignInProviderNew signInProvider;
    @Autowired
    AuthorizationService authorizationService;
    /**
     * Injected lazily, so Spring supplies a proxy here and resolves the real bean on first use.
     */
    @Autowired
    @Lazy
    private SavedFilterService savedFilterService;
    @Autowired
    private BranoviaProperties branoviaProperties;
    @Autowired
    private ScopeService scopeService;

    /**
     * Applies scoping for the logged-in user and keeps only the query, which is null when the user
     * has no visible scope.
     */
    public JsonQuery scope(JsonQuery query) {
        return scope(query, authorizationService.readLoggedInUser(), true).getJsonQuery();
    }

    public ScopeBo scope(JsonQuery query, AppUser appUser, boolean includeSavedFilterCriteria) {

        // Unscoped result: the query is returned as is and savedFilterIds is null.
        if (isSGAdmin(appUser)) {
            return new ScopeBo(query, null, true);
        }

        Collection<Scope> scopes = scopeService.read(appUser);

        // The default scope is used only when the user has none of their own. Scopes built here
        // carry no name, so they never set allServers. The collection returned by
        // scopeService.read must accept add.
        if(scopes.isEmpty() && !StringUtils.isEmpty(branoviaProperties.getDefaultScope())) {
            Collection<SavedFilter> defaultSavedFilters = savedFilterService
                    .readGlobalByNameUnsecured(branoviaProperties.getDefaultScope().trim());
            for(SavedFilter defaultSavedFilter: defaultSavedFilters) {
                scopes.add(new Scope().setFilter(defaultSavedFilter.getFilter()).setId(defaultSavedFilter.getId()));
            }

        }

        // Nothing visible: the query is null, the ids are null and allServers is false.
        if(scopes.isEmpty()) {
            return new ScopeBo(null, null, false); // Nothing is visible
        }

        Set<Long> savedFiltersIds = new HashSet<>();
        Set<String> scopeFilters = new HashSet<>();

        // The sets drop duplicates, so two scopes with the same filter text add only one OR
        // branch.
        scopes.forEach(s -> {
            savedFiltersIds.add(s.getId());
            scopeFilters.add(s.getFilter());
        });

        // For scope filters A and B, or(A, B) is added as a subquery to the caller's query in
        // place. When the flag is false, the query is left untouched but the ids are still
        // returned.
        if(includeSavedFilterCriteria) {
            String scopesUnionFilter = mongoStyleQueryUtil.or(scopeFilters.toArray(new String[0]));
            query.getFilter().addSubQueries(scopesUnionFilter);
        }

        // True only if some named scope is exactly the out-of-the-box saved filter; scopes with a
        // null name are skipped.
        boolean allServers = scopes.stream()
                .filter(s -> s.getName() != null)
                .anyMatch(s -> s.getName().equals(SavedFilterService.OOTB_SAVED_FILTER_NAME));

        return new ScopeBo(query, savedFiltersIds, allServers);
    }

    /**
     * A null user falls back to the logged-in user for the admin check. The permission check goes
     * through the sign-in provider and does not take the user.
     */
    public boolean isSGAdmin(AppUser appUser) {

        if (appUser == null) { // Get the logged in user
            appUser = authorizationService.readLoggedInUser();
        }

        return authorizationService.isAdmin(appUser) ||
                signInProvider.hasPermission(Permission.MANAGE_GLOBAL_SMART_GROUPS.name());
    }
}
