/*
 * Holds one endpoint's readiness record as a plain mutable carrier: its identifier, computer name
 * and address, three optional Long fields, a nested ReadinessCriteriaDto, a nested
 * ReadinessValuesDto, and a status string. Each setter stores its argument unchanged and returns
 * the same instance, so a caller can build a record in one chained expression with the calls in
 * any order. No field is checked or derived here.
 */
package com.branovia.pg.endpointreadiness.dtos;

public class EndpointReadinessDto {

    /**
     * Primitive long, so an identifier that was never set reads as 0 rather than null.
     */
    private long endpointId;
    private String computerName;
    private String ip;
    /**
     * These three have no access modifier, unlike the fields around them, so code in the same
     * package can read or write them directly without the setters. Each stays null until set.
     */
    Long lastTested;
    Long lastReady;
    Long lastReported;

    private ReadinessCriteriaDto criteria;
    private ReadinessValuesDto values;

    private String taskItemStatus;

    public String getComputerName() {
        return computerName;
    }

    public EndpointReadinessDto setComputerName(String computerName) {
        this.computerName = computerName;
        return this;
    }

    public Long getLastTested() {
        return lastTested;
    }

    public EndpointReadinessDto setLastTested(Long lastTested) {
        this.lastTested = lastTested;
        return this;
    }

    public Long getLastReady() {
        return lastReady;
    }

    public EndpointReadinessDto setLastReady(Long lastReady) {
        this.lastReady = lastReady;
        return this;
    }

    public Long getLastReported() {
        return lastReported;
    }

    public EndpointReadinessDto setLastReported(Long lastReported) {
        this.lastReported = lastReported;
        return this;
    }

    public ReadinessCriteriaDto getCriteria() {
        return criteria;
    }

    public EndpointReadinessDto setCriteria(ReadinessCriteriaDto criteria) {
        this.criteria = criteria;
        return this;
    }

    public ReadinessValuesDto getValues() {
        return values;
    }

    public EndpointReadinessDto setValues(ReadinessValuesDto values) {
        this.values = values;
        return this;
    }

    public long getEndpointId() {
        return endpointId;
    }

    public EndpointReadinessDto setEndpointId(long endpointId) {
        this.endpointId = endpointId;
        return this;
    }

    public String getIp() {
        return ip;
    }

    public EndpointReadinessDto setIp(String ip) {
        this.ip = ip;
        return this;
    }

    public EndpointReadinessDto setTaskItemStatus(String taskItemStatus) {
        this.taskItemStatus = taskItemStatus;
        return this;
    }

    public String getTaskItemStatus() {
        return taskItemStatus;
    }
}
