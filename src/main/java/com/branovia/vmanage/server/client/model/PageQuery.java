/*
 * Describes one page request to a search: how many rows to return (limit), where to start
 * (offset), JSON filter and sort strings, facet column keys and a request id. GWTPageConverter
 * fills the limit, offset, sort and filter, and leaves the other fields to callers. The fields are
 * plain and unchecked, so any range rules live with the code that sets them.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.List;

public class PageQuery<T extends  CBaseEntity> implements Serializable, IsSerializable {

    private int                 limit;

    /**
     * Counted in rows, not pages: GWTPageConverter sets it to page times limit.
     */
    private int                 offset;

    private List<String>        columnKeysForFacets;

    private JSONQueryFilter jsonQueryFilter;

    private String              jsonSort;

    private long                requestQueryId;

    public int getLimit() {
        return limit;
    }

    public void setLimit( int limit ) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset( int offset ) {
        this.offset = offset;
    }

    public List<String> getColumnKeysForFacets() {
        return columnKeysForFacets;
    }

    public void setColumnKeysForFacets( List<String> columnKeysForFacets ) {
        this.columnKeysForFacets = columnKeysForFacets;
    }

    public String getJsonSort() {
        return jsonSort;
    }

    public void setJsonSort( String jsonSort ) {
        this.jsonSort = jsonSort;
    }

    public long getRequestQueryId() {
        return requestQueryId;
    }

    public void setRequestQueryId(long requestQueryId) {
        this.requestQueryId = requestQueryId;
    }

    public JSONQueryFilter getJsonQueryFilter() {
        return this.jsonQueryFilter;
    }

    public void setJsonQueryFilter( JSONQueryFilter jsonQueryFilter ) {
        this.jsonQueryFilter = jsonQueryFilter;
    }
}
