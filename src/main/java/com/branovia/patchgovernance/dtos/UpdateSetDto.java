package com.branovia.patchgovernance.dtos;

import java.util.List;

/**
 * The changes to apply to the update set of a remediation plan, in order.
 */
public class UpdateSetDto {

    private List<ChangesDto> changes;

    public List<ChangesDto> getChanges() {
        return changes;
    }

    public void setChanges(List<ChangesDto> changes) {
        this.changes = changes;
    }
}
