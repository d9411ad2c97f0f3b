/*
 * Carries a compliance rule across the REST layer and reuses the business object's enums for
 * condition, fix strategy, applied-for and severity. Where the business form holds bare ids, this
 * form holds display data: the management service and smart groups as SimpleDto values and the
 * owner and last modifier as strings. It also adds a tool version, a last-modified number and a
 * TimeFramesSchedulerDto. Smart groups are a collection here, while the business form holds a
 * single smartGroupId. Every setter returns the same instance for chaining. equals and hashCode
 * start from BaseDto's results and then add this class's own fields.
 */
package com.branovia.management.compliance.rules.dtos;

import com.branovia.management.compliance.rules.bos.ComplianceRuleBo;
import com.branovia.rest.dtos.BaseDto;
import com.branovia.rest.dtos.SimpleDto;

import java.util.Collection;
import java.util.Objects;

public class ComplianceRuleDto extends BaseDto<ComplianceRuleDto> {
    private String name;
    private String managementToolVersion;
    private ComplianceRuleBo.Condition condition;
    private SimpleDto managementService;
    /**
     * Equality of this field follows the collection that was passed in. A List compares elements
     * in order, a Set ignores order, and a List never equals a Set.
     */
    private Collection<SimpleDto> smartGroups;
    private ComplianceRuleBo.FixStrategy fixStrategy;
    private ComplianceRuleBo.AppliedFor appliedFor;
    private String owner;
    /**
     * ownerId is left out of toString, equals and hashCode, so DTOs that differ only in ownerId
     * compare equal.
     */
    private Long ownerId;
    private String lastModifier;
    /**
     * lastModified takes part in equals and hashCode, so two copies of the same rule taken at
     * different modification times are not equal.
     */
    private Long lastModified;
    private ComplianceRuleBo.Severity severity;
    private Boolean enabled;
    /**
     * This field is compared through TimeFramesSchedulerDto.equals, which ignores the order and
     * repeats of time frames.
     */
    private TimeFramesSchedulerDto timeFramesScheduler;

    public String getName() {
        return name;
    }

    public ComplianceRuleDto setName(String name) {
        this.name = name;
        return this;
    }

    public ComplianceRuleBo.Condition getCondition() {
        return condition;
    }

    public ComplianceRuleDto setCondition(ComplianceRuleBo.Condition condition) {
        this.condition = condition;
        return this;
    }

    public SimpleDto getManagementService() {
        return managementService;
    }

    public ComplianceRuleDto setManagementService(SimpleDto managementService) {
        this.managementService = managementService;
        return this;
    }

    public Collection<SimpleDto> getSmartGroups() {
        return smartGroups;
    }

    public ComplianceRuleDto setSmartGroups(Collection<SimpleDto> smartGroups) {
        this.smartGroups = smartGroups;
        return this;
    }

    public ComplianceRuleBo.FixStrategy getFixStrategy() {
        return fixStrategy;
    }

    public ComplianceRuleDto setFixStrategy(ComplianceRuleBo.FixStrategy fixStrategy) {
        this.fixStrategy = fixStrategy;
        return this;
    }

    public String getOwner() {
        return owner;
    }

    public ComplianceRuleDto setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public ComplianceRuleBo.AppliedFor getAppliedFor() {
        return appliedFor;
    }

    public ComplianceRuleDto setAppliedFor(ComplianceRuleBo.AppliedFor appliedFor) {
        this.appliedFor = appliedFor;
        return this;
    }

    public String getLastModifier() {
        return lastModifier;
    }

    public ComplianceRuleDto setLastModifier(String lastModifier) {
        this.lastModifier = lastModifier;
        return this;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public ComplianceRuleDto setLastModified(Long lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    public ComplianceRuleBo.Severity getSeverity() {
        return severity;
    }

    public ComplianceRuleDto setSeverity(ComplianceRuleBo.Severity severity) {
        this.severity = severity;
        return this;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public ComplianceRuleDto setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public String getManagementToolVersion() {
        return managementToolVersion;
    }

    public ComplianceRuleDto setManagementToolVersion(String managementToolVersion) {
        this.managementToolVersion = managementToolVersion;
        return this;
    }

    public TimeFramesSchedulerDto getTimeFramesScheduler() {
        return timeFramesScheduler;
    }

    public ComplianceRuleDto setTimeFramesScheduler(TimeFramesSchedulerDto timeFramesScheduler) {
        this.timeFramesScheduler = timeFramesScheduler;
        return this;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public ComplianceRuleDto setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
        return this;
    }

    /**
     * Prints every field except ownerId; the nested service, groups and scheduler appear through
     * their own toString.
     */
    @Override
    public String toString() {
        return "ComplianceRuleDto{" +
                "name='" + name + '\'' +
                ", managementToolVersion=" + managementToolVersion +
                ", condition=" + condition +
                ", appliedFor=" + appliedFor +
                ", managementService=" + managementService +
                ", smartGroups=" + smartGroups +
                ", fixStrategy=" + fixStrategy +
                ", owner='" + owner + '\'' +
                ", lastModifier='" + lastModifier + '\'' +
                ", lastModified=" + lastModified +
                ", severity=" + severity +
                ", enabled=" + enabled +
                ", timeFramesScheduler=" + timeFramesScheduler +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Whatever BaseDto.equals checks runs first, and a mismatch there returns false before
        // this class's fields are read.
        if (!super.equals(o)) return false;
        ComplianceRuleDto that = (ComplianceRuleDto) o;
        // appliedFor is compared here but not hashed. Every hashed field is also compared, so
        // equal DTOs still produce equal hashes.
        return Objects.equals(name, that.name) &&
                Objects.equals(managementToolVersion, that.managementToolVersion) &&
                condition == that.condition &&
                Objects.equals(managementService, that.managementService) &&
                Objects.equals(smartGroups, that.smartGroups) &&
                fixStrategy == that.fixStrategy &&
                Objects.equals(owner, that.owner) &&
                Objects.equals(lastModifier, that.lastModifier) &&
                Objects.equals(lastModified, that.lastModified) &&
                Objects.equals(appliedFor, that.appliedFor) &&
                severity == that.severity &&
                Objects.equals(enabled, that.enabled) &&
                Objects.equals(timeFramesScheduler, that.timeFramesScheduler);
    }

    @Override
    public int hashCode() {
        // Folds in super.hashCode so the hash follows BaseDto's share of equality; appliedFor and
        // ownerId are not hashed.
        return Objects.hash(super.hashCode(), name, managementToolVersion, condition, managementService, smartGroups, fixStrategy, owner, lastModifier, lastModified, severity, enabled, timeFramesScheduler);
    }
}
