/*
 * Spring Data JPA repository for GwtColumnFilter rows. It finds them by the name of their saved
 * filter and lists the tag-name column filters of each saved filter.
 */
package com.branovia.core.filters.repositories;

import com.branovia.core.filters.repositories.dto.SmartGroupSimpleDto;
import com.branovia.model.GwtColumnFilter;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface GwtColumnFilterRepository extends JpaRepository<GwtColumnFilter, Long> {
    /**
     * The varargs names bind to ?1 as a list for the IN clause, so one call can match several
     * saved filters.
     */
    @Query("select c from GwtColumnFilter c where c.savedFilter.name in ?1")
    List<GwtColumnFilter> findBySavedFilterNameIn(String... savedFilterNames);

    /**
     * Restricted to the column whose key is 'source,tagName'; each row pairs the saved filter's
     * name with the filter value's JSON, and a saved filter with several such column filters
     * yields several rows.
     */
    @Query("select new com.branovia.core.filters.repositories.dto.SmartGroupSimpleDto(s.name, gwt.filterValueAsJson) from GwtColumnFilter gwt join gwt.column c join gwt.savedFilter s where c.key = 'source,tagName'")
    List<SmartGroupSimpleDto> findBySavedFilterWithTagNames();
}
