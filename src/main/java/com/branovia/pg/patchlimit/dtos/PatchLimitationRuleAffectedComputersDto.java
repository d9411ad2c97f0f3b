/*
 * Carries a rule id, the ids of the computers it affects, and a count of those computers.
 */
package com.branovia.pg.patchlimit.dtos;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class PatchLimitationRuleAffectedComputersDto {
    private Long ruleId;
    /**
     * Starts at 0 and is set on its own, not derived from the size of the list.
     */
    private int numAffectedComputers = 0;
    private List<Long> affectedComputers;
}
