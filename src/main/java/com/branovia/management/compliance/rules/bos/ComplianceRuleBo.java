/*
 * Holds one compliance rule in business form: its name and condition, the service, tool, owner and
 * smart group it refers to by id, how violations get fixed, its severity, an enabled flag and an
 * optional schedule. Every setter stores its argument unchecked, nulls included, and returns the
 * same instance so a rule can be built in one chained expression. equals compares most fields, and
 * hashCode hashes a smaller subset of them.
 */
package com.branovia.management.compliance.rules.bos;

import java.util.Objects;

public class ComplianceRuleBo {
    public enum Condition {SHOULD_EXIST, SHOULD_NOT_EXIST}

    public enum FixStrategy {OFF, ONCE, MODERATELY, AGGRESSIVELY}

    public enum Severity {LOW, MEDIUM, HIGH}

    public enum AppliedFor {SERVICE, TOOL}

    private String name;
    private Condition condition;
    private Long managementServiceId;
    /**
     * ownerId is left out of equals, hashCode and toString, so two rules that differ only in owner
     * compare equal.
     */
    private Long ownerId;
    private Long toolId;
    private Long smartGroupId;
    private FixStrategy fixStrategy;
    private AppliedFor appliedFor;
    private Severity severity;
    /**
     * A Boolean, so an unset rule yields null rather than false; unboxing that null in a boolean
     * context throws NullPointerException.
     */
    private Boolean enabled;
    /**
     * The scheduler is not compared, hashed or printed, so rules that differ only in schedule
     * count as equal.
     */
    private TimeFramesSchedulerBo scheduler;

    public String getName() {
        return name;
    }

    public ComplianceRuleBo setName(String name) {
        this.name = name;
        return this;
    }

    public Condition getCondition() {
        return condition;
    }

    public ComplianceRuleBo setCondition(Condition condition) {
        this.condition = condition;
        return this;
    }

    public Long getToolId() {
        return toolId;
    }

    public ComplianceRuleBo setToolId(final Long toolId) {
        this.toolId = toolId;
        return this;
    }

    public AppliedFor getAppliedFor() {
        return appliedFor;
    }

    public ComplianceRuleBo setAppliedFor(final AppliedFor appliedFor) {
        this.appliedFor = appliedFor;
        return this;
    }

    public Long getManagementServiceId() {
        return managementServiceId;
    }

    public ComplianceRuleBo setManagementServiceId(Long managementServiceId) {
        this.managementServiceId = managementServiceId;
        return this;
    }

    public Long getSmartGroupId() {
        return smartGroupId;
    }

    public ComplianceRuleBo setSmartGroupId(Long smartGroupId) {
        this.smartGroupId = smartGroupId;
        return this;
    }

    public FixStrategy getFixStrategy() {
        return fixStrategy;
    }

    public ComplianceRuleBo setFixStrategy(FixStrategy fixStrategy) {
        this.fixStrategy = fixStrategy;
        return this;
    }

    public Severity getSeverity() {
        return severity;
    }

    public ComplianceRuleBo setSeverity(Severity severity) {
        this.severity = severity;
        return this;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public ComplianceRuleBo setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public TimeFramesSchedulerBo getScheduler() {
        return scheduler;
    }

    public ComplianceRuleBo setScheduler(TimeFramesSchedulerBo scheduler) {
        this.scheduler = scheduler;
        return this;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public ComplianceRuleBo setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
        return this;
    }

    @Override
    public String toString() {
        // Prints every field except ownerId and scheduler; unset fields show as the text null.
        return "ComplianceRuleBo{" +
                "name='" + name + '\'' +
                ", condition=" + condition +
                ", managementServiceId=" + managementServiceId +
                ", smartGroupId=" + smartGroupId +
                ", fixStrategy=" + fixStrategy +
                ", severity=" + severity +
                ", toolId=" + toolId +
                ", appliedFor=" + appliedFor +
                ", enabled=" + enabled +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass instead of instanceof means an instance of a subclass never equals a
        // plain ComplianceRuleBo.
        if (o == null || getClass() != o.getClass()) return false;
        ComplianceRuleBo that = (ComplianceRuleBo) o;
        // Objects.equals treats two nulls as equal, so two rules with the same unset ids still
        // match; enum fields use == because each constant is a single instance.
        return Objects.equals(name, that.name) &&
                condition == that.condition &&
                Objects.equals(managementServiceId, that.managementServiceId) &&
                Objects.equals(smartGroupId, that.smartGroupId) &&
                Objects.equals(appliedFor, that.appliedFor) &&
                Objects.equals(toolId, that.toolId) &&
                fixStrategy == that.fixStrategy &&
                severity == that.severity &&
                Objects.equals(enabled, that.enabled);
    }

    @Override
    public int hashCode() {
        // Hashes only name, condition, managementServiceId, smartGroupId, fixStrategy, severity
        // and enabled. Every hashed field is also compared in equals, so equal rules always hash
        // alike. Rules that differ only in appliedFor or toolId share a hash, though equals still
        // tells them apart.
        return Objects.hash(name, condition, managementServiceId, smartGroupId, fixStrategy, severity, enabled);
    }
}
