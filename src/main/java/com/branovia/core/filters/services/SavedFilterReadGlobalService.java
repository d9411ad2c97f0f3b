/*
 * Reads global saved filters by one or more names; the second variant also verifies that the named
 * filters exist.
 */
package com.branovia.core.filters.services;

import com.branovia.model.SavedFilter;

import java.util.Collection;

public interface SavedFilterReadGlobalService {
	Collection<SavedFilter> readGlobalByName(String... name);

	Collection<SavedFilter> readGlobalByNameAndVerifyExistence(String... name);
}
