/*
 * Serves the experimental endpoint server API: aggregate counts, a server's tags, its
 * enterprise-readiness score, single and paged server reads, the list of OS names, and bulk tag
 * assignment. Each handler builds a Filter or JsonQuery, passes it to EndpointServerService (or
 * EnterpriseReadyService for readiness), and maps the result through the injected converters. Bulk
 * tag assignment relies on getFilter to turn the request body into a target filter.
 */
package com.branovia.core.endpoints.controllers;

import com.branovia.core.endpoints.dtos.EndpointAssignTagsDto;
import com.branovia.core.endpoints.dtos.ServerDto;
import com.branovia.core.endpoints.dtos.ServerStatisticsDto;
import com.branovia.core.endpoints.dtos.StatisticsByPowerDto;
import com.branovia.core.endpoints.services.EndpointServerCommonFilters;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.tags.dtos.TagDto;
import com.branovia.core.tags.utils.TagConverter;
import com.branovia.dtos.PageDto;
import com.branovia.management.compliance.readiness.services.EnterpriseReadyService;
import com.branovia.model.EndpointServer;
import com.branovia.model.Tag;
import com.branovia.patchgovernance.RequireAttentionHelper;
import com.branovia.queryengine.entities.FieldFacet;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;
import com.branovia.rest.dtos.SimpleDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityNotFoundException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * New (experimental) API for endpoint servers
 */
@RestController
@RequestMapping(value = "/experimental/servers")
public final class EndpointServerController {
    /**
     * Applied by readPage whenever the request carries no sort, so unsorted page requests come
     * back ordered by name ascending.
     */
    private static final String DEFAULT_SERVER_SORT = "name:asc";

    @Autowired private EndpointServerService endpointServerService;
    @Autowired private EndpointServerCommonFilters endpointServerCommonFilters;
    @Autowired private JsonQueryConverter jsonQueryConverter;
    @Autowired private PageConverter pageConverter;
    @Autowired private ServerConverter converter;
    @Autowired private EnterpriseReadyService enterpriseReadyService;
    @Autowired private TagConverter tagConverter;
    @Autowired private RequireAttentionHelper requireAttentionHelper;

    @RequestMapping(value = "statistics", method = RequestMethod.GET)
    public ServerStatisticsDto statistics() {
        // Each count is a separate service query; the empty JSON object filter counts every
        // server.
        long totalCount = endpointServerService.readNumberOfResults(new Filter("{}", new String[0]));
        long managedCount = endpointServerService.readNumberOfResults(endpointServerCommonFilters.managed());
        long onCount = endpointServerService.readNumberOfResults(endpointServerCommonFilters.poweredOn());
        long offCount = endpointServerService.readNumberOfResults(endpointServerCommonFilters.poweredOff());
        long onAndConnectedCount = endpointServerService.readNumberOfResults(endpointServerCommonFilters.branoviaOk());
        long onAndUnmanagedCount = endpointServerService.readNumberOfResults(endpointServerCommonFilters.unmanagedAndOn());
        long offAndUnmanagedCount = endpointServerService.readNumberOfResults(endpointServerCommonFilters.unmanagedAndOff());
        // The powered-off group's ok count is fixed at 0 rather than queried, so only the
        // powered-on group reports connected servers.
        return new ServerStatisticsDto()
                .setTotal(totalCount)
                .setManaged(managedCount)
                .setOn(new StatisticsByPowerDto()
                        .setTotal(onCount)
                        .setOk(onAndConnectedCount)
                        .setUnmanaged(onAndUnmanagedCount))
                .setOff(new StatisticsByPowerDto()
                        .setTotal(offCount)
                        .setOk(0L)
                        .setUnmanaged(offAndUnmanagedCount));
    }

    @RequestMapping(value = "/{id}/tags", method = RequestMethod.GET)
    public PageDto<TagDto> readTags(PageRequestDto pageRequest, @PathVariable Long id) {
        // Any sort is rejected with IllegalArgumentException; only page and size are passed on to
        // the service.
        if (pageRequest.getSort() != null) {
            throw new IllegalArgumentException("Tags sorting on server is not supported");
        }
        SearchResult<Tag> result = this.endpointServerService.readTags(id, pageRequest.getPage(), pageRequest.getSize());
        return pageConverter.toDto(result, tagConverter);
    }

