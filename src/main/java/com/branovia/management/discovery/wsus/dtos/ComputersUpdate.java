/*
 * Wraps a batch of per-computer update summaries read from the lowercase key computers, unlike the
 * capitalized Computers key in PgComputersAndGroups; the list field has package access rather than
 * private.
 */
package com.branovia.management.discovery.wsus.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ComputersUpdate {
    @JsonProperty("computers")
    List<UpdateSummaryPerComputer> updateSummaryPerComputerList;

    public List<UpdateSummaryPerComputer> getUpdateSummaryPerComputerList() {
        return updateSummaryPerComputerList;
    }

    public void setUpdateSummaryPerComputerList(List<UpdateSummaryPerComputer> updateSummaryPerComputerList) {
        this.updateSummaryPerComputerList = updateSummaryPerComputerList;
    }
}
