/*
 * Gathers the parameters for updating computer groups: group ids, a filter and a sub-query string,
 * an updated count, a collection of active names, and the kind of entity the query targets. All
 * setters except setQueryEntity return this, so calls can be chained.
 */
package com.branovia.patchgovernance.dtos;

import java.util.Collection;

public class UpdatePgComputerGroupDto {
    private Long[] groupId;
    private String filter;
    private String subQuery;
    private Integer updatedCnt;

    private Collection<String> activeNames;

    /**
     * Defaults to COMPUTER, so callers that never set it get the computer kind.
     */
    private QueryEntity queryEntity = QueryEntity.COMPUTER;

    public Long[] getGroupId() {
        return groupId;
    }

    public UpdatePgComputerGroupDto setGroupId(Long[] groupId) {
        this.groupId = groupId;
        return this;
    }

    public String getFilter() {
        return filter;
    }

    public UpdatePgComputerGroupDto setFilter(String filter) {
        this.filter = filter;
        return this;
    }

    public String getSubQuery() {
        return subQuery;
    }

    public UpdatePgComputerGroupDto setSubQuery(String subQuery) {
        this.subQuery = subQuery;
        return this;
    }

    public Integer getUpdatedCnt() {
        return updatedCnt;
    }

    public UpdatePgComputerGroupDto setUpdatedCnt(Integer updatedCnt) {
        this.updatedCnt = updatedCnt;
        return this;
    }

    public Collection<String> getActiveNames() {
        return activeNames;
    }

    public UpdatePgComputerGroupDto setActiveNames(Collection<String> activeNames) {
        this.activeNames = activeNames;
        return this;
    }

    public QueryEntity getQueryEntity() {
        return queryEntity;
    }

    /**
     * Returns void, unlike the other setters, so it cannot sit inside a chain of setter calls and
     * must be its own statement.
     */
    public void setQueryEntity(final QueryEntity queryEntity) {
        this.queryEntity = queryEntity;
    }

    /**
     * These are the two kinds a query can target. COMPUTER is the default set on the field above.
     */
    public static enum QueryEntity {
        COMPLIANCE,
        COMPUTER
    }
}
