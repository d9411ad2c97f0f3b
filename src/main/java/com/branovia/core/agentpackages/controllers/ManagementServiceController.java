/*
 * Exposes REST create, list, duplicate, read, update and delete for agent packages, presented as
 * management services, plus a total count. Create, list, duplicate, read and update run their
 * service calls and DTO conversion inside txExecutor.invoke, whose lambda result becomes the
 * response, while delete and statistics call the package service directly. Listing rewrites the
 * incoming JSON query, searches packages and can add per-package installation counts from a
 * faceted search on virtual installations. Single-item responses resolve the tool id by looking up
 * the package agent's name in toolService.nameToIdMapping, except create, which reuses the id from
 * the request.
 */
package com.branovia.core.agentpackages.controllers;

import com.google.common.base.Strings;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.agentpackages.dtos.ManagementServiceDto;
import com.branovia.core.agentpackages.entities.ManagementServicesStatisticsDto;
import com.branovia.core.agentpackages.services.NewAgentPackageService;
import com.branovia.core.agents.services.ToolIdToToolNameConverter;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.installations.services.VirtualInstallationCountService;
import com.branovia.core.installations.services.VirtualInstallationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.dtos.PageDto;
import com.branovia.model.AgentPackage;
import com.branovia.model.EndpointVagent;
import com.branovia.queryengine.entities.FieldFacet;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;
import com.branovia.utils.PolicyAndToolsQueryByProductType;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/management-services")
public class ManagementServiceController {

    /**
     * Used when the page request has no sort, listing the newest createDate first.
     */
    private static final String DEFAULT_MANAGEMENT_SERVICE_SORT = "createDate:desc";

    @Autowired
    private NewAgentPackageService agentPackageService;

    @Autowired
    private ManagementServiceConverter managementServiceConverter;

    @Autowired
    private JsonQueryConverter jsonQueryConverter;

    @Autowired
    private PageConverter pageConverter;

    @Autowired
    private ToolService toolService;

    @Autowired
    private VirtualInstallationService virtualInstallationService;

    @Autowired
    private VirtualInstallationCountService virtualInstallationCountService;

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    @Autowired
    private ToolIdToToolNameConverter toolIdToToolNameConverter;

    @Autowired
    private PolicyAndToolsQueryByProductType policyAndToolsQueryByProductType;

    /**
     * Every transactional endpoint goes through this executor, so it must be injected before any
     * request is served.
     */
    private TransactionalExecutor txExecutor;

    @Autowired
    public void setTxExecutor(TransactionalExecutor txExecutor) {
        this.txExecutor = txExecutor;
    }

    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity<ManagementServiceDto> create(@RequestBody ManagementServiceDto serviceDto) {
        // Validation runs before the transaction opens, so bad input fails with
        // IllegalArgumentException without touching the database.
        validateServiceDto(serviceDto);

        return txExecutor.invoke(() -> {
            AgentPackage agentPackage = agentPackageService.create(managementServiceConverter.toEntity(serviceDto));
            ManagementServiceDto dto = managementServiceConverter.toDto(agentPackage, serviceDto.getManagementToolId());
            return new ResponseEntity<>(dto, HttpStatus.CREATED);
        });
    }

    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<PageDto<ManagementServiceDto>> read(PageRequestDto pageRequest,
                                                              @RequestParam(defaultValue = "{}", required = false) String query,
                                                              @RequestParam(defaultValue = "true", required = false) boolean thin,
                                                              @RequestParam(defaultValue = "false", required = false) boolean includeDeployedOn
    ) throws IOException {
        // The sort is defaulted first because the loop below iterates it.
        if (pageRequest.getSort() == null) {
            pageRequest.setSort(DEFAULT_MANAGEMENT_SERVICE_SORT);
        }
        // deployedOn counts are computed after the search from installation facets, so they cannot
        // serve as a search sort key and such requests are rejected.
        for (Sort.Order order : pageRequest.getSort()) {
            if ("deployedOn".equals(order.getProperty())) {
               throw new IllegalArgumentException("Sorting according to 'number of servers' is not supported");
            }
        }
        return txExecutor.invoke(() -> {
            // The tool-id-to-name rewrite runs before the product-type rewrite, which targets the
            // managementToolName field of the rewritten query.
            String replacedQuery = toolIdToToolNameConverter.replaceToolIdToToolName(query);
            replacedQuery = policyAndToolsQueryByProductType.changeQuery(replacedQuery, "managementToolName", null).query;
            SearchResult<AgentPackage> searchResult = agentPackageService.search(jsonQueryConverter.toJsonQuery(pageRequest, replacedQuery));
            // Fetched once per request and shared by every DTO conversion on the page.
            Map<String, Long> toolNameToIdMapping = toolService.nameToIdMapping();
            // Installation counts are queried only when requested and when the page has results;
            // otherwise an empty map is passed to every conversion.
            Map<Long, Long> packageIdDeployedOn = (!includeDeployedOn || searchResult.getResults().isEmpty()) ? Collections.emptyMap() :
                    getPackageIdToDeployedCounter(searchResult.getResults().stream()
                            .map(AgentPackage::getId)
                            .collect(Collectors.toList()));
            // thin is inverted before being passed as the converter's last flag, so the default
            // thin=true passes false.
            PageDto<ManagementServiceDto> pageDto = pageConverter.toDto(searchResult, from -> managementServiceConverter.toDto(from, toolNameToIdMapping, packageIdDeployedOn, !thin));
            return new ResponseEntity<>(pageDto, HttpStatus.OK);
        });
    }