    @PatchMapping(value = "/tags")
    public void assignTags(@RequestBody EndpointAssignTagsDto endpointAssignTagsDto) {
        // Null or empty tag lists become empty arrays, so the service always gets non-null arrays
        // to add and remove.
        final Long[] toAdd = CollectionUtils.isNotEmpty(endpointAssignTagsDto.getTagsToAdd())
                ? endpointAssignTagsDto.getTagsToAdd().toArray(new Long[0]) : new Long[0];
        final Long[] toRemove = CollectionUtils.isNotEmpty(endpointAssignTagsDto.getTagsToRemove())
                ? endpointAssignTagsDto.getTagsToRemove().toArray(new Long[0]) : new Long[0];

        // The filter is null when allEndpoints is not true and no ids are given. A missing
        // allEndpoints counts as false.
        this.endpointServerService.updateTags(getFilter(endpointAssignTagsDto), Boolean.TRUE.equals(endpointAssignTagsDto.getAllEndpoints()), toAdd, toRemove);
    }

    @RequestMapping(value = "/{id}/enterprise-readiness", method = RequestMethod.GET)
    public Map<String, Integer> readEnterpriseReadiness(@PathVariable Long id) {
        Integer score = enterpriseReadyService.read(id);
        Map<String, Integer> result = new HashMap<>();
        result.put("enterpriseReadiness", score);
        return result;
    }

    @RequestMapping(value = "/{id}", method = RequestMethod.GET)
    public ServerDto read(@PathVariable Long id) {
        SearchResult<EndpointServer> search = endpointServerService.search(new Long[]{id});
        // The search is by a single id, so zero results means the server does not exist; otherwise
        // the first result is returned.
        if (search.getTotalResults() == 0) {
            throw new EntityNotFoundException();
        }
        return converter.toDto(search.getResults().get(0));
    }

    @RequestMapping(method = RequestMethod.GET)
    public PageDto<ServerDto> readPage(PageRequestDto pageRequest, @RequestParam(defaultValue = "{}", required = false) String query) {
        if (pageRequest.getSort() == null) {
            pageRequest.setSort(DEFAULT_SERVER_SORT);
        }

        // The query parameter defaults to the empty JSON object, and JsonQueryConverter merges it
        // with the paging and sort settings.
        SearchResult<EndpointServer> searchResult = endpointServerService.search(jsonQueryConverter.toJsonQuery(pageRequest, query));
        return pageConverter.toDto(searchResult, from -> converter.toDto(from));
    }

    @RequestMapping(value = "/oss", method = RequestMethod.GET)
    public PageDto<SimpleDto> readOss() {
        // A limit of 0 asks for no servers, only the osFullName facet, whose value keys are the
        // distinct OS names.
        JsonQuery jsonQuery = JsonQuery.all().setLimit(0).addFacets("osFullName");
        SearchResult<EndpointServer> searchResult = endpointServerService.search(jsonQuery);
        List<String> oss = Collections.emptyList();
        // With no facet returned the list stays empty and the page reports a total of 0.
        if (!searchResult.getFieldFacets().isEmpty()) {
            // Null keys are dropped and the rest are turned to strings, de-duplicated and sorted
            // alphabetically.
            oss = searchResult.getFieldFacets().get(0).getValues().keySet().stream()
                    .filter(o -> o != null)
                    .map(Object::toString)
                    .distinct()
                    .sorted()
                    .collect(Collectors.toList());
        }

        List<SimpleDto> content = new ArrayList<>(oss.size());
        // Ids are positions in the sorted list starting at 1, for example names Linux and Windows
        // get ids 1 and 2, so an id shifts when the set of names changes.
        long i = 1;
        for (String os : oss) {
            SimpleDto dto = new SimpleDto()
                    .setDisplayName(os);
            content.add(dto
                    .setId(i++));
        }
        PageDto<SimpleDto> pageDto = new PageDto<>();
        pageDto.setTotal(content.size());
        pageDto.setContent(content);
        return pageDto;
    }

    private Filter getFilter(EndpointAssignTagsDto endpointAssignTagsDto) {
        final Boolean allEndpoints = endpointAssignTagsDto.getAllEndpoints();
        final List<Long> endpointIds = endpointAssignTagsDto.getEndpoints();

        Filter filter = null;

        // For allEndpoints, a non-blank query is rewritten by RequireAttentionHelper before use,
        // while a blank one targets all servers.
        if (Boolean.TRUE.equals(allEndpoints)) {
            if (StringUtils.isNotBlank(endpointAssignTagsDto.getQuery())) {
                String normalisedQuery = requireAttentionHelper.buildRequireAttentionQuery(endpointAssignTagsDto.getQuery());
                filter = new Filter(normalisedQuery, new String[0]);
            } else {
                filter = Filter.all();
            }
        }

        // Explicit ids replace any filter chosen above, even when allEndpoints is true; ids 3 and
        // 7 give {"id":{"$in":[3,7]}}.
        if (CollectionUtils.isNotEmpty(endpointIds)) {
            filter = new Filter(String.format("{\"id\":{\"$in\":[%s]}}", StringUtils.join(endpointIds, ",")), new String[0]);
        }

        // Null when allEndpoints is not true and no ids were given.
        return filter;
    }
}
