/*
 * Holds one step's settings: an rpId, an order position, an approval method, a criteria type, an
 * actionsOrDevices number and a compliance number.
 */
package com.branovia.patchgovernance.dtos;

import com.branovia.patchgovernance.entities.SequencePlanApprovalMethod;
import com.branovia.patchgovernance.entities.SequencePlanCriteriaType;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Lombok generates accessors, equals, hashCode and toString, and chain = true makes each setter
 * return this.
 */
@Data
@Accessors(chain = true)
public class SequenceRemediationPlanDto {
    private Long rpId;
    private Integer order;
    private SequencePlanApprovalMethod approval;
    private SequencePlanCriteriaType criteriaType;
    private Integer actionsOrDevices;
    private Integer compliance;
}
