/*
 * Stores maintenance rules and applies them to computers. Each enabled rule ties the computer
 * groups of its smart groups to one maintenance window, and where rules overlap, the higher
 * priority value decides. create and update save a rule and then push its window onto the
 * computers it governs. updatePriorities exchanges priorities and recomputes windows for all
 * enabled rules. searchRules runs a query-engine search, hides or flags rules by the caller's
 * endpoint scope and adds a count of affected computers.
 */
package com.branovia.management.maintenancerule.services;

import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.maintenancerule.bos.MaintenanceRuleBo;
import com.branovia.management.maintenancerule.entities.MaintenanceRule;
import com.branovia.management.maintenancerule.repositories.MaintenanceRuleRepository;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;
import com.branovia.model.ComputerGroup;
import com.branovia.model.SavedFilter;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.services.PgComputerHelper;
import com.branovia.patchgovernance.services.PgComputerReadService;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MaintenanceRuleServiceImpl implements MaintenanceRuleService {

    private final MaintenanceRuleRepository repository;
    private final AuthorizationService authorizationService;
    private final TimeService timeService;
    private final QueryEngineService queryService;
    private final PgComputerReadService pgComputerReadService;
    private final PgComputerHelper pgComputerHelper;
    private final MaintenanceWindowService maintenanceWindowService;
    private final SavedFilterService savedFilterService;
    private final ScopeByServersUtil scopeByServersUtil;

    @Override
    @Transactional
    @PermitAll
    public void create(MaintenanceRule maintenanceRule) {
        // Stamps the modifying user and time before saving, in both create and update.
        setUpdateInfo(maintenanceRule);
        // New rules rank below every existing one. If the lowest existing priority is 42, the new
        // rule gets 41; with no rules at all, the default 100 gives 99.
        Long lastPriority = Optional.ofNullable(repository.findMinPriority()).orElse(100L);
        maintenanceRule.setPriority(lastPriority - 1);
        MaintenanceRule saved = repository.save(maintenanceRule);
        // Uses the saved instance, so the priority it is compared with is the one just stored.
        assignMaintenanceWindows(saved);
    }

    @Override
    @Transactional
    @PermitAll
    public void update(MaintenanceRule maintenanceRule, Long id) {
        // An unknown id does nothing and raises no error.
        Optional<MaintenanceRule> requestedRule = repository.findById(id);
        requestedRule.ifPresent(existedRule -> {
            // Fields are copied onto the loaded rule, so its id and priority stay unchanged.
            setUpdateInfo(existedRule);
            existedRule.setName(maintenanceRule.getName());
            existedRule.setDescription(maintenanceRule.getDescription());
            existedRule.setEnabled(maintenanceRule.isEnabled());
            existedRule.setMaintenanceWindow(maintenanceRule.getMaintenanceWindow());
            existedRule.setSavedFilters(maintenanceRule.getSavedFilters());
            MaintenanceRule saved = repository.save(existedRule);
            // Only computers in the rule's current groups are touched; computers that were under
            // its old groups are not reset here.
            assignMaintenanceWindows(saved);
        });
    }

    @Override
    @Transactional
    @PermitAll
    public void delete(Long id) {
        // Deleting a rule leaves the windows already set on computers as they are.
        repository.deleteById(id);
    }

    @Override
    @Transactional(readOnly = true)
    public SearchResult<MaintenanceRuleBo> searchRules(JsonQuery query) {
        // The scope decides which rules the caller may see. A forbidden scope yields an empty
        // result without running the query.
        UserEndpointsScope userEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope();
        if (userEndpointsScope.isForbidden()) {
            return new SearchResult<>(new ArrayList<>(), 0L);
        }
        SearchResult<MaintenanceRule> searchResult = queryService.executeQuery(MaintenanceRule.class, query);
        // toBo returns null for rules outside the caller's scope, and those rules are dropped
        // here.
        List<MaintenanceRuleBo> results = searchResult.getResults().stream()
                .map(rule -> toBo(rule, userEndpointsScope))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // The total is the query engine's count, taken before hidden rules are dropped, so it can
        // exceed the number of rules the caller sees.
        return new SearchResult<>(results, searchResult.getTotalResults());
    }

    @Override
    @Transactional
    public void updatePriorities(List<Long> previousOrder, List<Long> desiredOrder) {
        // Loads the named rules highest priority first, so previousPriorities lists the priority
        // slots from top to bottom.
        List<MaintenanceRule> rulesToChange = repository.findAllByIdInOrderByPriorityDesc(previousOrder);
        List<Long> previousPriorities = rulesToChange.stream()
                .map(MaintenanceRule::getPriority)
                .collect(Collectors.toList());

        // Slot i goes to the rule whose id is desiredOrder[i]. Example: A=10, B=9, C=8 with
        // desired order C, A, B gives C=10, A=9, B=8. An id in desiredOrder that was not loaded
        // leaves its slot unused. desiredOrder must be at least as long as the loaded list, or get
        // throws.
        for (int toChangeIndex = 0; toChangeIndex < rulesToChange.size(); toChangeIndex++) {
            final int finalToChangeIndex = toChangeIndex;
            rulesToChange.stream()
                    .filter(rule -> rule.getId().equals(desiredOrder.get(finalToChangeIndex)))
                    .findFirst()
                    .ifPresent(rule -> rule.setPriority(previousPriorities.get(finalToChangeIndex)));
        }
        // A rule whose id is absent from desiredOrder keeps its old priority.
        repository.saveAll(rulesToChange);

        // Priorities changed, so windows are recomputed for every enabled rule, not only for the
        // moved ones.
        reassignMaintenanceWindows();
    }

    /**
     * Projects the rules of one window to pairs of name and enabled flag through the repository's
     * DTO query.
     */
    public List<Pair<String, Boolean>> getByMaintenanceWindow(Long maintenanceWindowId) {
        return repository.findAllByMaintenanceWindowId(maintenanceWindowId).stream()
                .map(dto -> Pair.of(dto.getName(), dto.getEnabled()))
                .collect(Collectors.toList());
    }

    @Transactional
    public List<MaintenanceRule> getBySavedFilters(Collection<SavedFilter> savedFilters) {
        return repository.findAllBySavedFiltersIn(savedFilters);
    }

    /**
     * Builds the view object for one rule, or returns null when the caller may not see it. A
     * caller who manages smart groups sees and may edit every rule. Otherwise the rule is visible
     * if it shares at least one smart group with the scope, and editable only if the scope holds
     * all of its groups. Example: with scope {1, 2}, a rule with groups {2, 3} is visible but not
     * editable, and a rule with {2} is editable.
     */
    private MaintenanceRuleBo toBo(MaintenanceRule rule, UserEndpointsScope userEndpointsScope) {
        MaintenanceRuleBo ruleBo = MaintenanceRuleBo.builder()
                .id(rule.getId())
                .name(rule.getName())
                .description(rule.getDescription())
                .modifyDate(rule.getModifyDate())
                .maintenanceWindow(rule.getMaintenanceWindow())
                .enabled(rule.isEnabled())
                .smartGroupsReflection(new ArrayList<>())
                .build();
        // A computer group shared by two filters of the rule enters the set once.
        Set<ComputerGroup> computerGroups = new HashSet<>();
        rule.getSavedFilters().forEach(filter -> {
            ruleBo.getSmartGroupsReflection().add(MaintenanceRuleBo.SmartGroupReflection.builder()
                    .id(filter.getId())
                    .name(filter.getName())
                    .build());
            computerGroups.addAll(filter.getComputerGroups());
        });

        if(userEndpointsScope.managesSmartGroups()) {
            ruleBo.setEditable(true);
        } else {
            Set<Long> smartGroups = ruleBo.getSmartGroupsReflection().stream().map(MaintenanceRuleBo.SmartGroupReflection::getId).collect(Collectors.toSet());
            // A rule with no smart groups has an empty id set, so for such a caller it is always
            // hidden.
            if (userEndpointsScope.getSavedFilters().stream().noneMatch(smartGroups::contains)) {
                return null;
            }
            ruleBo.setEditable(userEndpointsScope.getSavedFilters().containsAll(smartGroups));
        }
        // The affected count is computed only for rules that reach this point, that is, rules the
        // caller can see.
        long affected = pgComputerReadService.countComputersByGroups(computerGroups);
        ruleBo.setAffected(affected);
        return ruleBo;
    }

    private void setUpdateInfo(MaintenanceRule rule) {
        rule.setModifyUser(authorizationService.readLoggedInUser());
        rule.setModifyDate(timeService.readCurrentDate());
    }

    /**
     * Pushes one rule's window onto its computers unless a higher-priority enabled rule governs
     * them, and a disabled rule changes nothing. Computers in the groups of any rule with a
     * strictly greater priority are excluded. Of the rest, those in this rule's groups whose
     * window differs get this rule's window, one computer at a time.
     */
    private void assignMaintenanceWindows(MaintenanceRule maintenanceRule) {
        if(!maintenanceRule.isEnabled()) return;
        List<MaintenanceRule> rulesWithBiggerPriority = repository.findAllByEnabledTrueAndPriorityGreaterThan(maintenanceRule.getPriority());
        Set<ComputerGroup> computerGroupsNotChange = rulesWithBiggerPriority.stream()
                .flatMap(rule -> rule.getSavedFilters().stream())
                .flatMap(filter -> filter.getComputerGroups().stream())
                .collect(Collectors.toSet());
        List<Long> computerIdsNotChange = pgComputerReadService.getComputerIdsByGroups(computerGroupsNotChange);

        Set<Long> filterIds = maintenanceRule.getSavedFilters().stream()
                .map(SavedFilter::getId)
                .collect(Collectors.toSet());
        // Filters are reloaded by id because the rule may hold references built from ids alone, as
        // toEntity produces.
        List<ComputerGroup> groups = savedFilterService.readByIds(filterIds).stream()
                .flatMap(savedFilter -> savedFilter.getComputerGroups().stream())
                .collect(Collectors.toList());
        pgComputerReadService.getComputerIdsByGroupsAndMaintenanceWindowNot(groups, maintenanceRule.getMaintenanceWindow())
                .stream()
                .filter(computerId -> !computerIdsNotChange.contains(computerId))
                .map(pgComputerReadService::readById)
                .forEach(c -> pgComputerHelper.setComputerMaintenanceWindow(c, maintenanceWindowService.getMaintenanceWindow(maintenanceRule.getMaintenanceWindow().getId())));
    }

    /**
     * Recomputes windows for all enabled rules in ascending priority. For each rule, computers
     * covered by any higher-priority rule are left out. A computer is therefore mapped only by the
     * highest-ranked rule whose groups contain it, and only if its window differs. Changes are
     * gathered in a map first and then written once per computer.
     */
    private void reassignMaintenanceWindows() {
        List<MaintenanceRule> allRules = repository.findAllByEnabledTrueOrderByPriority();
        Map<PgComputer, MaintenanceWindow> windowsToAssign = new HashMap<>();
        allRules.forEach(maintenanceRule -> {
            // Rules with equal priority do not exclude each other's computers, so the one later in
            // the list wins the map entry.
            Set<ComputerGroup> computerGroupsNotChange = allRules.stream()
                    .filter(rule -> rule.getPriority() > maintenanceRule.getPriority())
                    .flatMap(rule -> rule.getSavedFilters().stream())
                    .flatMap(filter -> filter.getComputerGroups().stream())
                    .collect(Collectors.toSet());
            List<Long> computerIdsNotChange = pgComputerReadService.getComputerIdsByGroups(computerGroupsNotChange);

            Set<ComputerGroup> groups = maintenanceRule.getSavedFilters().stream()
                    .flatMap(savedFilter -> savedFilter.getComputerGroups().stream())
                    .collect(Collectors.toSet());
            pgComputerReadService.findByGroupInAndMaintenanceWindowNotAndIdNotIn(groups, maintenanceRule.getMaintenanceWindow(), computerIdsNotChange)
                    .forEach(pgComputer -> windowsToAssign.put(pgComputer, maintenanceRule.getMaintenanceWindow()));
        });
        if(!windowsToAssign.isEmpty()) {
            windowsToAssign.keySet().forEach(comp ->pgComputerHelper.setComputerMaintenanceWindow(comp, windowsToAssign.get(comp)));
        }
    }

    public MaintenanceRuleServiceImpl(final MaintenanceRuleRepository repository,
                                      final AuthorizationService authorizationService,
                                      final TimeService timeService,
                                      final QueryEngineService queryService,
                                      final PgComputerReadService pgComputerReadService,
                                      final PgComputerHelper pgComputerHelper,
                                      final MaintenanceWindowService maintenanceWindowService,
                                      final SavedFilterService savedFilterService,
                                      final ScopeByServersUtil scopeByServersUtil) {
        this.repository = repository;
        this.authorizationService = authorizationService;
        this.timeService = timeService;
        this.queryService = queryService;
        this.pgComputerReadService = pgComputerReadService;
        this.pgComputerHelper = pgComputerHelper;
        this.maintenanceWindowService = maintenanceWindowService;
        this.savedFilterService = savedFilterService;
        this.scopeByServersUtil = scopeByServersUtil;
    }
}
