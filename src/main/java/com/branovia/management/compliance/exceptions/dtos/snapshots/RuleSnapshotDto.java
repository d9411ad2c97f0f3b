/*
 * Records a compliance rule as it stood in a snapshot: id, name, whether it can be fixed
 * automatically, creation time, owner, condition and severity. It also records the management
 * service and smart group tied to the rule. Its nested values and enums are all snapshot types
 * from this package, and setters return this for chaining.
 */
package com.branovia.management.compliance.exceptions.dtos.snapshots;

public class RuleSnapshotDto {
    private Long id;
    private String name;
    /**
     * Primitive, so a rule never marked reads as not auto-remediable rather than null.
     */
    private boolean autoRemediable;
    /**
     * Primitive long, so an unset snapshot reports 0 instead of null, unlike the boxed id.
     */
    private long createTime;

    // Associations
    private ManagementServiceSnapshotDto managementService;
    private SmartGroupSnapshotDto smartGroup;

    /**
     * Uses the snapshot enum, so the value is SHOULD_EXIST, SHOULD_NOT_EXIST, or null when unset.
     */
    private ComplianceConditionSnapshotDto condition;
    private ComplianceSeveritySnapshotDto severity;
    /**
     * Only the owner's id and user name are carried.
     */
    private UserSnapshotDto owner;


    public Long getId() {
        return id;
    }

    public RuleSnapshotDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public RuleSnapshotDto setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isAutoRemediable() {
        return autoRemediable;
    }

    public RuleSnapshotDto setAutoRemediable(boolean autoRemediable) {
        this.autoRemediable = autoRemediable;
        return this;
    }

    public ManagementServiceSnapshotDto getManagementService() {
        return managementService;
    }

    public RuleSnapshotDto setManagementService(ManagementServiceSnapshotDto managementService) {
        this.managementService = managementService;
        return this;
    }

    public SmartGroupSnapshotDto getSmartGroup() {
        return smartGroup;
    }

    public RuleSnapshotDto setSmartGroup(SmartGroupSnapshotDto smartGroup) {
        this.smartGroup = smartGroup;
        return this;
    }

    public long getCreateTime() {
        return createTime;
    }

    public RuleSnapshotDto setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
    }

    public ComplianceConditionSnapshotDto getCondition() {
        return condition;
    }

    public RuleSnapshotDto setCondition(ComplianceConditionSnapshotDto condition) {
        this.condition = condition;
        return this;
    }

    public ComplianceSeveritySnapshotDto getSeverity() {
        return severity;
    }

    public RuleSnapshotDto setSeverity(ComplianceSeveritySnapshotDto severity) {
        this.severity = severity;
        return this;
    }

    public UserSnapshotDto getOwner() {
        return owner;
    }

    public RuleSnapshotDto setOwner(UserSnapshotDto owner) {
        this.owner = owner;
        return this;
    }

}
