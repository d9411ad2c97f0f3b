/*
 * Saves, looks up by saved-filter names and deletes GwtColumnFilter records, and lists smart
 * groups in simple form whose saved filters filter by tag names.
 */
package com.branovia.core.filters.services;

import com.branovia.core.filters.services.dto.SmartGroupSimpleDto;
import com.branovia.model.GwtColumnFilter;

import java.util.List;

public interface GwtColumnFilterService {

	void save(GwtColumnFilter... gwtColumnFilters);

	List<GwtColumnFilter> readBySavedFilterNames(String... names);

	void delete(List<GwtColumnFilter> filters);

	List<SmartGroupSimpleDto> getFiltersFromSavedFilterWithFilterByTagNames();

}
