/*
 * Declares a lookup from a compliance exception to a ComplianceRemediator, plus filtering of an
 * exception list and a readout of remediable exception types.
 */
package com.branovia.management.compliance.remediation.utils;

import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.remediation.remediators.ComplianceRemediator;

import java.util.List;
import java.util.Set;

public interface RemediatorsHandler {
    /**
     * Takes nothing and returns nothing, so its effect can only be on the implementation's own
     * state.
     */
    void map();
    ComplianceRemediator read(ComplianceException complianceException);
    List<ComplianceException> filterOutNonRemediable(List<ComplianceException> complianceExceptionList);
    Set<ComplianceExceptionType> readRemediatableTypes();
}
