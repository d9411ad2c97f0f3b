/*
 * Collects the limitation rules that apply to a stream of computer update statuses. Each tested
 * status with a missing state is matched against the rules not yet matched: a rule applies when
 * its patches include the update and its saved filter groups include the computer. Per-rule patch
 * and computer id sets are computed lazily, and copyData passes them on to the next mapper so they
 * are not recomputed.
 */
package com.branovia.pg.patchlimit.services;

import com.branovia.model.ComputerGroup;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusDataDto;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.pg.patchlimit.entities.PatchLimitationRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection or lookup a new mapper with its own result list.
 */
@Component
@Scope("prototype")
public class PatchLimitationMapperImpl implements PatchLimitationMapper {

    @Autowired
    private PatchLimitationRulesService patchLimitationService;

    @Autowired
    private PgComputerService computerService;

    /**
     * Rules still to be tested; a matched rule is removed, so it enters the result at most once.
     */
    private List<PatchLimitationRule> sourceRules = null;

    private final List<PatchLimitationRule> resultRules = new LinkedList<>();

    /**
     * Per rule id, the rule's patch ids, filled on first use.
     */
    private Map<Long, HashSet<Long>> patchIdsForRule = new HashMap<>();

    /**
     * Per rule id, the ids of computers in the rule's saved filter groups, filled on first use.
     */
    private Map<Long, HashSet<Long>> computerIdsForRule = new HashMap<>();

    private List<PatchLimitationRule> allRules = null;

    @Override
    public List<PatchLimitationRule> getAllRules() {
        return allRules;
    }

    @Override
    public Map<Long, HashSet<Long>> getPatchIdsForRule() {
        return patchIdsForRule;
    }

    @Override
    public Map<Long, HashSet<Long>> getComputerIdsForRule() {
        return computerIdsForRule;
    }

    /**
     * Copies references, so both maps are shared with the previous mapper and grow together;
     * sourceRules becomes a fresh copy of all rules while the result list starts empty.
     */
    public void copyData(PatchLimitationMapper prev) {
        if (prev != null) {
            allRules = prev.getAllRules();
            if (allRules != null) {
                sourceRules = new ArrayList<>(allRules);
            }
            Map<Long, HashSet<Long>> prevPatchIdsForRule = prev.getPatchIdsForRule();
            if (prevPatchIdsForRule != null) {
                patchIdsForRule = prevPatchIdsForRule;
            }
            Map<Long, HashSet<Long>> prevComputerIdsForRule = prev.getComputerIdsForRule();
            if (prevComputerIdsForRule != null) {
                computerIdsForRule = prevComputerIdsForRule;
            }
        }
    }

    public void testStatusForRule(ComputerUpdateStatus cus) {
        testStatusForRule(cus.getStatus(), cus.getComputer().getId(), cus.getUpdate().getId());
    }

    public void testStatusForRule(ComputerUpdateStatusDataDto cus) {
        testStatusForRule(cus.getStatus(), cus.getComputerId(), cus.getUpdateId());
    }

    private void testStatusForRule(EndpointUpdateStatus status, Long computerId, Long updateId) {
        // Loads every rule once per mapper when copyData did not supply them.
        if (sourceRules == null) {
            allRules = new ArrayList<>(patchLimitationService.readAllRules());
            sourceRules = new ArrayList<>(allRules);
        }
        // Only MISSING and IGNORED_MISSING statuses can match a rule; other statuses change
        // nothing.
        if (EndpointUpdateStatus.MISSING == status ||
                EndpointUpdateStatus.IGNORED_MISSING == status) {
            // Loops over a copy because matched rules are removed from sourceRules inside the
            // loop.
            for (PatchLimitationRule rule : new LinkedList<>(sourceRules)) {
                Set<Long> patchIds = patchIdsForRule.computeIfAbsent(
                        rule.getId(),
                        k -> patchLimitationService.getUpdateIds(Collections.singletonList(rule))
                );
                if (patchIds.contains(updateId)) {
                    Set<Long> ruleGroupIds = rule.getSavedFilters().stream()
                            .flatMap(filter -> filter.getComputerGroups().stream())
                            .map(ComputerGroup::getId)
                            .collect(Collectors.toSet());
                    Set<Long> computerIds = computerIdsForRule.computeIfAbsent(
                            rule.getId(),
                            k -> new HashSet<>(computerService.getComputersIdsByGroups(ruleGroupIds))
                    );
                    // Example: rule 4 covers update 10 and computers {1, 2}; testing a missing
                    // status for computer 2 and update 10 moves rule 4 into the result, and later
                    // statuses no longer test it.
                    if (computerIds.contains(computerId)) {
                        sourceRules.removeIf(r -> r.getId().equals(rule.getId()));
                        resultRules.add(rule);
                    }
                }
            }
        }
    }

    public List<PatchLimitationRule> getRules() {
        return resultRules;
    }
}
