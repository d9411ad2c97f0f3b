/*
 * Holds the settings for one external ticketing connection as a mutable bean that implements
 * TicketingProviderConfigurations. The settings cover credentials and host, polling and approval
 * timing, default values for the fields of a new ticket, the status names that stand for each
 * lifecycle outcome, closure values and proxy details. Every setter except setCategoryId returns
 * this, so a caller can build a complete config in one chained expression. No setter checks or
 * normalises its argument, so null strings, empty lists and zero numbers are stored exactly as
 * passed. toString prints all fields but masks the password, API key and proxy password.
 */
package com.branovia.management.symphonysummit.entities;

import com.branovia.management.externaltickets.entities.TicketingProviderConfigurations;

import java.util.List;

/**
 * A new instance starts with every boolean false, every int 0 and every reference null, and each
 * field keeps that value until its setter runs, so code reading a partly built config must allow
 * for those defaults.
 */
public class SymphonySummitConfig implements TicketingProviderConfigurations {

    /**
     * Defaults to false, so a config built without setEnabled(true) reports itself as disabled.
     */
    private boolean enabled;
    private boolean remediationPlanEnabled;
    private String userName;
    private String password;
    private String hostUrl;
    /**
     * Stored with no range check, so 0 is both the unset default and a value a caller could pass,
     * and the two cannot be told apart here.
     */
    private int pollingIntervalMinutes;
    private String instanceName;
    private String departmentCode;
    private String departmentName;
    private String priority;
    private String criticality;
    private String risk;
    private String workgroupOwned;
    private String workgroupAssigned;
    private String classification;
    private String ticketStatusNew;
    private String category;
    /**
     * Its setter returns void, unlike the others in this class, so it cannot sit inside a setter
     * chain and must be called as a separate statement.
     */
    private String categoryId;
    private String changeTypeName;
    private String impact;
    private String itsmName;
    /**
     * Counted in hours, while the polling interval above is in minutes. Like that field, it has no
     * range check, and its default is 0.
     */
    private int approvalTimeoutHours;

    // Status transition configuration
    private List<String> ticketStatusApproved;
    private List<String> ticketStatusCancelled;
    private List<String> ticketStatusRejected;
    private List<String> ticketStatusPending;
    /**
     * Closed is held as a single status name. The approved, cancelled, rejected and pending
     * outcomes above are lists, so several status names can count as the same outcome.
     */
    private String ticketStatusClosed;

    // Ticket closure configuration
    private String closureCategoryId;
    private String closureCategoryName;
    private String closureCode;

    // Proxy configuration
    private boolean proxyEnabled;
    private String proxyHost;
    /**
     * Defaults to 0 when unset. proxyEnabled is a separate flag, so a host and port can be stored
     * while the proxy stays switched off.
     */
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;

    /**
     * Kept alongside userName and password. toString masks it the same way it masks the password.
     */
    private String apiKey;

    /**
     * Returns the stored value unmasked; the asterisk masking happens only in toString.
     */
    public String getProxyPassword() {
        return proxyPassword;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public SymphonySummitConfig setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
        return this;
    }

