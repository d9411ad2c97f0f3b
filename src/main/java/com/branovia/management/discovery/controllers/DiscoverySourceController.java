/*
 * Serves the operations common to all discovery sources under both /experimental/discovery-sources
 * and /discovery-sources/v1: a paged, filtered listing plus activate, deactivate and delete by id.
 * Listing builds a JSON query from the page request and query string and runs it through
 * DiscoverySourceService. It then wraps the results in a PageDto, converting each source with
 * DiscoverySourceConvertor. Unlike the per-type controllers, these handlers neither call
 * ModelChangeInformer nor publish events themselves.
 */
package com.branovia.management.discovery.controllers;

import com.branovia.dtos.PageDto;
import com.branovia.management.discovery.convertors.DiscoverySourceConvertor;
import com.branovia.management.discovery.dtos.DiscoverySourceDto;
import com.branovia.management.discovery.services.DiscoverySourceService;
import com.branovia.model.DiscoverySource;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping({"/experimental/discovery-sources", "/discovery-sources/v1"})
public final class DiscoverySourceController {

    // Sort used when the page request has none.
    public static final String DEFAULT_SERVER_SORT = "name:asc";

    @Autowired
    private JsonQueryConverter jsonQueryConverter;
    @Autowired
    private PageConverter pageConverter;
    @Autowired
    private DiscoverySourceService discoverySourceService;
    @Autowired
    private DiscoverySourceConvertor convertor;

    // The query parameter defaults to "{}" when absent. A missing sort is written into pageRequest
    // before conversion, so the default ends up in the JSON query used for the search.
    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<PageDto<DiscoverySourceDto>> readPage(PageRequestDto pageRequest, @RequestParam(defaultValue = "{}", required = false) String query) {

        if (pageRequest.getSort() == null) {
            pageRequest.setSort(DEFAULT_SERVER_SORT);
        }

        SearchResult<DiscoverySource> searchResult = discoverySourceService.search(jsonQueryConverter.toJsonQuery(pageRequest, query));

        PageDto<DiscoverySourceDto> pageDto = pageConverter.toDto(searchResult, from -> convertor.discoverySourceDto(from));

        return new ResponseEntity<>(pageDto, HttpStatus.OK);
    }

    // Activate, deactivate and delete only forward the id to DiscoverySourceService and return no
    // body, so any error for an unknown id comes from that service.
    @PatchMapping("/activate/{id}")
    public void activateDiscoverySource(@PathVariable Long id) {
        discoverySourceService.activate(id);
    }

    @PatchMapping("/deactivate/{id}")
    public void deactivateDiscoverySource(@PathVariable Long id) {
        discoverySourceService.deactivate(id);
    }

    @DeleteMapping("/{id}")
    public void deleteDiscoverySource(@PathVariable Long id) {
        discoverySourceService.delete(id);
    }
}
