/*
 * Holds a request to assign or unassign one maintenance window for the targets that a query and a
 * subquery select. Accessors expose each field for binding.
 */
package com.branovia.management.maintenancewindow.dtos;

public class UpdateMaintenanceToServersDto {

    /**
     * These fields are package-private, so code outside the package reaches them only through the
     * accessors.
     */
    Long maintenanceWindowId;
    String query;
    String subQuery;
    MaintenanceWindowActions action;
    /**
     * Defaults to COMPUTER, so a request that never sets queryEntity is treated as a computer
     * query.
     */
    private QueryEntity queryEntity = QueryEntity.COMPUTER;

    public Long getMaintenanceWindowId() {
        return maintenanceWindowId;
    }

    public void setMaintenanceWindowId(Long maintenanceWindowId) {
        this.maintenanceWindowId = maintenanceWindowId;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getSubQuery() {
        return subQuery;
    }

    public void setSubQuery(String subQuery) {
        this.subQuery = subQuery;
    }

    public MaintenanceWindowActions getAction() {
        return action;
    }

    public void setAction(MaintenanceWindowActions action) {
        this.action = action;
    }

    public QueryEntity getQueryEntity() {
        return queryEntity;
    }

    public void setQueryEntity(QueryEntity queryEntity) {
        this.queryEntity = queryEntity;
    }

    public enum QueryEntity {
        COMPLIANCE,
        COMPUTER;
    }
}
