/*
 * For SHOULD_EXIST service rules whose package has a backend, finds powered-on endpoints that
 * carry this package's installation id but have no installation backend id. These are reported as
 * TOOL_REGISTRATION_FAILED, meaning the package was installed but not tied to a backend.
 */
package com.branovia.management.compliance.evaluation.evaluators;

import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.AppliedFor;
import com.branovia.management.compliance.rules.entities.ComplianceCondition;
import com.branovia.management.compliance.rules.entities.ComplianceRule;

import org.springframework.stereotype.Component;

@Component
public class ToolRegistrationFailedEvaluator extends GeneralComplianceEvaluator{

	/**
	 * %d requires getId to return an integral type. Otherwise String.format throws
	 * IllegalFormatConversionException. Both conditions in the second object must hold on the same
	 * endpoint.
	 */
	public static final String QUERY_TEMPLATE = "{\"$and\":["+
            "{\"powerState\":\"ON\"},"+
            "{\"installationPackageId\":%d, \"installationBackendId\":null}"+
            "]}";

    @Override
	protected boolean acceptRule(ComplianceRule rule) {
		return rule.getCondition() == ComplianceCondition.SHOULD_EXIST && rule.getAppliedFor() == AppliedFor.SERVICE && rule.getAgentPackage().getBackend() != null;
	}

	@Override
	protected String getQuery(ComplianceRule rule) {
		return String.format(QUERY_TEMPLATE, rule.getAgentPackage().getId());
	}

	@Override
	protected ComplianceExceptionType getType() {
		return ComplianceExceptionType.TOOL_REGISTRATION_FAILED;
	}

}
