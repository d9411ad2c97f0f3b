/*
 * Declares a contract that turns compliance exceptions into Activity results, singly or as a list,
 * and reports which exception types and which single exceptions it can handle.
 */
package com.branovia.management.compliance.remediation.remediators;

import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.model.Activity;

import java.util.List;
import java.util.Set;

public interface ComplianceRemediator {
    Activity remediate(ComplianceException complianceException);
    List<Activity> remediate(List<ComplianceException> complianceExceptions);
    Set<ComplianceExceptionType> supportedExceptionTypes();
    /**
     * A check on one exception instance, separate from the type set returned above.
     */
    boolean isRemediable(ComplianceException complianceException);

}
