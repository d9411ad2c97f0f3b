/*
 * Serves a GET request that returns one page of the tool installations on a single server, merging
 * virtual installation rows and native installation rows into one list. It builds two queries from
 * the server id: a paged, sorted one used for both installation searches, and an unpaged one that
 * loads every stored tool state of the server. The same query object runs the virtual search first
 * and is then shifted to run the native search, so the two calls must stay in that order. Each row
 * is then converted with its stored tool state by tool name, or with one calculated on the spot
 * when none is stored.
 */
package com.branovia.core.installations.controllers;

import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.installations.dtos.ToolInstallationDto;
import com.branovia.core.installations.services.NativeInstallationService;
import com.branovia.core.installations.services.VirtualInstallationService;
import com.branovia.dtos.PageDto;
import com.branovia.management.compliance.exceptions.services.ComplianceExceptionService;
import com.branovia.management.compliance.rules.entities.ComplianceSeverity;
import com.branovia.model.EndpointNativeAgent;
import com.branovia.model.EndpointVagent;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.dtos.PageRequestDto;
import com.branovia.tools.overview.entities.EndpointToolState;
import com.branovia.tools.overview.entities.StatesForEndpointToolStateCalculation;
import com.branovia.tools.overview.entities.ToolState;
import com.branovia.tools.overview.helpers.EndpointToolStateCalculator;
import com.branovia.tools.overview.services.EndpointToolStateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lists the virtual and native tools installed on a specific server
 *
 */

@RestController
@RequestMapping(value = "/experimental/servers")
public final class EndpointInstallationController {

    /**
     * Applied only when the caller sends no sort: ascending by tool name.
     */
    private static final String DEFAULT_INSTALLATIONS_SORT = "managementToolName:asc";

    /**
     * Matches on server id alone with no paging, so every stored tool state of the server is
     * loaded whatever page is asked for.
     */
    private static final String SEARCH_BY_SERVER_ID_QUERY_TEMPLATE = "{\"serverId\":%d}";
    /**
     * Also drops rows whose tool name is vlink or whose status is PACKAGE, so those rows neither
     * appear nor count in the totals.
     */
    private static final String SEARCH_BY_SERVER_ID_WITHOUT_CONNECTOR_QUERY_TEMPLATE = "{\"serverId\":%d,\"managementToolName\":{\"$ne\":\"vlink\"},\"status\":{\"$ne\":\"PACKAGE\"}}";

    @Autowired
    private VirtualInstallationService virtualInstallationService;

    @Autowired
    private NativeInstallationService nativeInstallationService;

    @Autowired
    private EndpointToolStateService endpointToolStateService;

    @Autowired
    private ToolInstallationConverter toolInstallationConverter;

    @Autowired
    private EndpointServerService endpointServerService;

    @Autowired
    private ComplianceExceptionService exceptionService;

    @Autowired
    private EndpointToolStateCalculator endpointToolStateCalculator;

    @Autowired
    private JsonQueryConverter jsonQueryConverter;


