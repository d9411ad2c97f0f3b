/*
 * Lists endpoint servers that match one query but not a second. Each query comes either from a
 * saved filter whose name matches case-insensitively or from smart group filter DTOs. The second
 * query runs first, and its matching ids are added to the first query as a "$nin" subquery before
 * the first query runs. The results are then paged into DTOs. Each DTO is flagged with whether
 * patching applies, judged by the endpoint's WSUS role, the current group name and OS support.
 */
package com.branovia.computergroups.services;

import com.branovia.computergroups.dtos.EndpointDto;
import com.branovia.computergroups.dtos.SmartGroupFilterDto;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.localization.services.Messages;
import com.branovia.dtos.PageDto;
import com.branovia.model.EndpointServer;
import com.branovia.model.SavedFilter;
import com.branovia.patchgovernance.entities.PgWsusServer;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.patchgovernance.services.PgWsusServerService;
import com.branovia.patchgovernance.services.SupportedOsForMgmtHelper;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EndpointServerFilterCompareUtil {
    private final PageConverter pageConverter;
    private final EndpointServerService endpointServerService;
    private final JsonQueryConverter jsonQueryConverter;
    private final SupportedOsForMgmtHelper supportedOsForMgmtHelper;
    private final SmartGroupFilterUtil filterUtil;
    private final SavedFilterService savedFilterService;
    private final PgWsusServerService pgWsusServerService;
    private final PgComputerService pgComputerService;

    @Autowired
    public EndpointServerFilterCompareUtil(
            PageConverter pageConverter,
            EndpointServerService endpointServerService,
            JsonQueryConverter jsonQueryConverter,
            SupportedOsForMgmtHelper supportedOsForMgmtHelper,
            SmartGroupFilterUtil filterUtil,
            SavedFilterService savedFilterService,
            PgWsusServerService pgWsusServerService,
            PgComputerService pgComputerService
    ) {
        this.pageConverter = pageConverter;
        this.endpointServerService = endpointServerService;
        this.jsonQueryConverter = jsonQueryConverter;
        this.supportedOsForMgmtHelper = supportedOsForMgmtHelper;
        this.filterUtil = filterUtil;
        this.savedFilterService = savedFilterService;
        this.pgWsusServerService = pgWsusServerService;
        this.pgComputerService = pgComputerService;
    }

    public SearchResult<EndpointServer> getEndpointServerSearchResult(
            PageRequestDto pageRequest,
            String name1,
            List<SmartGroupFilterDto> queryFilters1,
            String name2,
            List<SmartGroupFilterDto> queryFilters2
    ) {
        // Only this freshly built query carries pageRequest; a query loaded from a saved filter by
        // name1 is built from the stored filter alone. When queryFilters1 is null, "{}" replaces
        // the left part of the created pair.
        final JsonQuery query1 = getPersistedQueryOrCreate(name1, () -> {
            final Pair<String, String> queryPair = filterUtil.createQuery(queryFilters1);
            return jsonQueryConverter.toJsonQuery(pageRequest, queryFilters1 == null ? "{}" : queryPair.getLeft(), queryPair.getRight());
        });
        // With no queryFilters2, query2 stays null even if name2 is given, so nothing is excluded
        // from the first query.
        final JsonQuery query2 = queryFilters2 == null ? null : getPersistedQueryOrCreate(name2, () -> {
            final Pair<String, String> queryPair = filterUtil.createQuery(queryFilters2);
            return new JsonQuery(new Filter(queryPair.getLeft(), queryPair.getRight()));
        });

        return getEndpointServerQueryDiff(query1, query2);
    }

    private JsonQuery getPersistedQueryOrCreate(String name, Supplier<JsonQuery> create) {
        // A null or empty name skips the saved-filter lookup and builds the query from the
        // supplier.
        if (name == null || name.isEmpty()) {
            return create.get();
        }
        // The name is matched case-insensitively with $eq_nocase, and it is escaped first so a
        // quote cannot end the JSON string: a"b becomes a\"b.
        final List<SavedFilter> smartGroup = savedFilterService.search(new JsonQuery(new Filter("{\"name\":{\"$eq_nocase\":\"" + escapeJsonString(name) + "\"}}"))).getResults();
        if (smartGroup.isEmpty()) {
            return create.get();
        }
        // If several saved filters match, the first result's stored filter text is used as is.
        return new JsonQuery(new Filter(smartGroup.get(0).getFilter()));
    }

    // Escapes backslashes and quotes so the value stays a single JSON string literal
    private static String escapeJsonString(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // Returns the endpoints matching query1 that do not match query2
    public SearchResult<EndpointServer> getEndpointServerQueryDiff(
            JsonQuery query1,
            JsonQuery query2
    ) {
        if (query1 == null) {
            return SearchResult.empty();
        }
        if (query2 != null) {
            // Runs query2 and collects the id of every endpoint it returns.
            final List<Long> idsToExclude = endpointServerService.search(query2).getResults()
                    .stream()
                    .map(EndpointServer::getId)
                    .collect(Collectors.toList());
            // Without any ids to exclude, query1 is left unchanged rather than given an empty
            // list.
            if (!idsToExclude.isEmpty()) {
                // This mutates query1's filter in place; for ids 3 and 7 it appends
                // {"id":{"$nin":[3,7]}}. Calling again with the same query1 object appends another
                // subquery.
                query1.getFilter().addSubQueries(String.format("{\"id\":{\"$nin\":[%s]}}", StringUtils.join(idsToExclude, ",")));
            }
        }

        return endpointServerService.search(query1);

    }

    public PageDto<EndpointDto> convertToDto(SearchResult<EndpointServer> result, String currentGroupName) {
        // Loads all WSUS records once per page and keys them by endpoint server id, so each row
        // needs only a map lookup. Collectors.toMap throws IllegalStateException if two records
        // share an endpoint server id.
        final Map<Long, PgWsusServer> pgWsusServers = pgWsusServerService.readAll()
                .stream()
                .collect(Collectors.toMap(w -> w.getEndpointServer().getId(), Function.identity()))
                ;

        // pageConverter applies convertEp to each endpoint in the result, sharing the one WSUS
        // map.
        return pageConverter.toDto(result, e -> convertEp(e, pgWsusServers, currentGroupName));
    }

    public EndpointDto convertEp(EndpointServer ep, Map<Long, PgWsusServer> wsusMap, String currentGroupName) {
        final com.branovia.utils.Pair<Boolean, String> statusWithDescription = getStatusWithDescription(ep, wsusMap, currentGroupName);
        return new EndpointDto()
                .setId(ep.getId())
                .setName(ep.getName())
                .setIp(String.join(",", ep.getIps()))
                .setOs(ep.getOsName())
                .setSupportPatching(statusWithDescription.getFirst())
                .setPatchingStatusDescription(statusWithDescription.getSec())
                ;
    }

    /**
     * Checks run in a fixed order: the WSUS role decides first, then OS support. Only an endpoint
     * that passes both is reported as applicable.
     */
    private com.branovia.utils.Pair<Boolean, String> getStatusWithDescription(EndpointServer ep, Map<Long, PgWsusServer> wsusMap, String currentGroupName) {
        final PgWsusServer pgWsusServer = wsusMap.get(ep.getId());
        if (pgWsusServer != null) {
            // A WSUS server with no parent counts as applicable only inside the group named
            // exactly "WSUS Server". The match is case-sensitive, and a null group name is false.
            if (pgWsusServer.getParentWsus() == null) {
                return "WSUS Server".equals(currentGroupName) ?
                        com.branovia.utils.Pair.of(true, Messages.message("ep.sg.applicable.patching"))
                        : com.branovia.utils.Pair.of(false, Messages.message("ep.sg.dedicated.patching.wsus"));
            } else {
                // A WSUS server that has a parent is a replica and is applicable only in the group
                // named exactly "WSUS Replicas".
                return "WSUS Replicas".equals(currentGroupName) ?
                        com.branovia.utils.Pair.of(true, Messages.message("ep.sg.applicable.patching"))
                        : com.branovia.utils.Pair.of(false, Messages.message("ep.sg.dedicated.patching.wsus.replica"));
            }
        }
        // Endpoints that are not WSUS servers are rejected when their OS is not fully supported
        // for management.
        if (!supportedOsForMgmtHelper.isFullySupported(ep.getOsName())) {
            return com.branovia.utils.Pair.of(false, Messages.message("ep.sg.op.not.supported"));
        }

        return com.branovia.utils.Pair.of(true, Messages.message("ep.sg.applicable.patching"));
    }
}
