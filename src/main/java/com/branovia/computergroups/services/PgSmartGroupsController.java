/*
 * Serves REST endpoints under /experimental/patch-governance for smart groups, which are stored as
 * SavedFilter entities: read one or many, create, update, delete, compare two filter queries, list
 * the available filter fields and stream a CSV report. The read-by-id, create, update and delete
 * handlers first resolve the caller's UserEndpointsScope and throw PermissionException for a
 * forbidden scope; the work then runs in TransactionalExecutor calls or in service methods that
 * take a callback. Listing by plan joins per-status update counters from ComputerGroupsService
 * with the saved filters the caller may see, optionally creating one PatchLimitationMapper per
 * group whose rules are read back after counting. Name uniqueness is checked case-insensitively
 * through a query-engine filter before create and on rename.
 */
package com.branovia.computergroups.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.computergroups.SmartGroupFilter;
import com.branovia.computergroups.dtos.EndpointDto;
import com.branovia.computergroups.dtos.EndpointFilterCmpDto;
import com.branovia.computergroups.dtos.SmartGroupDto;
import com.branovia.computergroups.dtos.SmartGroupFilterDto;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.dtos.PageDto;
import com.branovia.model.ComputerGroup;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.CycleStep;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.RemediationCycle;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.services.ComputerGroupsService;
import com.branovia.patchgovernance.services.PgWsusServerService;
import com.branovia.patchgovernance.services.RemediationService;
import com.branovia.pg.patchlimit.services.PatchLimitationMapper;
import com.branovia.queryengine.entities.FieldFacet;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.reports.ReportUtil;
import com.branovia.reports.dto.SmartGroupReportDto;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.dtos.PageRequestDto;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static com.branovia.model.SavedFilterType.GLOBAL;
import static com.branovia.patchgovernance.entities.EndpointUpdateStatus.FAILED;
import static com.branovia.patchgovernance.entities.EndpointUpdateStatus.INSTALLED;
import static com.branovia.patchgovernance.entities.EndpointUpdateStatus.IN_PROGRESS;
import static com.branovia.patchgovernance.entities.EndpointUpdateStatus.MISSING;
import static java.lang.Boolean.TRUE;
import static org.springframework.http.HttpStatus.CREATED;
import static org.springframework.http.HttpStatus.OK;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.web.bind.annotation.RequestMethod.DELETE;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;
import static org.springframework.web.bind.annotation.RequestMethod.PUT;

@RestController
@RequestMapping(value = "/experimental/patch-governance", produces = APPLICATION_JSON_VALUE)
public class PgSmartGroupsController {

    /**
     * Paths are relative to the class-level mapping; the derived constants add the {id} variable
     * or a fixed sub-path to the collection path.
     */
    private static final String COMPUTER_GROUPS = "computer-groups";
    private static final String COMPUTER_GROUPS_WITH_ID = COMPUTER_GROUPS + "/{id}";
    private static final String COMPUTER_GROUPS_CMP = COMPUTER_GROUPS + "/compare";
    private static final String COMPUTER_GROUPS_FILTERS = COMPUTER_GROUPS + "/filters";
    private static final String COMPUTER_GROUPS_REPORT = COMPUTER_GROUPS + "/report";
    /**
     * The %s slot takes the verb of the refused action: "read", "create", "edit" or "delete".
     */
    private static final String NOT_ALLOWED_MSG = "The user is not allowed to %s the group(s)";

    private ComputerGroupsService compGrService;
    private SmartGroupConversionUtil smartGroupConversionUtil;
    private RemediationService remediationService;
    /**
     * Used only to fetch a PatchLimitationMapper bean each time the counter calculation asks for
     * one for a group.
     */
    private BeanFactory factory;

