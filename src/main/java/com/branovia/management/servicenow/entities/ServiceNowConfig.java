/*
 * Holds the settings for a ticketing-provider connection: host and credentials, the table and
 * field names used when reading and writing records, lists of raw values that map to approval
 * states and risk levels, polling and timeout intervals, and proxy settings. Every setter returns
 * the same instance, so a config is built as one chained expression. List setters copy their
 * argument and list getters return read-only views, so callers cannot change a config's lists from
 * outside. equals and hashCode cover the same fields, leaving out ciTable, riskValue and
 * cmdbCiSysparmLimit, and toString masks both passwords.
 */
package com.branovia.management.servicenow.entities;

import com.branovia.management.externaltickets.entities.TicketingProviderConfigurations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ServiceNowConfig implements TicketingProviderConfigurations {

    public static final String RISK = "2";

    /**
     * Boolean and int fields are primitives, so a freshly constructed config reads false and 0 for
     * them rather than null.
     */
    private boolean enabled;
    private boolean remediationPlanEnabled;
    private String hostUrl;
    private String assigneeUserName;
    private String userName;
    /**
     * Kept as given here; toString prints asterisks in its place, while equals and hashCode use
     * the real value.
     */
    private String password;
    private String table;
    /**
     * ciTable takes no part in equals or hashCode, so two configs that differ only in this table
     * name compare equal.
     */
    private String ciTable;
    private String uploadTable;
    private String correlationIdField;
    private String correlationIdFieldUpload;
    private String shortDescriptionField;
    private String descriptionField;
    private String riskField;
    private String assigneeField;
    private String approvalField;
    private String stateField;
    private String sysIdField;

    /**
     * Each list stays null until its setter runs; the setter stores a private ArrayList copy and
     * the getter wraps that copy in a read-only view.
     */
    private List<String> rejectedValues;
    private List<String> approvedValues;
    private List<String> pendingValues;
    private List<String> riskVeryHighValues;
    private List<String> riskHighValues;
    private List<String> riskModerateValues;
    private List<String> riskLowValues;
    private List<String> riskNoneValues;
    /**
     * Left out of equals, hashCode and toString, so changing only this value leaves two configs
     * equal.
     */
    private String riskValue;

    /**
     * An unset interval reads as 0.
     */
    private int pollingIntervalMinutes;
    private int approvalTimeoutHours;

    private boolean proxyEnabled;
    private String proxyHost;
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    /**
     * Held as a String, not a number, and, like ciTable and riskValue, neither compared by equals
     * nor hashed.
     */
    private String cmdbCiSysparmLimit;

    public String getProxyPassword() {
        return proxyPassword;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    /**
     * Like every setter here it returns this so calls can be chained; the value is stored as
     * given, null included.
     */
    public ServiceNowConfig setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;

        return this;
    }

    public ServiceNowConfig setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;

        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ServiceNowConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isRemediationPlanEnabled() {
        return remediationPlanEnabled;
    }

    /**
     * The parameter is named enabled but only remediationPlanEnabled is set; the enabled field is
     * untouched.
     */
    public ServiceNowConfig setRemediationPlanEnabled(boolean enabled) {
        this.remediationPlanEnabled = enabled;
        return this;
    }

    public String getAssigneeUserName() {
        return assigneeUserName;
    }

    public ServiceNowConfig setAssigneeUserName(String assigneeUserName) {
        this.assigneeUserName = assigneeUserName;
        return this;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    /**
     * Stored exactly as given; no scheme or trailing-slash handling happens in this class.
     */
    public ServiceNowConfig setHostUrl(String hostUrl) {
        this.hostUrl = hostUrl;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public ServiceNowConfig setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public ServiceNowConfig setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getTable() {
        return table;
    }

    public ServiceNowConfig setTable(String table) {
        this.table = table;
        return this;
    }

    public String getUploadTable() {
        return uploadTable;
    }

    public ServiceNowConfig setUploadTable(String uploadTable) {
        this.uploadTable = uploadTable;
        return this;
    }

    /**
     * Getter for correlationIdField; its name differs from the matching setCorrelationIdField, so
     * search for both names when renaming.
     */
    public String getCorrelationField() {
        return correlationIdField;
    }

    public ServiceNowConfig setCorrelationIdField(String correlationIdField) {
        this.correlationIdField = correlationIdField;
        return this;
    }

    public String getCorrelationIdFieldUpload() {
        return correlationIdFieldUpload;
    }

    public ServiceNowConfig setCorrelationIdFieldUpload(String correlationIdFieldUpload) {
        this.correlationIdFieldUpload = correlationIdFieldUpload;
        return this;
    }

    public String getShortDescriptionField() {
        return shortDescriptionField;
    }

    public ServiceNowConfig setShortDescriptionField(String shortDescription) {
        this.shortDescriptionField = shortDescription;
        return this;
    }

    public String getDescriptionField() {
        return descriptionField;
    }

    public ServiceNowConfig setDescriptionField(String description) {
        this.descriptionField = description;
        return this;
    }

    public String getRiskField() {
        return riskField;
    }

    public ServiceNowConfig setRiskField(String risk) {
        this.riskField = risk;
        return this;
    }

    public String getAssigneeField() {
        return assigneeField;
    }

    public ServiceNowConfig setAssigneeField(String assignee) {
        this.assigneeField = assignee;
        return this;
    }

    public String getApprovalField() {
        return approvalField;
    }

    public ServiceNowConfig setApprovalField(String approval) {
        this.approvalField = approval;
        return this;
    }

    public int getPollingIntervalMinutes() {
        return pollingIntervalMinutes;
    }

    public ServiceNowConfig setPollingIntervalMinutes(int pollingIntervalMinutes) {
        this.pollingIntervalMinutes = pollingIntervalMinutes;
        return this;
    }

    public int getApprovalTimeoutHours() {
        return approvalTimeoutHours;
    }

    public ServiceNowConfig setApprovalTimeoutHours(int approvalTimeoutHours) {
        this.approvalTimeoutHours = approvalTimeoutHours;
        return this;
    }

    public List<String> getRejectedValues() {
        // Collections.unmodifiableList throws NullPointerException while the field is still null,
        // so each list getter needs its setter to have run first.
        return Collections.unmodifiableList(this.rejectedValues);
    }

    public ServiceNowConfig setRejectedValues(List<String> rejectedValues) {
        // Copying means later edits to the caller's list do not reach this config, and a null
        // argument makes the ArrayList constructor throw NullPointerException. A view taken
        // earlier from the getter keeps showing the old list, because the field is replaced rather
        // than changed.
        this.rejectedValues = new ArrayList<>(rejectedValues);
        return this;
    }

    public List<String> getApprovedValues() {
        return Collections.unmodifiableList(this.approvedValues);
    }

    public ServiceNowConfig setApprovedValues(List<String> approvedValues) {
        this.approvedValues = new ArrayList<>(approvedValues);
        return this;
    }

    public List<String> getPendingValues() {
        return Collections.unmodifiableList(this.pendingValues);
    }

    public ServiceNowConfig setPendingValues(List<String> pendingValues) {
        this.pendingValues = new ArrayList<>(pendingValues);
        return this;
    }

    /**
     * The five risk-level lists follow the same copy-in, read-only-out pattern as the approval
     * lists above.
     */
    public List<String> getRiskVeryHighValues() {
        return Collections.unmodifiableList(riskVeryHighValues);
    }

    public ServiceNowConfig setRiskVeryHighValues(List<String> riskVeryHighValues) {
        this.riskVeryHighValues = new ArrayList<>(riskVeryHighValues);
        return this;
    }

    public List<String> getRiskHighValues() {
        return Collections.unmodifiableList(riskHighValues);
    }

    public ServiceNowConfig setRiskHighValues(List<String> riskHighValues) {
        this.riskHighValues = new ArrayList<>(riskHighValues);
        return this;
    }

    public List<String> getRiskModerateValues() {
        return Collections.unmodifiableList(riskModerateValues);
    }

    public ServiceNowConfig setRiskModerateValues(List<String> riskModerateValues) {
        this.riskModerateValues = new ArrayList<>(riskModerateValues);
        return this;
    }

    public List<String> getRiskLowValues() {
        return Collections.unmodifiableList(riskLowValues);
    }

    public ServiceNowConfig setRiskLowValues(List<String> riskLowValues) {
        this.riskLowValues = new ArrayList<>(riskLowValues);
        return this;
    }

    public List<String> getRiskNoneValues() {
        return Collections.unmodifiableList(riskNoneValues);
    }

    public ServiceNowConfig setRiskNoneValues(List<String> riskNoneValues) {
        this.riskNoneValues = new ArrayList<>(riskNoneValues);
        return this;
    }

    public String getRiskValue() {
        return riskValue;
    }

    public ServiceNowConfig setRiskValue(String riskValue) {
        this.riskValue = riskValue;
        return this;
    }

    public String getStateField() {
        return stateField;
    }

    public ServiceNowConfig setStateField(String stateField) {
        this.stateField = stateField;
        return this;
    }

    public String getSysIdField() {
        return sysIdField;
    }

    public ServiceNowConfig setSysIdField(String sysIdField) {
        this.sysIdField = sysIdField;
        return this;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public ServiceNowConfig setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
        return this;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public ServiceNowConfig setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
        return this;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public ServiceNowConfig setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
        return this;
    }

    public String getCmdbCiSysparmLimit() {
        return cmdbCiSysparmLimit;
    }

    public ServiceNowConfig setCmdbCiSysparmLimit(String cmdbCiSysparmLimit) {
        this.cmdbCiSysparmLimit = cmdbCiSysparmLimit;
        return this;
    }

    public String getCiTable() {
        return ciTable;
    }

    public ServiceNowConfig setCiTable(String ciTable) {
        this.ciTable = ciTable;
        return this;
    }

    @Override
    public String toString() {
        // Lists print through ArrayList.toString, for example [a, b], and null fields print as
        // null.
        return "ServiceNow" +
                "{enabled=" + enabled +
                ", hostUrl='" + hostUrl + '\'' +
                ", userName='" + userName + '\'' +
                ", password='" + (password == null ? null : "********") + '\'' +
                ", table='" + table + '\'' +
                ", shortDescriptionField='" + shortDescriptionField + '\'' +
                ", risk='" + riskField + '\'' +
                ", assignee='" + assigneeField + '\'' +
                ", descriptionField='" + descriptionField + '\'' +
                ", approvalField='" + approvalField + '\'' +
                ", pollingIntervalMinutes=" + pollingIntervalMinutes +
                ", approvalTimeoutHours=" + approvalTimeoutHours +
                ", rejectedValues=" + rejectedValues +
                ", approvedValues=" + approvedValues +
                ", pendingValues=" + pendingValues +
                ", state='" + stateField + '\'' +
                ", proxyEnabled=" + proxyEnabled +
                ", proxyHost=" + proxyHost +
                ", proxyPort=" + proxyPort +
                ", proxyUsername=" + proxyUsername +
                ", proxyPassword=" + (proxyPassword == null ? null : "********") +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain ServiceNowConfig, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        final ServiceNowConfig config = (ServiceNowConfig) o;
        // Lists are compared with ArrayList.equals, which is order-sensitive: approved values [a,
        // b] in one config and [b, a] in another make them unequal. A field added to this chain
        // must also be added to hashCode.
        return enabled == config.enabled &&
                remediationPlanEnabled == config.remediationPlanEnabled &&
                pollingIntervalMinutes == config.pollingIntervalMinutes &&
                approvalTimeoutHours == config.approvalTimeoutHours &&
                proxyEnabled == config.proxyEnabled &&
                proxyPort == config.proxyPort &&
                Objects.equals(hostUrl, config.hostUrl) &&
                Objects.equals(assigneeUserName, config.assigneeUserName) &&
                Objects.equals(userName, config.userName) &&
                Objects.equals(password, config.password) &&
                Objects.equals(table, config.table) &&
                Objects.equals(uploadTable, config.uploadTable) &&
                Objects.equals(correlationIdField, config.correlationIdField) &&
                Objects.equals(correlationIdFieldUpload, config.correlationIdFieldUpload) &&
                Objects.equals(shortDescriptionField, config.shortDescriptionField) &&
                Objects.equals(descriptionField, config.descriptionField) &&
                Objects.equals(riskField, config.riskField) &&
                Objects.equals(assigneeField, config.assigneeField) &&
                Objects.equals(approvalField, config.approvalField) &&
                Objects.equals(stateField, config.stateField) &&
                Objects.equals(sysIdField, config.sysIdField) &&
                Objects.equals(rejectedValues, config.rejectedValues) &&
                Objects.equals(approvedValues, config.approvedValues) &&
                Objects.equals(pendingValues, config.pendingValues) &&
                Objects.equals(riskVeryHighValues, config.riskVeryHighValues) &&
                Objects.equals(riskHighValues, config.riskHighValues) &&
                Objects.equals(riskModerateValues, config.riskModerateValues) &&
                Objects.equals(riskLowValues, config.riskLowValues) &&
                Objects.equals(riskNoneValues, config.riskNoneValues) &&
                Objects.equals(proxyHost, config.proxyHost) &&
                Objects.equals(proxyUsername, config.proxyUsername) &&
                Objects.equals(proxyPassword, config.proxyPassword);
    }

    @Override
    public int hashCode() {
        // Hashes the same set of fields that equals compares, though in a different order; only
        // the set has to match for the two to agree, so a change to either method must be mirrored
        // in the other.
        return Objects.hash(enabled, remediationPlanEnabled, hostUrl, assigneeUserName, userName, password, table, uploadTable,
                correlationIdField, shortDescriptionField, descriptionField, riskField, assigneeField, approvalField,
                stateField, sysIdField, rejectedValues, approvedValues, pendingValues, riskVeryHighValues, riskHighValues,
                riskModerateValues, riskLowValues, riskNoneValues, pollingIntervalMinutes, approvalTimeoutHours,
                proxyEnabled, proxyHost, proxyPort, proxyUsername, proxyPassword, correlationIdFieldUpload);
    }
}
