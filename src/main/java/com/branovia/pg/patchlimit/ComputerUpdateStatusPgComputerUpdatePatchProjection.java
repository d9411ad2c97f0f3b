/*
 * Holds one endpoint's update status for one update patch, keyed by the computer id and the patch
 * id.
 */
package com.branovia.pg.patchlimit;

import com.branovia.patchgovernance.entities.EndpointUpdateStatus;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ComputerUpdateStatusPgComputerUpdatePatchProjection {
  EndpointUpdateStatus status;
  Long computerId;
  Long updatePatchId;
}
