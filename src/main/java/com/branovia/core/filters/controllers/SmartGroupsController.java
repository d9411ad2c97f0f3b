/*
 * Serves a paged, searchable list of smart groups at /experimental/smart-groups. The paging
 * request and a JSON query string are combined into one query, SavedFilterService runs a scoped
 * search for SavedFilter records, and PageConverter wraps the result in a page whose items are
 * mapped by SmartGroupConverter.
 */
package com.branovia.core.filters.controllers;

import static org.springframework.web.bind.annotation.RequestMethod.GET;

import com.branovia.core.filters.entities.SmartGroupDto;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.dtos.PageDto;
import com.branovia.model.SavedFilter;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/smart-groups")
public final class SmartGroupsController {
    /**
     * Sort used when the request gives none, so results have a fixed order by default.
     */
    private static final String DEFAULT_SMART_GROUPS_SORT = "name:asc";

    @Autowired
    private PageConverter pageConverter;

    @Autowired
    private SavedFilterService savedFilterService;

    @Autowired
    private JsonQueryConverter jsonQueryConverter;

    @Autowired
    private SmartGroupConverter converter;

    /**
     * The query parameter defaults to "{}" when absent. An IOException raised while the query is
     * converted propagates out of the handler.
     */
    @RequestMapping(method = GET)
    public PageDto<SmartGroupDto> read(PageRequestDto pageRequest, @RequestParam(defaultValue = "{}", required = false) String query) throws IOException {
            // Only a null sort is replaced, so an empty sort string is kept. The default must be
            // set before toJsonQuery so that it reaches the built query.
            if (pageRequest.getSort() == null) {
                pageRequest.setSort(DEFAULT_SMART_GROUPS_SORT);
            }
            final SearchResult<SavedFilter> searchResult = savedFilterService.searchScoped(jsonQueryConverter.toJsonQuery(pageRequest, query));
            // Each SavedFilter in the search result is mapped to a SmartGroupDto, and
            // PageConverter builds the page around those items.
            return pageConverter.toDto(searchResult, from -> converter.toDto(from));
        }
}
