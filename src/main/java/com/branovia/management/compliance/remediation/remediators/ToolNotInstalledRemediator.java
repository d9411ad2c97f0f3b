/*
 * Deploy-based remediator for TOOL_NOT_INSTALLED and TOOL_AS_PACKAGE exceptions; all deployment,
 * grouping and status handling is inherited.
 */
package com.branovia.management.compliance.remediation.remediators;

import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
final class ToolNotInstalledRemediator extends DeployServiceRemediator {

    @Override
    public Set<ComplianceExceptionType> supportedExceptionTypes() {
        // Each call builds a fresh set through an anonymous HashSet subclass.
        return new HashSet<ComplianceExceptionType>() {{
            add(ComplianceExceptionType.TOOL_NOT_INSTALLED);
            add(ComplianceExceptionType.TOOL_AS_PACKAGE);
        }};
    }
}
