/*
 * Looks up global saved filters by name for callers holding the MANAGE_GLOBAL_SMART_GROUPS
 * authority. The verifying lookup builds on the plain lookup and fails when fewer filters come
 * back than distinct names were asked for.
 */
package com.branovia.core.filters.services;

import com.branovia.core.filters.repositories.SavedFilterRepository;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SavedFilterReadGlobalServiceImpl implements SavedFilterReadGlobalService {

    @Autowired
    private SavedFilterRepository savedFilterRepository;

    /**
     * Return all global smart groups matching names
     */
    @Override
    @PreAuthorize("hasAuthority('MANAGE_GLOBAL_SMART_GROUPS')")
    @Transactional(readOnly = true)
    public Collection<SavedFilter> readGlobalByName(String... names) {
        // Starting from an empty list makes a null or empty name array return without querying.
        Collection<SavedFilter> result = Collections.emptyList();
        if (ArrayUtils.isNotEmpty(names)) {
            // Only filters of type GLOBAL match, so a name used only by other filter types is not
            // returned.
            result = savedFilterRepository.findByTypeAndNameIn(
                    SavedFilterType.GLOBAL,
                    Arrays.asList(names));
        }
        return result;
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_GLOBAL_SMART_GROUPS')")
    @Transactional(readOnly = true)
    public Collection<SavedFilter> readGlobalByNameAndVerifyExistence(String... names) {
        // Example: for names a, b, a there are two distinct names, so if only a exists the size 1
        // is below 2 and the call throws.
        Collection<SavedFilter> savedFilters = readGlobalByName(names);
        // Repeated names are counted once, since each stored name is returned once. An
        // empty array returns an empty result.
        if (savedFilters.size() < new HashSet<>(Arrays.asList(names)).size()) {
            throw new IllegalArgumentException(Messages.message("service_not_existing_saved_filter"));
        }
        return savedFilters;
    }
}
