package com.branovia.computergroups.dtos;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A remediation plan that uses a smart group; a plan the user can't access stays empty.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SmartGroupRemediationPlan {
  private Integer id;
  private String name;
  private boolean accessible;
}
