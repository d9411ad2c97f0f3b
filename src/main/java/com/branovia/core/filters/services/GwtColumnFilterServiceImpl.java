/*
 * Wraps the column filter repository in transactional service calls. It saves a batch of column
 * filters and flushes it, reads filters by saved filter names after checking those names, and
 * deletes a given list. It also turns the repository's tag-name saved filter rows into smart group
 * name and filter pairs. Writes run in transactions and the two reads in read-only ones.
 */
package com.branovia.core.filters.services;

import com.branovia.core.filters.repositories.GwtColumnFilterRepository;
import com.branovia.core.filters.services.dto.SmartGroupSimpleDto;
import com.branovia.model.GwtColumnFilter;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GwtColumnFilterServiceImpl implements GwtColumnFilterService {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private GwtColumnFilterRepository columnFilterRepository;

    @Override
    @PermitAll
    @Transactional
    public void save(GwtColumnFilter... columnFilters) {
        // A null or empty array is skipped, with no repository call or log line.
        if (ArrayUtils.isNotEmpty(columnFilters)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Creating " + columnFilters.length + " column filters");
            }
            // Flushing sends the inserts or updates to the database inside this call rather than
            // at commit.
            columnFilterRepository.saveAllAndFlush(Arrays.asList(columnFilters));
        }
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<GwtColumnFilter> readBySavedFilterNames(String... savedFilters) {
        // Unlike save, a null or empty array or any null element throws IllegalArgumentException
        // here.
        Validate.notEmpty(savedFilters, "Saved filters names arrays is empty");
        Validate.noNullElements(savedFilters, "Saved filter name cannot be null");
        return columnFilterRepository.findBySavedFilterNameIn(savedFilters);
    }

    @Override
    @PermitAll
    @Transactional
    public void delete(List<GwtColumnFilter> columnFilters) {
        columnFilterRepository.deleteAll(columnFilters);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<SmartGroupSimpleDto> getFiltersFromSavedFilterWithFilterByTagNames() {
        // Copies each row's name and filter into a new SmartGroupSimpleDto from the services dto
        // package.
        return columnFilterRepository.findBySavedFilterWithTagNames().stream().map(dto -> new SmartGroupSimpleDto(dto.getSmartGroupName(), dto.getSmartGroupFilter())).collect(Collectors.toList());
    }
}
