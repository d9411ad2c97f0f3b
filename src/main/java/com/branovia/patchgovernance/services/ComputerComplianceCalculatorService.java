/*
 * Contract for computing and persisting a computer's compliance by id, picking the first
 * ComputerCompliance of a list while removing duplicates, and deriving an int from a PgComputer
 * through resolveSuspensionNum.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.PgComputer;

import java.util.List;

public interface ComputerComplianceCalculatorService {

  void calculateAndPersistComplianceForComputer(Long computerId) throws PermissionException;

  ComputerCompliance getFirstAndRemoveDuplicates(List<ComputerCompliance> compliances);

  int resolveSuspensionNum(PgComputer pgComputer);
}