    /**
     * Copies an existing package under the name from the body's name key, which is checked before
     * the transaction opens.
     */
    @RequestMapping(value = "/{id}", method = RequestMethod.POST)
    public ResponseEntity<ManagementServiceDto> duplicate(@PathVariable Long id, @RequestBody Map<String, String> body) {
        String nameForCopy = resolveAgentPackageName(body);

        return txExecutor.invoke(() -> {
            AgentPackage agentPackageSource = agentPackageService.readByIdAndVerifyExistence(id);
            AgentPackage agentPackage = agentPackageService.copy(agentPackageSource, nameForCopy);
            // Map.get yields null when no tool matches the copy's agent name, and that null is
            // passed on as the tool id.
            ManagementServiceDto dto = managementServiceConverter.toDto(agentPackage, toolService.nameToIdMapping().get(agentPackage.getAgent().getName()));
            return new ResponseEntity<>(dto, HttpStatus.CREATED);
        });
    }

    @RequestMapping(value = "/{id}", method = RequestMethod.GET)
    public ResponseEntity<ManagementServiceDto> readOne(@PathVariable Long id) {
        return txExecutor.invoke(() -> {
            AgentPackage agentPackage = agentPackageService.readByIdAndVerifyExistence(id);
            ManagementServiceDto dto = managementServiceConverter.toDto(agentPackage, toolService.nameToIdMapping().get(agentPackage.getAgent().getName()));
            return new ResponseEntity<>(dto, HttpStatus.OK);
        });
    }

    /**
     * Edits are refused for any package with at least one virtual installation; the count check
     * and the update run in one transaction.
     */
    @RequestMapping(value = "/{id}", method = RequestMethod.PUT)
    public ResponseEntity<ManagementServiceDto> update(@PathVariable Long id, @RequestBody ManagementServiceDto serviceDto) {
        validateServiceDto(serviceDto);
        return txExecutor.invoke(() -> {
            long count = virtualInstallationCountService.countInstallationsBy(agentPackageService.readByIdAndVerifyExistence(id));
            if (count > 0) {
                // With 3 installations the message reads "...deployed on 3 servers".
                throw new IllegalArgumentException("This service cannot be edited since it is deployed on " + count + " servers");
            }
            AgentPackage agentPackage = agentPackageService.update(id, managementServiceConverter.toEntity(serviceDto));
            ManagementServiceDto dto = managementServiceConverter.toDto(agentPackage, toolService.nameToIdMapping().get(agentPackage.getAgent().getName()));
            return new ResponseEntity<>(dto, HttpStatus.OK);
        });
    }

