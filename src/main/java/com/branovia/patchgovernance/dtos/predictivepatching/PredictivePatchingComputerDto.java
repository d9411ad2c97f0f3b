/*
 * Holds one computer's row for a predictive patching view: its name, address, attention data,
 * group ids, operating system id and two flags. Instances sort by name without regard to case, so
 * a list of them can be put in alphabetical order with Collections.sort or kept in a sorted
 * collection.
 */
package com.branovia.patchgovernance.dtos.predictivepatching;

import com.branovia.patchgovernance.dtos.RequireAttentionComplianceDto;

import java.util.LinkedList;
import java.util.List;

public class PredictivePatchingComputerDto implements Comparable<PredictivePatchingComputerDto> {

    private String name;
    private RequireAttentionComplianceDto requireAttention;
    /**
     * Starts as an empty mutable list, so callers can add group ids without a null check;
     * setSmartGroupIds replaces it with whatever list is passed, null included.
     */
    private List<Long> smartGroupIds = new LinkedList<>();
    /**
     * Stays -1 until setOsId is called.
     */
    private int osId = -1;
    private boolean lowDiskSpace;
    private boolean updatingEndpointGroup;
    private String ip;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RequireAttentionComplianceDto getRequireAttention() {
        return requireAttention;
    }

    public void setRequireAttention(RequireAttentionComplianceDto requireAttention) {
        this.requireAttention = requireAttention;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    public int getOsId() {
        return osId;
    }

    public void setOsId(int osId) {
        this.osId = osId;
    }

    public boolean isLowDiskSpace() {
        return lowDiskSpace;
    }

    public void setLowDiskSpace(boolean lowDiskSpace) {
        this.lowDiskSpace = lowDiskSpace;
    }

    public List<Long> getSmartGroupIds() {
        return smartGroupIds;
    }

    public void setSmartGroupIds(List<Long> smartGroupIds) {
        this.smartGroupIds = smartGroupIds;
    }

    @Override
    public int compareTo(PredictivePatchingComputerDto o) {
        // Compares names ignoring case, so "alpha" sorts before "Beta"; a null name on either side
        // throws NullPointerException, and names that differ only in case, such as "PC1" and
        // "pc1", compare as 0, so a TreeSet keeps only one of them.
        return this.name.compareToIgnoreCase(o.name);
    }

    public boolean isUpdatingEndpointGroup() {
        return updatingEndpointGroup;
    }

    public void setUpdatingEndpointGroup(boolean updatingEndpointGroup) {
        this.updatingEndpointGroup = updatingEndpointGroup;
    }
}
