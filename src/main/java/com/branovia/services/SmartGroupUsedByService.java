/*
 * Finds, for a set of smart groups (saved filters), the maintenance rules, automation task
 * schedulers, compliance rules, remediation plans, policy rules, account policy rules, patch
 * limitation rules and patch filters that reference them. getSmartGroupUsedBy loads the groups
 * once and starts eight independent lookups in parallel. It waits for all of them, then matches
 * each result list back to each group, either by saved-filter id or through the group's
 * computer-group ids. getReportDtos reuses that result to attach a one-line count summary to each
 * report row. The class runs read-only transactional and keeps no state beyond its injected
 * services.
 */
package com.branovia.services;

import com.branovia.automation.tasks.entities.AutomationTaskScheduler;
import com.branovia.automation.tasks.services.AutomationTaskSchedulerService;
import com.branovia.computergroups.services.SmartGroupService;
import com.branovia.core.filters.repositories.dto.SmartGroupUsedByProjection;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.policy.services.PolicyRuleService;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.services.ComplianceRuleService;
import com.branovia.management.maintenancerule.entities.MaintenanceRule;
import com.branovia.management.maintenancerule.services.MaintenanceRuleService;
import com.branovia.management.policies.accounts.rules.dto.AccountPolicyRuleDto;
import com.branovia.management.policies.accounts.rules.services.AccountPolicyRuleService;
import com.branovia.model.GroupStatus;
import com.branovia.model.PolicyRule;
import com.branovia.model.SavedFilter;
import com.branovia.patchgovernance.services.PatchFilterService;
import com.branovia.patchgovernance.services.RemediationService;
import com.branovia.pg.patchlimit.entities.PatchLimitationRule;
import com.branovia.pg.patchlimit.services.PatchLimitationRulesService;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.reports.dto.SmartGroupReportDto;
import com.branovia.smartgroupusedby.dto.PlanIdNameDto;
import com.branovia.smartgroupusedby.dto.SimpleIdDto;
import com.branovia.smartgroupusedby.dto.SimpleNameDto;
import com.branovia.smartgroupusedby.dto.SmartGroupUsedBy;
import com.branovia.smartgroupusedby.dto.ToolRuleDto;
import com.branovia.utils.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class SmartGroupUsedByService {

    /**
     * Eight of these services back the parallel lookups; savedFilterService loads the groups
     * themselves and smartGroupService supplies the report rows.
     */
    private final MaintenanceRuleService maintenanceRuleService;
    private final SavedFilterService savedFilterService;
    private final ComplianceRuleService complianceRuleService;
    private final RemediationService remediationService;
    private final PolicyRuleService policyRuleService;
    private final AccountPolicyRuleService accountPolicyRuleService;
    private final PatchLimitationRulesService patchLimitationRulesService;
    private final PatchFilterService patchFilterService;
    private final SmartGroupService smartGroupService;
    private final AutomationTaskSchedulerService automationTaskSchedulerService;

    /**
     * Builds one entry per projection returned by findAllByIds, in that order, so a requested id
     * with no matching saved filter gets no entry.
     */
    public List<SmartGroupUsedBy> getSmartGroupUsedBy(List<Long> smartGroupIds) throws ExecutionException, InterruptedException {
        List<SmartGroupUsedByProjection> allByIds = savedFilterService.findAllByIds(smartGroupIds);
        // These SavedFilter stubs carry only the id and are what the by-saved-filter lookups below
        // receive.
        List<SavedFilter> savedFilters = allByIds.stream()
                .map(proj -> new SavedFilter().setId(proj.getId()))
                .collect(Collectors.toList());
        // Computer group ids from all requested groups are pooled into one list, which repeats an
        // id shared by two groups. The remediation and patch filter lookups take this pooled list,
        // and their results are split per group further down.
        List<Long> computerGroupIds = allByIds.stream()
                .flatMap(gr -> gr.getComputerGroups().stream())
                .map(SmartGroupUsedByProjection.ComputerGroupsProjection::getId)
                .collect(Collectors.toList());
        // supplyAsync without an executor runs each lookup on the common ForkJoinPool, so the
        // lookups run concurrently with this thread until the get() calls below.
        CompletableFuture<List<MaintenanceRule>> maintenanceRulesFuture = CompletableFuture.supplyAsync(() -> maintenanceRuleService.getBySavedFilters(savedFilters));
        CompletableFuture<List<AutomationTaskScheduler>> automationTaskSchedulerFuture = CompletableFuture.supplyAsync(() -> automationTaskSchedulerService.getBySavedFilters(savedFilters));

        // Query matching compliance rules whose filter is one of the requested smart groups
        JsonQuery jsonQuery = new JsonQuery(new Filter("{\"filterId\":{\"$in\":[" + allByIds.stream()
                .map(SmartGroupUsedByProjection::getId)
                .map(Object::toString)
                .collect(Collectors.joining(",")) + "]}}"));

        // The filter above inlines the ids as a JSON $in list; for example, ids 3 and 7 give
        // {"filterId":{"$in":[3,7]}}. Only getResults() of the search is kept.
        CompletableFuture<List<ComplianceRule>> complianceRulesFuture = CompletableFuture.supplyAsync(() -> complianceRuleService.search(jsonQuery).getResults());
        // Each pair is ((planId, planName), computerGroupId), which is how the per-group matching
        // below reads it.
        CompletableFuture<List<Pair<Pair<Long, String>, Long>>> planIdsToComputerGroupIdsFuture = CompletableFuture.supplyAsync(() ->
                remediationService.getActivePlanIdsToComputerGroupIds(computerGroupIds));
        CompletableFuture<List<PolicyRule>> policyRulesFuture = CompletableFuture.supplyAsync(() ->
                policyRuleService.readAllBySavedFilter(savedFilters));
        // Account policy rules are looked up by the requested ids as passed in, not by the ids of
        // the loaded projections.
        CompletableFuture<List<AccountPolicyRuleDto>> accountPolicyRuleDtos = CompletableFuture.supplyAsync(
                () -> accountPolicyRuleService.readExistsBySavedFilterIds(smartGroupIds)
        );
        CompletableFuture<List<PatchLimitationRule>> patchLimitationRulesFuture = CompletableFuture.supplyAsync(() ->
                patchLimitationRulesService.findBySavedFiltersIn(savedFilters));
        // Each pair is a patch filter name with the list of computer group ids it targets.
        CompletableFuture<List<Pair<String, List<Long>>>> patchFilterNameToGroupIdsFuture = CompletableFuture.supplyAsync(() -> patchFilterService.getFilterNameToGroupIds(computerGroupIds));

        // Every lookup has already started, so the order of these blocking get() calls does not
        // change the total wait. A failure in any lookup is rethrown here as ExecutionException.
        List<MaintenanceRule> maintenanceRules = maintenanceRulesFuture.get();
        List<ComplianceRule> complianceRules = complianceRulesFuture.get();
        List<Pair<Pair<Long, String>, Long>> planIdsToComputerGroupIds = planIdsToComputerGroupIdsFuture.get();
        List<PolicyRule> policyRules = policyRulesFuture.get();
        List<PatchLimitationRule> patchLimitationRules = patchLimitationRulesFuture.get();
        List<Pair<String, List<Long>>> patchFilterNameToGroupIds = patchFilterNameToGroupIdsFuture.get();
        List<AccountPolicyRuleDto> accountPolicyRules = accountPolicyRuleDtos.get();
        List<AutomationTaskScheduler> automationTaskSchedulers = automationTaskSchedulerFuture.get();

        List<SmartGroupUsedBy> smartGroupUsedByList = new ArrayList<>();
        // Each group is matched in memory against the shared result lists, so the work grows with
        // the number of groups times the number of results.
        allByIds.forEach(sg -> {
            SmartGroupUsedBy usedBy = new SmartGroupUsedBy();
            usedBy.setId(sg.getId());

            // The server scope lists scoped usernames first, then scoped LDAP group names, all as
            // plain names.
            List<SimpleNameDto> scopeUserNames = Stream.concat(
                    sg.getScopedUsers().stream().map(SmartGroupUsedByProjection.ScopedUserProjection::getUsername),
                    sg.getScopedLdapGroups().stream().map(SmartGroupUsedByProjection.ScopedLdapUserProjection::getName))
                    .map(SimpleNameDto::new).collect(Collectors.toList());
            usedBy.setUsersServiceScope(scopeUserNames);

            // A rule is kept if any of its saved filters has this group's id, and distinct() on
            // the names collapses rules that share a name.
            List<SimpleNameDto> maintenanceRulesNames = maintenanceRules.stream()
                    .filter(r -> r.getSavedFilters().stream().anyMatch(filter -> filter.getId().equals(sg.getId())))
                    .map(MaintenanceRule::getName)
                    .distinct()
                    .map(SimpleNameDto::new)
                    .collect(Collectors.toList());
            usedBy.setMaintenanceRules(maintenanceRulesNames);

            List<SimpleNameDto> automationTaskSchedulerNames = automationTaskSchedulers.stream()
                    .filter(s -> s.getSavedFilters().stream().anyMatch(filter -> filter.getId().equals(sg.getId())))
                    .map(AutomationTaskScheduler::getName)
                    .distinct()
                    .map(SimpleNameDto::new)
                    .collect(Collectors.toList());
            usedBy.setAutomationTaskSchedulers(automationTaskSchedulerNames);

            // A plan is kept when the computer group in its pair belongs to this group. distinct()
            // on the (id, name) pair uses Pair equality to list a plan once when several of the
            // group's computer groups lead to it.
            List<PlanIdNameDto> plans = planIdsToComputerGroupIds.stream()
                    .filter(p -> sg.getComputerGroups().stream().map(SmartGroupUsedByProjection.ComputerGroupsProjection::getId).anyMatch(groupId -> groupId.equals(p.getSec())))
                    .map(Pair::getFirst)
                    .distinct()
                    .map(pair -> new PlanIdNameDto(pair.getFirst(), pair.getSec()))
                    .collect(Collectors.toList());
            usedBy.setRemediationPlans(plans);

            // Policy rules carry a single saved filter and are matched on its id, and the ids are
            // listed without de-duplication.
            List<SimpleIdDto> policyRuleIds = policyRules.stream()
                    .filter(pr -> pr.getSavedFilter().getId().equals(sg.getId()))
                    .map(PolicyRule::getId)
                    .map(SimpleIdDto::new)
                    .collect(Collectors.toList());
            usedBy.setPolicyRules(policyRuleIds);

            // Patch limitation rules are reported as compliance rules
            List<SimpleNameDto> patchLimitRuleNames = patchLimitationRules.stream()
                    .filter(pr -> pr.getSavedFilters().stream().map(SavedFilter::getId).anyMatch(id -> id.equals(sg.getId())))
                    .map(PatchLimitationRule::getName)
                    .map(SimpleNameDto::new)
                    .collect(Collectors.toList());
            // Unlike maintenance rule names, these names are not de-duplicated.
            usedBy.setComplianceRules(patchLimitRuleNames);

            // Compliance rules fill the agentRules field with their name and display tool name,
            // while the complianceRules field already holds patch limitation rule names.
            List<ToolRuleDto> toolRules = complianceRules.stream()
                    .filter(r -> r.getFilter().getId().equals(sg.getId()))
                    .map(r -> new ToolRuleDto(r.getName(), getToolDisplayName(r)))
                    .collect(Collectors.toList());
            usedBy.setAgentRules(toolRules);

            // A patch filter is kept when any of this group's computer group ids is in its target
            // list. For example, a filter targeting [4,9] matches a group whose computer groups
            // are [9].
            List<SimpleNameDto> patchFilters = patchFilterNameToGroupIds.stream()
                    .filter(p -> sg.getComputerGroups().stream().map(SmartGroupUsedByProjection.ComputerGroupsProjection::getId).anyMatch(p.getSec()::contains))
                    .map(Pair::getFirst)
                    .map(SimpleNameDto::new)
                    .collect(Collectors.toList());
            usedBy.setPatchFilters(patchFilters);

            // Calling equals on the group id means a rule whose saved filter id is null does not
            // throw; it just does not match.
            usedBy.setAccountPolicyRules(accountPolicyRules.stream().filter(p -> sg.getId().equals(p.getSavedFilterId())).collect(Collectors.toList()));

            smartGroupUsedByList.add(usedBy);
        });
        return smartGroupUsedByList;
    }

    /**
     * Rows keep the order smartGroupService returns them in. Each row gets the summary of the
     * usage entry with the same id, and a row with no such entry is left as it was.
     */
    public List<SmartGroupReportDto> getReportDtos(JsonQuery jsonQuery, List<GroupStatus> endpointStatuses) throws ExecutionException, InterruptedException {
        List<SmartGroupReportDto> reportDtos = smartGroupService.getReportDtos(jsonQuery, endpointStatuses);
        List<Long> sgIds = reportDtos.stream()
                .map(SmartGroupReportDto::getId)
                .collect(Collectors.toList());
        List<SmartGroupUsedBy> smartGroupsUsedBy = getSmartGroupUsedBy(sgIds);
        // Each row does a linear scan of the whole usage list for its own id.
        reportDtos.forEach(dto ->
            smartGroupsUsedBy.stream()
                    .filter(ub -> dto.getId().equals(ub.getId()))
                    .findFirst()
                    .ifPresent(ub -> dto.setUsedBy(getUsedByString(ub)))
        );
        return reportDtos;
    }

    /**
     * "vlink" is shown as "branovia". Other names get an upper-case first letter, so "splunk"
     * becomes "Splunk". A null name, or one shorter than two characters, is returned unchanged.
     */
    private String getToolDisplayName(ComplianceRule r) {
        String toolName = r.getToolName();
        if(toolName != null && toolName.length() >= 2){
            return toolName.equals("vlink") ? "branovia" : toolName.substring(0, 1).toUpperCase() + toolName.substring(1);
        }
        return toolName;
    }

    /**
     * Produces seven "label,count;" pairs in a fixed order; two patch filters and nothing else
     * give "Patch Bundle,2;Maintenance Rule,0;Compliance Rule,0;Agent Policy,0;Policy
     * Rule,0;Remediation Plan,0;Server Scope,0;". "Compliance Rule" counts the patch limitation
     * rules and "Agent Policy" counts the compliance rules, following the fields they were stored
     * in. Automation task schedulers and account policy rules are not counted.
     */
    private String getUsedByString(SmartGroupUsedBy ub) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s,%d;", "Patch Bundle", ub.getPatchFilters().size()));
        sb.append(String.format("%s,%d;", "Maintenance Rule", ub.getMaintenanceRules().size()));
        sb.append(String.format("%s,%d;", "Compliance Rule", ub.getComplianceRules().size()));
        sb.append(String.format("%s,%d;", "Agent Policy", ub.getAgentRules().size()));
        sb.append(String.format("%s,%d;", "Policy Rule", ub.getPolicyRules().size()));
        sb.append(String.format("%s,%d;", "Remediation Plan", ub.getRemediationPlans().size()));
        sb.append(String.format("%s,%d;", "Server Scope", ub.getUsersServiceScope().size()));

        return sb.toString();
    }

    /**
     * Constructor injection of all ten services, which are stored in final fields.
     */
    public SmartGroupUsedByService(final MaintenanceRuleService maintenanceRuleService,
                                   final SavedFilterService savedFilterService,
                                   final ComplianceRuleService complianceRuleService,
                                   final RemediationService remediationService,
                                   final PolicyRuleService policyRuleService,
                                   final AccountPolicyRuleService accountPolicyRuleService,
                                   final PatchLimitationRulesService patchLimitationRulesService,
                                   final PatchFilterService patchFilterService,
                                   final SmartGroupService smartGroupService,
                                   final AutomationTaskSchedulerService automationTaskSchedulerService) {
        this.maintenanceRuleService = maintenanceRuleService;
        this.savedFilterService = savedFilterService;
        this.complianceRuleService = complianceRuleService;
        this.remediationService = remediationService;
        this.policyRuleService = policyRuleService;
        this.accountPolicyRuleService = accountPolicyRuleService;
        this.patchLimitationRulesService = patchLimitationRulesService;
        this.patchFilterService = patchFilterService;
        this.smartGroupService = smartGroupService;
        this.automationTaskSchedulerService = automationTaskSchedulerService;
    }
}
