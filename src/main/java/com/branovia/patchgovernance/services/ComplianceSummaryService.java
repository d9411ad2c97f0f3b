/*
 * Contract for building one ComplianceSummary restricted to a collection of OsFamily values and a
 * list of remediation plan ids; the call may throw PermissionException.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsFamily;
import com.branovia.patchgovernance.entities.compliance.ComplianceSummary;

import java.util.Collection;
import java.util.List;

public interface ComplianceSummaryService {

  ComplianceSummary getComplianceSummary(Collection<OsFamily> osFamilies, List<Long> remediationPlanIds)
          throws PermissionException;

}
