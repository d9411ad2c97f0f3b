/*
 * Contract with a single read: every ComputerCompliance record tied to a given RemediationPlan,
 * returned as a list.
 */
package com.branovia.patchgovernance.services;

import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.RemediationPlan;

import java.util.List;

public interface ComputerComplianceReaderService {

  List<ComputerCompliance> readByRemediationPlan(RemediationPlan remediationPlan);
}
