/*
 * Summarises an UpdatePgComputerGroupResult as two counts and a group-name string. The counts are
 * the number of updated computers and the size of the fromActiveWorkflow list. The group names are
 * joined into one comma-separated string. The no-argument constructor and setters allow fields to
 * be filled one by one. The other constructor derives all three fields from the entity in one
 * step.
 */
package com.branovia.patchgovernance.dtos;

import com.branovia.model.ComputerGroup;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePgComputerGroupResult;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class UpdatePgComputerGroupResultDto {
    private Integer updated;
    private Integer fromActiveWorkflow;
    private String computerGroup;

    public Integer getUpdated() {
        return updated;
    }

    public void setUpdated(Integer updated) {
        this.updated = updated;
    }

    public Integer getFromActiveWorkflow() {
        return fromActiveWorkflow;
    }

    public void setFromActiveWorkflow(Integer fromActiveWorkflow) {
        this.fromActiveWorkflow = fromActiveWorkflow;
    }

    public String getComputerGroup() {
        return computerGroup;
    }

    public void setComputerGroup(String computerGroup) {
        this.computerGroup = computerGroup;
    }

    public UpdatePgComputerGroupResultDto() {
    }

    /**
     * Derives each field from the result. A null collection counts as 0, so both counts are never
     * null after this constructor runs.
     */
    public UpdatePgComputerGroupResultDto(UpdatePgComputerGroupResult result) {
        Collection<ComputerGroup> computerGroup = result.getComputerGroup();
        // Names are joined only for a non-null, non-empty group collection, so otherwise
        // computerGroup stays null. For example, groups named A and B give "A,B".
        if (computerGroup != null && computerGroup.size() > 0) {
            this.computerGroup = computerGroup
                    .stream()
                    .map(ComputerGroup::getName)
                    .collect(Collectors.joining(","));
        }

        Set<PgComputer> updated = result.getUpdated();
        // A Set's size counts distinct computers by equals. The List size below counts every
        // element, including repeats.
        this.updated = updated == null ? 0 : updated.size();

        List<PgComputer> fromActiveWorkflow = result.getFromActiveWorkflow();
        this.fromActiveWorkflow = fromActiveWorkflow == null ? 0 : fromActiveWorkflow.size();

    }
}