    private SavedFilterService savedFilterService;
    private EndpointServerFilterCompareUtil endpointServerFilterCompareUtil;
    private SmartGroupFilterUtil smartGroupFilterUtil;
    /**
     * Wraps the scope check, reads and writes in getSmartGroup, getSmartGroups and create, so each
     * runs as one unit of work.
     */
    private TransactionalExecutor txExec;
    private SmartGroupService smartGroupService;
    private ScopeByServersUtil scopeByServersUtil;
    private JsonQueryConverter jsonQueryConverter;
    private AuthorizationService authorizationService;
    private ReportUtil reportUtil;
    private PgWsusServerService wsusServerService;

    /**
     * All collaborators are set through setters; this one also returns the controller so calls can
     * be chained.
     */
    @Autowired
    public PgSmartGroupsController setScopeByServersUtil(ScopeByServersUtil scopeByServersUtil) {
        this.scopeByServersUtil = scopeByServersUtil;
        return this;
    }

    @Autowired
    public void setCompGrService(ComputerGroupsService compGrService) {
        this.compGrService = compGrService;
    }

    @Autowired
    public void setSmartGroupConversionUtil(SmartGroupConversionUtil smartGroupConversionUtil) {
        this.smartGroupConversionUtil = smartGroupConversionUtil;
    }

    @Autowired
    public void setRemediationService(RemediationService remediationService) {
        this.remediationService = remediationService;
    }

    @Autowired
    public void setFactory(BeanFactory factory) {
        this.factory = factory;
    }

    @Autowired
    public void setEndpointServerFilterCompareUtil(EndpointServerFilterCompareUtil endpointServerFilterCompareUtil) {
        this.endpointServerFilterCompareUtil = endpointServerFilterCompareUtil;
    }

    @Autowired
    public void setSmartGroupFilterUtil(SmartGroupFilterUtil smartGroupFilterUtil) {
        this.smartGroupFilterUtil = smartGroupFilterUtil;
    }

    @Autowired
    public void setSavedFilterService(SavedFilterService savedFilterService) {
        this.savedFilterService = savedFilterService;
    }

    @Autowired
    public void setTxExec(TransactionalExecutor txExec) {
        this.txExec = txExec;
    }

    @Autowired
    public void setSmartGroupService(SmartGroupService smartGroupService) {
        this.smartGroupService = smartGroupService;
    }

