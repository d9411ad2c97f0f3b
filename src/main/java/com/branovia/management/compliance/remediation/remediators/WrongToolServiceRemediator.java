/*
 * Deploy-based remediator that accepts only WRONG_TOOL_SERVICE exceptions; eligibility checks,
 * grouping by agent package, deployment and status updates are all inherited.
 */
package com.branovia.management.compliance.remediation.remediators;

import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;

import java.util.Collections;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public final class WrongToolServiceRemediator extends DeployServiceRemediator {

    @Override
    public Set<ComplianceExceptionType> supportedExceptionTypes() {
        return Collections.singleton(ComplianceExceptionType.WRONG_TOOL_SERVICE);
    }
}
