package com.branovia.management.compliance.evaluation.evaluators;

import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.AppliedFor;
import com.branovia.management.compliance.rules.entities.ComplianceCondition;
import com.branovia.management.compliance.rules.entities.ComplianceRule;

import org.springframework.stereotype.Component;

/**
 * Finds {@link EndpointServer}s which have the agent package specified by compliance rule with error as
 * installation status and in addition have ON power state. Creates {@link ComplianceException}s which are of type
 * {@link ComplianceExceptionType#TOOL_FAILED} and are related to rule with condition
 * {@link ComplianceCondition#SHOULD_EXIST}
 *
 */
@Component
public class ToolFailedToRunEvaluator extends GeneralComplianceEvaluator {

    /**
     * The package ID is inserted unquoted as a number. For example, ID 17 gives
     * {"installationPackageId":17}. Only powered-on endpoints with status ERROR match.
     */
    public static final String QUERY_TEMPLATE = "{\"$and\":[{\"powerState\":\"ON\"},{\"installationPackageId\":%d},{\"installationStatus\":\"ERROR\"}]}";

    @Override
    protected boolean acceptRule(ComplianceRule rule) {
        return rule.getCondition() == ComplianceCondition.SHOULD_EXIST && rule.getAppliedFor() == AppliedFor.SERVICE;
    }

    @Override
    protected String getQuery(ComplianceRule rule) {
        // getId() must return an integral type, because %d throws IllegalFormatConversionException
        // otherwise.
        return String.format(QUERY_TEMPLATE, rule.getAgentPackage().getId());
    }

    @Override
    protected ComplianceExceptionType getType() {
        return ComplianceExceptionType.TOOL_FAILED;
    }

}
