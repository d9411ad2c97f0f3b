/*
 * Memoizes, per rule, the IDs of endpoints that have a suppression on that rule, so repeated
 * lookups skip the service. The map lives in a static ThreadLocal, so each thread has its own
 * copy. Entries persist until clear is called on that same thread.
 */
package com.branovia.management.compliance.suppression.services;

import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.suppression.entities.ComplianceSuppression;
import com.branovia.model.EndpointServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComplianceSuppressionCacheImpl implements ComplianceSuppressionCache {

    private ComplianceSuppressionService suppressionService;

    /**
     * Keyed by the ComplianceRule object, so cache hits depend on ComplianceRule's equals and
     * hashCode.
     */
    private static ThreadLocal<Map<ComplianceRule, List<Long>>> ruleEpIdsMap =
            ThreadLocal.withInitial(() -> new HashMap<>());

    @Autowired
    public void setSuppressionService(ComplianceSuppressionService suppressionService) {
        this.suppressionService = suppressionService;
    }

    @Override
    public List<Long> readEndpointIdsByRule(ComplianceRule r) {

        // On a miss, loads every suppression of the rule and collects each one's endpoint ID. The
        // stored list itself is returned, including an empty one when nothing is suppressed.
        return ruleEpIdsMap.get().computeIfAbsent(r,
                (rule) -> suppressionService.readByRuleIds(rule.getId())
                        .stream().map(ComplianceSuppression::getEndpoint)
                        .map(EndpointServer::getId)
                        .collect(Collectors.toList()));

    }

    @Override
    public void clear() {

        ruleEpIdsMap.get().clear();
    }
}
