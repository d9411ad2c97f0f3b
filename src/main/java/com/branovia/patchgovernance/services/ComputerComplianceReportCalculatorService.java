/*
 * Contract for producing ComputerComplianceReportData for one PgComputer at a given Date
 * timestamp; the call may be refused with PermissionException.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.compliance.ComputerComplianceReportData;

import java.util.Date;

public interface ComputerComplianceReportCalculatorService {

  ComputerComplianceReportData getComputerComplianceReportData(PgComputer computer, Date ts) throws PermissionException;
}