    @Autowired
    public void setAuthorizationService(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    @Autowired
    public void setWsusServerService(PgWsusServerService wsusServerService) {
        this.wsusServerService = wsusServerService;
    }

    @Autowired
    public void setJsonQueryConverter(JsonQueryConverter jsonQueryConverter) {
        this.jsonQueryConverter = jsonQueryConverter;
    }

    /**
     * The scope check and the read share one read-only transaction. The lambda returns a Pair so
     * both the HTTP status and the body can leave it. A missing filter gives 404 with an empty
     * SmartGroupDto, not an exception.
     */
    @RequestMapping(value = COMPUTER_GROUPS_WITH_ID, method = GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<SmartGroupDto> getSmartGroup(@PathVariable Long id) {
        Pair<HttpStatus, SmartGroupDto> statusDto = txExec.invokeReadOnly(() -> {
            UserEndpointsScope userScope = scopeByServersUtil.getAllUserEndpointsScope(null,
                    false);
            if (userScope.isForbidden()) {
                throw new PermissionException(String.format(NOT_ALLOWED_MSG, "read"));
            }
            HttpStatus status = HttpStatus.OK;
            SavedFilter filter = savedFilterService.read(id,
                    true, false);
            SmartGroupDto sgDto;
            if (filter == null) {
                status = HttpStatus.NOT_FOUND;
                sgDto = new SmartGroupDto();
            } else {
                sgDto = smartGroupConversionUtil.convertToDto(filter, userScope.managesSmartGroups());
            }
            return Pair.of(status, sgDto);
        });
        return new ResponseEntity<>(statusDto.getRight(), statusDto.getLeft());
    }

    /**
     * Without planId the groups come straight from the conversion util, and fetchEpStatus and
     * fetchEpCount decide what it fills in. With planId, update counters are computed against that
     * plan, for the plan's own groups when forPlanOnly is true and for every visible group
     * otherwise. patchLim adds patch limitation rules to each DTO.
     */
    @Measure
    @RequestMapping(value = COMPUTER_GROUPS, method = GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<SmartGroupDto>> getSmartGroups(@RequestParam(required = false) Long planId, @RequestParam(required = false) Boolean forPlanOnly, @RequestParam(required = false, defaultValue = "false") Boolean patchLim, @RequestParam(required = false, defaultValue = "true") Boolean fetchEpStatus, @RequestParam(required = false, defaultValue = "true") Boolean fetchEpCount) {

        List<SmartGroupDto> body = new LinkedList<>();
        if (planId == null) {
            body.addAll(smartGroupConversionUtil.getFromSavedFilters(fetchEpStatus, fetchEpCount));
        } else {
            body.addAll(txExec.invokeReadOnly(() -> {
                Set<SmartGroupDto> dtos;
                UserEndpointsScope userScope = scopeByServersUtil.getAllUserEndpointsScope(null,
                        false);
                // TRUE.equals treats a missing forPlanOnly (null) the same as false.
                if (TRUE.equals(forPlanOnly)) {
                    RemediationPlan plan = remediationService.getRemediationPlanById(planId);
                    RemediationCycle remediationCycle = plan.getRemediationCycle();
                    // A plan without a remediation cycle has no groups, so it yields an empty list
                    // rather than counters for every group.
                    if (remediationCycle == null) {
                        dtos = Collections.emptySet();
                    } else {
                        List<CycleStep> steps = remediationCycle.getSteps();
                        // Collecting into a Set drops repeats when several steps target one group;
                        // steps for groups A, B, A give {A, B}.
                        Set<ComputerGroup> groups = steps.stream().map(CycleStep::getGroup).collect(Collectors.toSet());
                        dtos = getSmartGroupDtos(planId, groups, patchLim, userScope);
                    }
                } else {
                    dtos = getSmartGroupDtosForAll(planId, patchLim, userScope);
                }
                return dtos;
            }));
        }
        return new ResponseEntity<>(body, OK);
    }

    /**
     * The paging parameters and the query string become one JsonQuery. When pageRequest is null it
     * falls back to JsonQuery.all(). endpointStatuses is optional and goes to the report service
     * as given; the built file is then written into the servlet response.
     */
    @GetMapping(value = COMPUTER_GROUPS_REPORT,
            produces = {"text/csv"})
    public void downloadReport(PageRequestDto pageRequest,
                               @RequestParam(defaultValue = "{}", required = false) String query,
                               @RequestParam(required = false) List<GroupStatus> endpointStatuses,
                               HttpServletResponse response) throws IOException {
        JsonQuery jsonQuery = query != null && pageRequest != null ?
                jsonQueryConverter.toJsonQuery(pageRequest, query) :
                JsonQuery.all();
        List<SmartGroupReportDto> reportDtos = smartGroupService.getReportDtos(jsonQuery, endpointStatuses);
        File smartGroupsReportFile = reportUtil.createSmartGroupsReport(reportDtos);
        reportUtil.sendReport(smartGroupsReportFile, response);
    }


    /**
     * Checks run in a fixed order: scope, non-blank name, then a unique name. Only after that does
     * the transaction create the saved filter, its optional patching group, the tags and the
     * filter values, and build the response with status 201.
     */
    @RequestMapping(value = COMPUTER_GROUPS, method = POST)
    public ResponseEntity<SmartGroupDto> create(@RequestBody SmartGroupDto smartGroupDto) throws PermissionException {
        UserEndpointsScope userScope = scopeByServersUtil.getAllUserEndpointsScope(null,
                false);
        if (userScope.isForbidden()) {
            throw new PermissionException(String.format(NOT_ALLOWED_MSG, "create"));
        }
        validateComputerGroupDto(smartGroupDto);
        // The name is lowercased and trimmed here. Because the lookup ignores case, only the
        // trimming changes which names match.
        validateComputerGroupNotExistByName(smartGroupDto.getName().toLowerCase().trim());
        SmartGroupDto dto = txExec.invoke(() -> {
            SavedFilter savedFilter = savedFilterService.createAndFetchGroups(smartGroupConversionUtil
                    .toEntity(smartGroupDto));
            // a smart group for patching gets its WSUS group where a WSUS server patches, its internal group otherwise
            if (TRUE.equals(savedFilter.getForPatching())) {
                if (wsusServerService.getWsusMaster() != null) {
                    smartGroupService.loadOrCreateWsusGroupFor(savedFilter, true);
                } else {
                    smartGroupService.loadOrCreateInternalGroupFor(savedFilter, true);
                }
            }
            // Tags for the submitted filters are created before the filter values are stored
            // against the new saved filter.
            Collection<SmartGroupFilterDto> filters = smartGroupDto.getFilters();
            smartGroupFilterUtil.createTags(filters);
            smartGroupFilterUtil.saveFilterValues(savedFilter, filters);
            return smartGroupConversionUtil.convertToDto(savedFilter, userScope.managesSmartGroups());
        });
        return new ResponseEntity<>(dto, CREATED);
    }

    /**
     * Deletion needs a scope that is not forbidden. The caller must also manage smart groups or be
     * the filter's creator. An unknown id answers 404 instead of a permission error.
     */
    @RequestMapping(value = COMPUTER_GROUPS_WITH_ID, method = DELETE)
    public ResponseEntity<SmartGroupDto> deleteGroup(@PathVariable Long id) throws PermissionException {
        UserEndpointsScope userScope = scopeByServersUtil.getAllUserEndpointsScope(null, false);

        SavedFilter filter = savedFilterService.read(id, true, false);

        // Example: user 7 without manage rights deleting a filter created by user 3 is refused.
        // When the filter is null the creator test is skipped, so the request falls through to
        // 404.
        if (userScope.isForbidden() || (filter != null && !userScope.managesSmartGroups() && (!filter.getCreator().getId().equals(userScope.getUserId())))) {
            throw new PermissionException(String.format(NOT_ALLOWED_MSG, "delete"));
        }
        HttpStatus response = OK;
        if (filter == null) {
            response = HttpStatus.NOT_FOUND;
        } else {
            // Tags tied to the filter are extracted before the saved filter is removed by its
            // name.
            smartGroupService.extractTags(filter);
            savedFilterService.deleteByNames(filter.getName());
        }
        return new ResponseEntity<>(smartGroupConversionUtil.convertToDto(filter, userScope.managesSmartGroups()), response);
    }

    /**
     * editFilters is decided from the submitted filters before the entity is loaded. The rest runs
     * in the readAndUpdate callback, so every change applies to the loaded entity. A caller who
     * neither manages smart groups nor created the filter gets AccessDeniedException from inside
     * the callback.
     */
    @RequestMapping(value = COMPUTER_GROUPS_WITH_ID, method = PUT)
    public ResponseEntity<SmartGroupDto> update(@PathVariable Long id, @RequestBody SmartGroupDto smartGroupDto) throws PermissionException {
        UserEndpointsScope userScope = scopeByServersUtil.getAllUserEndpointsScope(null,
                false);
        String notAllowedEdit = String.format(NOT_ALLOWED_MSG, "edit");
        if (userScope.isForbidden()) {
            throw new PermissionException(notAllowedEdit);
        }
        validateComputerGroupDto(smartGroupDto);
        boolean editFilters = smartGroupFilterUtil.canEditFilters(smartGroupDto.getFilters());
        SavedFilter persisted = savedFilterService.readAndUpdate(id, true, savedFilter -> {
            if (!userScope.managesSmartGroups() && !savedFilter.getCreator().getId().equals(userScope.getUserId())) {
                throw new AccessDeniedException(notAllowedEdit);
            }
            smartGroupService.extractTags(savedFilter);
            // The duplicate check runs only when the name really changes, ignoring case. Renaming
            // "Web" to "WEB" or to " Web " therefore never queries for duplicates.
            if (!savedFilter.getName().equalsIgnoreCase(smartGroupDto.getName().trim())) {
                if (isComputerGroupExistByNameIgnoreCase(smartGroupDto.getName().trim())) {
                    throw new IllegalArgumentException("Group with this name already exists");
                }
            }
            String description = smartGroupDto.getDescription();
            // The name and the description are trimmed, and a null description stays null.
            // forPatching is copied as sent.
            savedFilter.setName(smartGroupDto.getName().trim())
                    .setDescription(description == null ? null : description.trim())
                    .setForPatching(smartGroupDto.getForPatching());
            // The stored query and the filter values are replaced only when canEditFilters allowed
            // it. The left side of createQuery's pair is the query that gets stored.
            if (editFilters) {
                savedFilter.setFilter(smartGroupFilterUtil.createQuery(smartGroupDto.getFilters()).getLeft());
                smartGroupFilterUtil.rewriteFilterValues(savedFilter, smartGroupDto.getFilters());
            }
        });
        // A null result means no saved filter was found for the id, and it is reported as
        // IllegalStateException.
        if (persisted == null) {
            throw new IllegalStateException("Cannot find persisted SavedFilter with ID : " + id);
        }
        return new ResponseEntity<>(smartGroupConversionUtil.convertToDto(persisted, userScope.managesSmartGroups()), OK);
    }

    /**
     * Both named queries go to the compare util together with the paging request. The resulting
     * page is labelled with the first name only.
     */
    @RequestMapping(value = COMPUTER_GROUPS_CMP, method = POST)
    public PageDto<EndpointDto> compareFilters(PageRequestDto pageRequest, @RequestBody EndpointFilterCmpDto filterCmpDto) {
        SearchResult<EndpointServer> result =
                endpointServerFilterCompareUtil.getEndpointServerSearchResult(pageRequest,
                        filterCmpDto.getName1(),
                        filterCmpDto.getQuery1(),
                        filterCmpDto.getName2(),
                        filterCmpDto.getQuery2());
        String groupName = filterCmpDto.getName1();
        return endpointServerFilterCompareUtil.convertToDto(result, groupName);

    }

    /**
     * The field facets are fetched once and reused to fill the values of every filter. The result
     * is sorted by filter type.
     */
    @RequestMapping(value = COMPUTER_GROUPS_FILTERS, method = GET)
    public List<SmartGroupFilterDto> getSmartGroupFilters(@RequestParam(required = false, defaultValue = "false") boolean writableOnly) {
        List<FieldFacet> facets = smartGroupFilterUtil.getFieldFacets();
        // A filter is dropped only when writableOnly is set and the filter is read-only; with
        // writableOnly false every filter is kept.
        return SmartGroupFilter.values().stream().filter(f -> !(writableOnly && f.isReadOnly()))
                .map(filter ->
                        smartGroupFilterUtil.convert(filter).setValues(smartGroupFilterUtil.fetchValues(filter, facets))
                )
                .sorted(Comparator.comparing(SmartGroupFilterDto::getType))
                .collect(Collectors.toList());
    }


    /**
     * Counters are computed for the plan with no group list, and then every computer group is read
     * and filtered by visibility. Groups named "All Servers" or without a saved filter are
     * skipped. A caller who manages smart groups sees only GLOBAL filters. Any other caller sees
     * filters they created plus GLOBAL filters whose id is listed in their scope.
     */
    private Set<SmartGroupDto> getSmartGroupDtosForAll(Long planId, Boolean patchLim, UserEndpointsScope allUserEndpointsScope) {
        Set<SmartGroupDto> dtos = new HashSet<>();
        Map<Long, PatchLimitationMapper> mappersForGroups = new HashMap<>();
        Function<Long, PatchLimitationMapper> patchLimMapperSupplier = createPatchLimitationMapperFunction(patchLim, mappersForGroups);
        Map<SavedFilter, Map<EndpointUpdateStatus, Integer>> savedFilterMap = compGrService.calculateSmartGroupCountersForUpdatesByPlan(planId, patchLimMapperSupplier, null);
        List<ComputerGroup> computerGroups = compGrService.readAll();
        boolean canManageGroups = allUserEndpointsScope.managesSmartGroups();
        computerGroups.stream()
            .filter(cg -> {
                if ("All Servers".equals(cg.getName())) {
                    return false;
                }
                SavedFilter savedFilter = cg.getSavedFilter();
                if (savedFilter == null) {
                    return false;
                }
                if (canManageGroups) {
                    return savedFilter.getType() == GLOBAL;
                } else {
                    return savedFilter.getCreator().getId() == allUserEndpointsScope.getUserId() ||
                           savedFilter.getType() == GLOBAL && allUserEndpointsScope.getSavedFilters().contains(savedFilter.getId());
                }
            })
            .map(ComputerGroup::getSavedFilter)
            .filter(Objects::nonNull)
            .distinct()
            .forEach(savedFilter -> {
                Map<EndpointUpdateStatus, Integer> value = savedFilterMap.get(savedFilter);
                // A saved filter without counters gets all four statuses at zero. With patchLim it
                // also gets an empty rule list, and with patchLim false it gets null rules.
                if (value == null) {
                    Map<EndpointUpdateStatus, Integer> counters = getEmptyMap();
                    dtos.add(smartGroupConversionUtil.
                            convertToDtoWithCounters(savedFilter, counters, patchLim ? Collections.emptyList() : null, canManageGroups));
                } else {
                    // With patchLim, the rules come from the mapper stored under this saved
                    // filter's id. So the counter calculation must have asked the supplier for
                    // that id.
                    dtos.add(smartGroupConversionUtil.
                            convertToDtoWithCounters(savedFilter, value, patchLim ? mappersForGroups.get(savedFilter.getId()).getRules() : null, canManageGroups));
                }
            });
        return dtos;
    }

    /**
     * Builds a new mutable map on every call, so no DTO shares counters with another. It holds
     * INSTALLED, MISSING, FAILED and IN_PROGRESS, each at 0.
     */
    private Map<EndpointUpdateStatus, Integer> getEmptyMap() {
        Map<EndpointUpdateStatus, Integer> counters = new HashMap<>();
        counters.put(INSTALLED, 0);
        counters.put(MISSING, 0);
        counters.put(FAILED, 0);
        counters.put(IN_PROGRESS, 0);
        return counters;
    }

    /**
     * Works like getSmartGroupDtosForAll but over the given groups, and an empty collection
     * returns before any counters are computed. Visibility does not filter here. It is written
     * into each saved filter's forPatching flag, and every group is still converted.
     */
    private Set<SmartGroupDto> getSmartGroupDtos(Long planId, Collection<ComputerGroup> cgList, Boolean patchLim, UserEndpointsScope allUserEndpointsScope) {
        Set<SmartGroupDto> dtos = new HashSet<>();
        if (cgList.isEmpty()) {
            return dtos;
        }
        Map<Long, PatchLimitationMapper> mappersForGroups = new HashMap<>();
        Function<Long, PatchLimitationMapper> patchLimMapperSupplier = createPatchLimitationMapperFunction(patchLim, mappersForGroups);
        Map<SavedFilter, Map<EndpointUpdateStatus, Integer>> computerGroupMap = compGrService.calculateSmartGroupCountersForUpdatesByPlan(planId, patchLimMapperSupplier, cgList);
        boolean canManageGroups = allUserEndpointsScope.managesSmartGroups();
        cgList.stream()
            .map(ComputerGroup::getSavedFilter)
            .filter(Objects::nonNull)
            .peek(sg -> {
                // Example: for a caller who manages smart groups, a filter that is not GLOBAL gets
                // forPatching false. For any other caller, the flag is true for their own filters
                // and for GLOBAL filters listed in their scope.
                boolean allowedPatching = canManageGroups ?
                        sg.getType() == GLOBAL :
                        allUserEndpointsScope.getUserId() == sg.getCreator().getId()
                        || sg.getType() == GLOBAL && allUserEndpointsScope.getSavedFilters().contains(sg.getId());
                sg.setForPatching(allowedPatching);
            })
            .distinct()
            .forEach(group -> {
                Map<EndpointUpdateStatus, Integer> value = computerGroupMap.get(group);
                if (value == null) {
                    Map<EndpointUpdateStatus, Integer> counters = getEmptyMap();
                    dtos.add(smartGroupConversionUtil.
                            convertToDtoWithCounters(group, counters, patchLim ? Collections.emptyList() : null, canManageGroups));
                } else {
                    dtos.add(smartGroupConversionUtil.
                            convertToDtoWithCounters(group, value, patchLim ? mappersForGroups.get(group.getId()).getRules() : null, canManageGroups));
                }
            });
        return dtos;
    }

    // Creates a mapper per group on demand and remembers it so its rules can be read afterwards
    private Function<Long, PatchLimitationMapper> createPatchLimitationMapperFunction(Boolean patchLim, Map<Long, PatchLimitationMapper> mappersForGroups) {
        return group -> {
            // When patchLim is false nothing is recorded and null is returned, which matches the
            // null rules callers pass in that case.
            if (patchLim) {
                PatchLimitationMapper mapper = factory.getBean(PatchLimitationMapper.class);
                // The mapper is stored under the id the caller passed, so the DTO-building loops
                // can read its rules after counting.
                mappersForGroups.put(group, mapper);
                return mapper;
            } else {
                return null;
            }
        };
    }

    /**
     * A name of only whitespace, such as "   ", becomes empty after trimming and is rejected.
     */
    private void validateComputerGroupDto(SmartGroupDto smartGroupDto) {
        if (smartGroupDto.getName().trim().isEmpty()) {
            throw new IllegalArgumentException("Computer group name can not be empty");
        }
    }

    /**
     * Any hit at all counts as an existing group, and a null result list counts as none.
     */
    private boolean isComputerGroupExistByNameIgnoreCase(String name) {
        List<SavedFilter> groups = savedFilterService.search(new JsonQuery(getFilterByNameNoCase(name))).getResults();
        return groups != null && !groups.isEmpty();
    }

    private Filter getFilterByNameNoCase(String name) {
        // The name is escaped so it stays a single JSON string value
        String escapedName = name.replace("\\", "\\\\").replace("\"", "\\\"");
        // Builds a query-engine filter on the name field with the $eq_nocase operator. For the
        // name a"b it gives {"name":{"$eq_nocase":"a\"b"}}.
        return new Filter("{\"name\":{\"$eq_nocase\":\"" + escapedName + "\"}}");
    }


    /**
     * The name is trimmed and lowercased once more before the case-insensitive lookup. " Web " is
     * checked as "web".
     */
    private void validateComputerGroupNotExistByName(String name) {
        if (isComputerGroupExistByNameIgnoreCase(name.toLowerCase().trim())) {
            throw new IllegalArgumentException("Computer group with this name already exists");
        }
    }

    /**
     * The report util is used only by downloadReport to build the CSV file and send it.
     */
    @Autowired
    public void setReportUtil(final ReportUtil reportUtil) {
        this.reportUtil = reportUtil;
    }
}
