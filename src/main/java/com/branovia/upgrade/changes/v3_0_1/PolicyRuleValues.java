/*
 * Holds one row of the joined negative-rule query as a mutable value object. Every setter returns
 * the same instance, so PolicyRulesMigration can chain them while copying columns out of a result
 * set, then read the values back through the getters when it binds the insert. Nothing is
 * validated, and each field stays null until it is set.
 */
package com.branovia.upgrade.changes.v3_0_1;

import java.sql.Date;

public class PolicyRuleValues {

    private Long id;
    private Long savedFilterId;
    private Long agentPackageId;
    private String status;
    /**
     * java.sql.Date, so the value can go straight to PreparedStatement.setDate without conversion.
     */
    private Date createdDate;
    private Long createdUserId;
    /**
     * Joined with packageName as "filter-package" to build the migrated rule's name.
     */
    private String savedFilterName;
    private String packageName;

    public PolicyRuleValues() {
    }

    public Long getId() {
        return id;
    }

    /**
     * Returns this so calls can be chained; every other setter here follows the same pattern.
     */
    public PolicyRuleValues setId(Long id) {
        this.id = id;
        return this;
    }

    public Long getSavedFilterId() {
        return savedFilterId;
    }

    public PolicyRuleValues setSavedFilterId(Long savedFilterId) {
        this.savedFilterId = savedFilterId;
        return this;
    }

    public Long getAgentPackageId() {
        return agentPackageId;
    }

    public PolicyRuleValues setAgentPackageId(Long agentPackageId) {
        this.agentPackageId = agentPackageId;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public PolicyRuleValues setStatus(String status) {
        this.status = status;
        return this;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public PolicyRuleValues setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
        return this;
    }

    public Long getCreatedUserId() {
        return createdUserId;
    }

    public PolicyRuleValues setCreatedUserId(Long createdUserId) {
        this.createdUserId = createdUserId;
        return this;
    }

    public String getSavedFilterName() {
        return savedFilterName;
    }

    public PolicyRuleValues setSavedFilterName(String savedFilterName) {
        this.savedFilterName = savedFilterName;
        return this;
    }

    public String getPackageName() {
        return packageName;
    }

    public PolicyRuleValues setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }
}
