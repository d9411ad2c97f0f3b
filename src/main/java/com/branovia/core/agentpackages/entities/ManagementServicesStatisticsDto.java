package com.branovia.core.agentpackages.entities;

/**
 * Data transfer object that contains agent package statistics of management services
 */
public class ManagementServicesStatisticsDto {
    /**
     * Boxed, so it stays null until set.
     */
    private Integer total;

    public Integer getTotal() {
        return total;
    }

    /**
     * Returns this so setters can be chained.
     */
    public ManagementServicesStatisticsDto setTotal(Integer total) {
        this.total = total;
        return this;
    }

    @Override
    public String toString() {
        return "ManagementServicesStatisticsDto{" +
                "total=" + total +
                '}';
    }
}