    public SymphonySummitConfig setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRemediationPlanEnabled() {
        return remediationPlanEnabled;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public int getPollingIntervalMinutes() {
        return pollingIntervalMinutes;
    }

    public int getApprovalTimeoutHours() {
        return approvalTimeoutHours;
    }

    public SymphonySummitConfig setApprovalTimeoutHours(int approvalTimeoutHours) {
        this.approvalTimeoutHours = approvalTimeoutHours;
        return this;
    }

    public SymphonySummitConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public SymphonySummitConfig setRemediationPlanEnabled(boolean remediationPlanEnabled) {
        this.remediationPlanEnabled = remediationPlanEnabled;
        return this;
    }

    public SymphonySummitConfig setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public SymphonySummitConfig setPassword(String password) {
        this.password = password;
        return this;
    }

    public SymphonySummitConfig setHostUrl(String hostUrl) {
        this.hostUrl = hostUrl;
        return this;
    }

    public SymphonySummitConfig setPollingIntervalMinutes(int pollingIntervalMinutes) {
        this.pollingIntervalMinutes = pollingIntervalMinutes;
        return this;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public SymphonySummitConfig setInstanceName(String instanceName) {
        this.instanceName = instanceName;
        return this;
    }

    public SymphonySummitConfig setDepartmentCode(String departmentCode) {
        this.departmentCode = departmentCode;
        return this;
    }

    public SymphonySummitConfig setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
        return this;
    }

    public String getDepartmentCode() {
        return departmentCode;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public SymphonySummitConfig setPriority(String priority) {
        this.priority = priority;
        return this;
    }

    public String getPriority() {
        return priority;
    }

    public SymphonySummitConfig setCriticality(String criticality) {
        this.criticality = criticality;
        return this;
    }

    public String getCriticality() {
        return criticality;
    }

    public SymphonySummitConfig setRisk(String risk) {
        this.risk = risk;
        return this;
    }

    public String getRisk() {
        return risk;
    }

    public String getWorkgroupAssigned() {
        return workgroupAssigned;
    }

    public String getWorkgroupOwned() {
        return workgroupOwned;
    }

    public SymphonySummitConfig setWorkgroupAssigned(String workgroupAssigned) {
        this.workgroupAssigned = workgroupAssigned;
        return this;
    }

    public SymphonySummitConfig setWorkgroupOwned(String workgroupOwned) {
        this.workgroupOwned = workgroupOwned;
        return this;
    }

    public String getClassification() {
        return classification;
    }

    public SymphonySummitConfig setClassification(String classification) {
        this.classification = classification;
        return this;
    }

    public String getTicketStatusNew() {
        return ticketStatusNew;
    }

    public SymphonySummitConfig setTicketStatusNew(String ticketStatusNew) {
        this.ticketStatusNew = ticketStatusNew;
        return this;
    }

    public SymphonySummitConfig setCategory(String category) {
        this.category = category;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public SymphonySummitConfig setChangeTypeName(String changeTypeName) {
        this.changeTypeName = changeTypeName;
        return this;
    }

    public String getChangeTypeName() {
        return changeTypeName;
    }

    public SymphonySummitConfig setImpact(String impact) {
        this.impact = impact;
        return this;
    }

    public String getImpact() {
        return impact;
    }

    public SymphonySummitConfig setItsmName(String itsmName) {
        this.itsmName = itsmName;
        return this;
    }

    public String getItsmName() {
        return itsmName;
    }

    /**
     * Stores the caller's list reference itself, not a copy, so later changes the caller makes to
     * that list show through getTicketStatusApproved. Its name ends in List and the getter's does
     * not, so tools that pair accessors by bean name treat the two as separate properties.
     */
    public SymphonySummitConfig setTicketStatusApprovedList(List<String> ticketStatusApproved) {
        this.ticketStatusApproved = ticketStatusApproved;
        return this;
    }

    /**
     * Returns the same list reference that was set, or null if no list was ever set.
     */
    public List<String> getTicketStatusApproved() {
        return ticketStatusApproved;
    }

    /**
     * Same reference-storing behaviour and List-suffixed name as setTicketStatusApprovedList.
     */
    public SymphonySummitConfig setTicketStatusCancelledList(List<String> ticketStatusCancelled) {
        this.ticketStatusCancelled = ticketStatusCancelled;
        return this;
    }

    public List<String> getTicketStatusCancelled() {
        return ticketStatusCancelled;
    }

    public SymphonySummitConfig setTicketStatusRejectedList(List<String> ticketStatusRejected) {
        this.ticketStatusRejected = ticketStatusRejected;
        return this;
    }

    public List<String> getTicketStatusRejected() {
        return ticketStatusRejected;
    }

    /**
     * Same as the other status-list setters: the list is kept by reference and can be empty or
     * null.
     */
    public SymphonySummitConfig setTicketStatusPendingList(List<String> ticketStatusPending) {
        this.ticketStatusPending = ticketStatusPending;
        return this;
    }

    public List<String> getTicketStatusPending() {
        return ticketStatusPending;
    }

    public SymphonySummitConfig setTicketStatusClosed(String ticketStatusClosed) {
        this.ticketStatusClosed = ticketStatusClosed;
        return this;
    }

    public String getTicketStatusClosed() {
        return ticketStatusClosed;
    }

    public String getClosureCategoryId() {
        return closureCategoryId;
    }

    public SymphonySummitConfig setClosureCategoryId(String closureCategoryId) {
        this.closureCategoryId = closureCategoryId;
        return this;
    }

    public String getClosureCategoryName() {
        return closureCategoryName;
    }

    public SymphonySummitConfig setClosureCategoryName(String closureCategoryName) {
        this.closureCategoryName = closureCategoryName;
        return this;
    }

    public String getClosureCode() {
        return closureCode;
    }

    public SymphonySummitConfig setClosureCode(String closureCode) {
        this.closureCode = closureCode;
        return this;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    /**
     * Only stores the flag. Host, port and proxy credentials are kept whether this is true or
     * false.
     */
    public SymphonySummitConfig setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
        return this;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public SymphonySummitConfig setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
        return this;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public SymphonySummitConfig setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
        return this;
    }

    public SymphonySummitConfig setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public String getApiKey() {
        return apiKey;
    }

    @Override
    public String toString() {
        // Each secret prints as eight asterisks when non-null and as null when unset, so a log
        // line shows whether it is set without revealing it. For example, password "s3cret"
        // appears as password='********' and an unset apiKey appears as apiKey='null'. Lists print
        // through their own toString, such as ticketStatusApproved=[Approved, Done]. userName and
        // proxyUsername appear in plain text.
        return "SymphonySummitConfig{" +
                "enabled=" + enabled +
                ", remediationPlanEnabled=" + remediationPlanEnabled +
                ", userName='" + userName + '\'' +
                ", password='" + (password == null ? null : "********") + '\'' +
                ", apiKey='" + (apiKey == null ? null : "********") + '\'' +
                ", hostUrl='" + hostUrl + '\'' +
                ", pollingIntervalMinutes=" + pollingIntervalMinutes +
                ", instanceName='" + instanceName + '\'' +
                ", departmentCode='" + departmentCode + '\'' +
                ", departmentName='" + departmentName + '\'' +
                ", priority='" + priority + '\'' +
                ", criticality='" + criticality + '\'' +
                ", risk='" + risk + '\'' +
                ", workgroupOwned='" + workgroupOwned + '\'' +
                ", workgroupAssigned='" + workgroupAssigned + '\'' +
                ", classification='" + classification + '\'' +
                ", ticketStatusNew='" + ticketStatusNew + '\'' +
                ", category='" + category + '\'' +
                ", categoryId='" + categoryId + '\'' +
                ", changeTypeName='" + changeTypeName + '\'' +
                ", impact='" + impact + '\'' +
                ", itsmName='" + itsmName + '\'' +
                ", approvalTimeoutHours=" + approvalTimeoutHours +
                ", ticketStatusApproved=" + ticketStatusApproved +
                ", ticketStatusCancelled=" + ticketStatusCancelled +
                ", ticketStatusRejected=" + ticketStatusRejected +
                ", ticketStatusPending=" + ticketStatusPending +
                ", ticketStatusClosed='" + ticketStatusClosed + '\'' +
                ", closureCategoryId='" + closureCategoryId + '\'' +
                ", closureCategoryName='" + closureCategoryName + '\'' +
                ", closureCode='" + closureCode + '\'' +
                ", proxyEnabled=" + proxyEnabled +
                ", proxyHost='" + proxyHost + '\'' +
                ", proxyPort=" + proxyPort +
                ", proxyUsername=" + proxyUsername +
                ", proxyPassword=" + (proxyPassword == null ? null : "********") +
                '}';
    }
}
