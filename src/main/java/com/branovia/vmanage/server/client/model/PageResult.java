package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.ColumnFacet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one page of search results: the entries, a total count, column and dynamic facet lists,
 * and a request id. GWTPageConverter reads the entries and the total to build a DTO.
 */
public class PageResult<T extends CBaseEntity> implements Serializable, IsSerializable{

    public PageResult() {
    }

    /**
     * Starts null, unlike the two facet lists, which start empty so their getters on a fresh
     * result return an empty list rather than null.
     */
    private List<T> entries;

    /**
     * Stored independently of entries; nothing here ties it to the size of the entries list.
     */
    private int totalCount;

    private List<ColumnFacet> columnFacets = new ArrayList<ColumnFacet>();

    private List<ColumnFacet> dynamicFacets = new ArrayList<ColumnFacet>();

    private long requestQueryId;

    public List<T> getEntries() {
        return entries;
    }

    public void setEntries( List<T> entries ) {
        this.entries = entries;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount( int totalCount ) {
        this.totalCount = totalCount;
    }

    public List<ColumnFacet> getColumnFacets() {
        return columnFacets;
    }

    public void setColumnFacets( List<ColumnFacet> columnFacets ) {
        this.columnFacets = columnFacets;
    }

    public List<ColumnFacet> getDynamicFacets() {
        return dynamicFacets;
    }

    public void setDynamicFacets(List<ColumnFacet> dynamicFacets) {
        this.dynamicFacets = dynamicFacets;
    }

    public long getRequestQueryId() {
        return requestQueryId;
    }

    public void setRequestQueryId(long requestQueryId) {
        this.requestQueryId = requestQueryId;
    }
}