    /**
     * Name and version must be non-empty and the tool id non-null, each with a localized message;
     * a null or empty comment passes, but a non-empty name must stay under 250 characters and a
     * comment under 2000.
     */
    private void validateServiceDto(ManagementServiceDto dto) {
        Validate.notEmpty(dto.getName(), Messages.message("services.name.empty"));
        Validate.notEmpty(dto.getManagementToolVersion(), Messages.message("services.version.empty"));
        Validate.notNull(dto.getManagementToolId(), Messages.message("services.tool.empty"));

        validateLength(dto.getName(), 250);
        validateLength(dto.getComment(), 2000);
    }

    /**
     * A missing name key and an empty name get separate messages before the same 250-character
     * limit used by create is applied.
     */
    private String resolveAgentPackageName(Map<String, String> body) {
        String nameForCopy = body.get("name");
        if (nameForCopy == null) {
            throw new IllegalArgumentException("The payload for request is missing key: 'name'");
        }
        if (nameForCopy.isEmpty()) {
            throw new IllegalArgumentException("The value of the key: 'name', cannot be empty");
        }
        validateLength(nameForCopy, 250);
        return nameForCopy;
    }

    /**
     * Runs outside txExecutor and passes force through unchanged; the response carries no body
     * despite its declared page type.
     */
    @RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
    public ResponseEntity<PageDto<ManagementServiceDto>> delete(@PathVariable Long id, @RequestParam(defaultValue = "false", required = false) boolean force) {
        agentPackageService.delete(id, force);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * The total is the size of the whole list returned by read(), so all packages are loaded to
     * count them.
     */
    @RequestMapping(value = "statistics", method = RequestMethod.GET)
    public ResponseEntity<ManagementServicesStatisticsDto> getStatistics() {
            ManagementServicesStatisticsDto result = new ManagementServicesStatisticsDto()
                    .setTotal(agentPackageService.read().size());
            return new ResponseEntity<>(result, HttpStatus.OK);
    }

    /**
     * The limit is exclusive: with length 250, a 249-character value passes and a 250-character
     * one throws IllegalArgumentException.
     */
    private void validateLength(String value, int length) {
        if (!Strings.isNullOrEmpty(value)) {
            Validate.isTrue(value.length() < length);
        }
    }

    /**
     * Returns a packageId-to-installation-count map holding an entry for every given id.
     */
    private Map<Long, Long> getPackageIdToDeployedCounter(List<Long> agentPackagesIds) {
        SearchResult<EndpointVagent> search = virtualInstallationService.search(createQueryFor(agentPackagesIds));
        return convert(search, agentPackagesIds);
    }

    /**
     * Matches installations whose packageId is in the given ids, with the limit set to 0; the
     * counts are read from the packageId facet rather than from returned installations.
     */
    private JsonQuery createQueryFor(List<Long> ids) {
        String packageId = mongoStyleQueryUtil.in("packageId", ids.toArray(new Long[ids.size()]));
        Filter filter = new Filter(packageId, new String[0]);
        JsonQuery jsonQuery = new JsonQuery(filter);
        jsonQuery.setLimit(0);
        jsonQuery.addFacets("packageId");
        return jsonQuery;
    }

    /**
     * Merges the values of each packageId facet, skipping null keys and casting keys to Long, then
     * adds 0 for ids the facets lack: ids [1, 2, 3] with facet {1: 4, 3: 2} give {1: 4, 2: 0, 3:
     * 2}.
     */
    private Map<Long, Long> convert(SearchResult<EndpointVagent> search, List<Long> agentPackagesIds) {
        List<Map<Object, Long>> packageIdDeployedOn = search.getFieldFacets().stream()
                .filter(fieldFacet -> "packageId".equals(fieldFacet.getName()))
                .map(FieldFacet::getValues)
                .collect(Collectors.toList());
        Map<Long, Long> map = new HashMap<>();
        for (Map<Object, Long> objectLongMap : packageIdDeployedOn) {
            objectLongMap.entrySet()
                    .stream()
                    .filter(entry -> entry.getKey() != null)
                    .forEach(entry -> map.put((Long) entry.getKey(), entry.getValue()));
        }

        // packages without any installation are reported with a zero count
        agentPackagesIds.stream()
                .filter(id-> !map.containsKey(id))
                .forEach(id -> map.put(id, 0L));

        return map;
    }
}