    @RequestMapping(value = "/{id}/installations", method = RequestMethod.GET)
    public PageDto<ToolInstallationDto> read(PageRequestDto pageRequest, @PathVariable Long id) {
        // Runs before any query, and its return value is discarded, so it is called only for its
        // check on the id.
        endpointServerService.readByIdNotSecuredAndVerifyExistence(id);

        PageDto<ToolInstallationDto> result = new PageDto<>();

        JsonQuery byServerIdQuery = new JsonQuery(new Filter(String.format(SEARCH_BY_SERVER_ID_QUERY_TEMPLATE, id)));

        // Sets the sort on the caller's request object before conversion so the converter picks it
        // up.
        if (pageRequest.getSort() == null) {
            pageRequest.setSort(DEFAULT_INSTALLATIONS_SORT);
        }

        // Takes offset, limit and sort from the page request and combines them with the server
        // filter.
        JsonQuery byServerIdWithoutConnectorQuery = jsonQueryConverter.toJsonQuery(pageRequest, String.format(SEARCH_BY_SERVER_ID_WITHOUT_CONNECTOR_QUERY_TEMPLATE, id));

        // The pages run through all virtual rows, then all native rows, each sorted on its own: the
        // native search starts where the virtual total ends and fills what the virtual rows leave of
        // the page, so a page can hold rows from both sources and never more than its size.
        SearchResult<EndpointVagent> orderedVirtualInstalledTools = virtualInstallationService.search(byServerIdWithoutConnectorQuery);
        // Example with a page size of 10: offset 20 and a virtual total of 25 return 5 virtual
        // rows, so the native search gets offset max(0, 20 - 25) = 0 and limit 10 - 5 = 5; offset
        // 30 returns no virtual rows, so native gets offset 5 and limit 10. This mutates the
        // shared query, so it must come after the virtual search.
        byServerIdWithoutConnectorQuery.setOffset(Math.max(0, byServerIdWithoutConnectorQuery.getOffset() - (int) orderedVirtualInstalledTools.getTotalResults()))
                .setLimit(byServerIdWithoutConnectorQuery.getLimit() - orderedVirtualInstalledTools.getResults().size());
        SearchResult<EndpointNativeAgent> orderedNativeInstalledTools = nativeInstallationService.search(byServerIdWithoutConnectorQuery);


        // The reported total is the sum of both sources, so client paging spans virtual rows
        // followed by native rows.
        result.setTotal(orderedVirtualInstalledTools.getTotalResults() + orderedNativeInstalledTools.getTotalResults());

        SearchResult<EndpointToolState> endpointToolStates = endpointToolStateService.search(byServerIdQuery);
        // Keyed by tool name; if two stored states have the same name, Collectors.toMap throws
        // IllegalStateException.
        Map<String, EndpointToolState> toolsStatesByToolName = endpointToolStates.getResults().stream()
                .collect(Collectors.toMap(EndpointToolState::getToolName, x -> x));

        List<ToolInstallationDto> resultList = new ArrayList<>(orderedVirtualInstalledTools.getResults().size() + orderedNativeInstalledTools.getResults().size());


        // Shared by both loops and reassigned on every row.
        ToolState toolState;
        for (EndpointVagent installation : orderedVirtualInstalledTools.getResults()) {
            // A stored state wins; a state is calculated only for tools that have no stored state.
            EndpointToolState state = toolsStatesByToolName.get(installation.getAgent().getName());
            if (state != null) {
                toolState = state.getToolState();
            } else {
                toolState = calculateToolState(installation);
            }
            resultList.add(toolInstallationConverter.convert(installation, toolState));
        }

        // Native rows are appended after the virtual ones, matching the order that the offset
        // arithmetic assumes.
        for (EndpointNativeAgent installation : orderedNativeInstalledTools.getResults()) {
            EndpointToolState state = toolsStatesByToolName.get(installation.getAgent().getName());
            if (state != null) {
                toolState = state.getToolState();
            } else {
                toolState = calculateToolState(installation);
            }
            resultList.add(toolInstallationConverter.convert(installation, toolState));
        }

        result.setContent(resultList);
        return result;
    }


    /**
     * Gets the severity of the open compliance exceptions for this server and tool, then feeds it
     * to the calculator together with the server's power state, server status, vlink state and the
     * installation status. This costs one severity lookup for each row without a stored state.
     */
    private ToolState calculateToolState(EndpointVagent installation) {
        ComplianceSeverity severity = this.exceptionService.readSeverityOfOpened(installation.getEndpointServer().getId(), installation.getAgent().getName());

        return this.endpointToolStateCalculator.calculate(new StatesForEndpointToolStateCalculation(installation.getEndpointServer().getPowerState())
                .setInstallationStatus(installation.getStatus()).setExceptionSeverity(severity)
                .setEndpointServerStatus(installation.getEndpointServer().getStatus())
                .setConnectorState(installation.getEndpointServer().getVlinkState()));
    }

    /**
     * Same inputs as the virtual overload, read from a native installation, since the two entity
     * types are handled separately here.
     */
    private ToolState calculateToolState(EndpointNativeAgent installation) {
        ComplianceSeverity severity = this.exceptionService.readSeverityOfOpened(installation.getEndpointServer().getId(), installation.getAgent().getName());

        return this.endpointToolStateCalculator.calculate(new StatesForEndpointToolStateCalculation(installation.getEndpointServer().getPowerState())
                .setInstallationStatus(installation.getStatus()).setExceptionSeverity(severity)
                .setEndpointServerStatus(installation.getEndpointServer().getStatus())
                .setConnectorState(installation.getEndpointServer().getVlinkState()));
    }
}
