/*
 * Runs each enabled ComplianceEvaluator against one rule and gathers their exception candidates
 * into a single list, in the order of the injected evaluator list. The work is handed to
 * loginTemplate.invokeSecured together with the rule's owner, whose permissions resolveOwner loads
 * first.
 */
package com.branovia.management.compliance.evaluation.helpers;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.authorization.services.PermissionService;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.management.compliance.evaluation.evaluators.ComplianceEvaluator;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.model.AppUser;
import com.branovia.model.shared.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.security.PermitAll;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class ComplianceRulesEvaluationServiceImpl implements ComplianceRulesEvaluationService {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private UserLoginTemplate loginTemplate;
    @Autowired
    private PermissionService permissionService;
    @Autowired
    private AuthorizationService authorizationService;
    /**
     * Optional injection: with no evaluator beans, the empty list stays and evaluate returns no
     * candidates.
     */
    @Autowired(required = false)
    private List<ComplianceEvaluator> evaluators = new ArrayList<>();

    @Transactional(readOnly = true)
    @PermitAll
    @Override
    public List<ComplianceException> evaluate(final ComplianceRule rule, final List<Long> inProgressIds) {
            // resolveOwner is evaluated as an argument before invokeSecured is entered, so the
            // owner's permissions are loaded before any evaluator runs.
            return loginTemplate.invokeSecured(() ->{
            if (logger.isDebugEnabled()) {
                logger.debug("about to evaluate compliance rule '{}'", rule.getName());
            }

                List<ComplianceException> candidates  = new ArrayList<>();

            for (ComplianceEvaluator evaluator : evaluators) {
                // Disabled evaluators are skipped entirely; enabled ones append their candidates
                // to the list without deduplication.
                if (evaluator.isEnabled()) {
                	candidates.addAll(evaluator.evaluate(rule, inProgressIds));
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("compliance rule '{}': resolved {} exception candidates", rule.getName(), candidates.size());
            }

            return candidates;
        }
        	, resolveOwner(rule));
    }

    @Transactional(readOnly = true)
    @PermitAll
    @Override
    public AppUser resolveOwner(ComplianceRule rule) {
        // Writes the freshly read permissions onto the owner object obtained from the rule and
        // returns that same object.
        AppUser owner = rule.getOwner();
        Collection<Permission> permissions = permissionService.readPermissions(owner);
        owner.setPermissions(permissions);

        return owner;
    }
}
