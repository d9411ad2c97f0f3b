/*
 * Holds the settings for one ticketing connection: host and credentials, certificate and proxy
 * options, field names, seven named transitions with seven matching statuses, default issue
 * fields, a second pg-prefixed set of issue fields, and five risk value lists. It is a mutable
 * bean whose setters each assign one field and return this, so a caller can build it in one
 * chained expression. The five risk lists are copied on set and exposed as read-only views, while
 * the two label lists keep the caller's reference and are read back as new arrays. toString masks
 * both passwords, while equals and hashCode cover every field, secrets included.
 */
package com.branovia.management.jira.entities;

import com.branovia.management.externaltickets.entities.TicketingProviderConfigurations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Fields start at Java defaults (null, false, 0) until a setter runs, and nothing in this class
 * checks that any field is set or in range before it is read.
 */
public class JiraConfig implements TicketingProviderConfigurations{

  public static final String RISK = "2";
  
  private String hostUrl;
  
  private String userName;
  
  private String password;
  
  /**
   * Read through getTrustAllCertificates rather than an is-prefixed getter, unlike the other
   * boolean fields, and this flag is left out of toString.
   */
  private boolean trustAllCertificates;
  
  private String correlationField;

  private String approvalField;
  
  /**
   * The seven transition fields and the seven status fields below pair up by prefix (success,
   * cancel, failed, reopen, reject, approved, stop); none of the fourteen appears in toString, but
   * all of them take part in equals and hashCode.
   */
  private String successTransition;

  private String cancelTransition;

  private String failedTransition;

  private String reopenTransition;

  private String rejectTransition;
  
  private String approvedTransition;
  
  private String stopTransition;
  
  private String successStatus;

  private String cancelStatus;

  private String failedStatus;

  private String reopenStatus;

  private String rejectStatus;
  
  private String approvedStatus;
  
  private String stopStatus;
  
  private boolean enabled;

  private String project;

  private String priority;

  private String issueType;

  private String assigneeUserName;

  /**
   * Kept as the caller's own list, not a copy, so edits made to that list after setLabels show up
   * in getLabels, toString, equals and hashCode.
   */
  private List<String> labels;
  
  private boolean remediationPlanEnabled;

  /**
   * The pg-prefixed fields mirror project, priority, issueType, assigneeUserName and labels with
   * the same types and accessor shapes; remediationPlanEnabled sits beside them, but nothing in
   * this class ties that flag to these values.
   */
  private String pgProject;

  private String pgPriority;

  private String pgIssueType;

  private String pgAssigneeUserName;

  private List<String> pgLabels;

  private String riskField;
  
  /**
   * Unlike labels, each risk list is held as a private ArrayList copy made by its setter, and
   * stays null until that setter has run.
   */
  private List<String> riskVeryHighValues;
  
  private List<String> riskHighValues;
  
  private List<String> riskModerateValues;
  
  private List<String> riskLowValues;
  
  private List<String> riskNoneValues;
  
  /**
   * Stored as given with no range check, so zero or negative values reach callers unchanged; the
   * same holds for approvalTimeoutHours and proxyPort.
   */
  private int pollingIntervalMinutes;
  
  private int approvalTimeoutHours;
  
  /**
   * proxyHost, proxyPort and the proxy credentials are stored whether or not this flag is set, and
   * nothing here clears them when it is false.
   */
  private boolean proxyEnabled;

  private String proxyHost;

  private int proxyPort;

  private String proxyUsername;

  private String proxyPassword;

  /**
   * Returns the plain stored secret; masking with asterisks happens only in toString.
   */
  public String getProxyPassword() {
    return proxyPassword;
  }

  public String getProxyUsername() {
    return proxyUsername;
  }

  public JiraConfig setProxyPassword(String proxyPassword) {
    this.proxyPassword = proxyPassword;
    return this;
  }

  public JiraConfig setProxyUsername(String proxyUsername) {
    this.proxyUsername = proxyUsername;
    return this;
  }

  public boolean isEnabled() {
    return enabled;
  }
  
  public JiraConfig setEnabled(boolean enabled) {
    this.enabled = enabled;
    return this;
  }
  
  public boolean isRemediationPlanEnabled() {
    return remediationPlanEnabled;
  }

  public JiraConfig setRemediationPlanEnabled(boolean remediationPlanEnabled) {
    this.remediationPlanEnabled = remediationPlanEnabled;
    return this;
  }

  public String getAssigneeUserName() {
    return assigneeUserName;
  }

  public String getPgAssigneeUserName() {
    return pgAssigneeUserName;
  }

  public JiraConfig setAssigneeUserName(String assigneeUserName) {
    this.assigneeUserName = assigneeUserName;
    return this;
  }

  public String getHostUrl() {
    return hostUrl;
  }

  /**
   * Stores the string exactly as given, with no URL parsing, trimming or null check here.
   */
  public JiraConfig setHostUrl(String hostUrl) {
    this.hostUrl = hostUrl;
    return this;
  }

  public String getUserName() {
    return userName;
  }

  public JiraConfig setUserName(String userName) {
    this.userName = userName;
    return this;
  }

  public String getPassword() {
    return password;
  }

  public JiraConfig setPassword(String password) {
    this.password = password;
    return this;
  }

  public JiraConfig setTrustAllCertificates(boolean trustAllCertificates) {
    this.trustAllCertificates = trustAllCertificates;
    return this;
  }

  public boolean getTrustAllCertificates() {
    return this.trustAllCertificates;
  }

  public String getCorrelationField() {
    return correlationField;
  }
  
  public JiraConfig setCorrelationField(String correlationField) {
    this.correlationField = correlationField;
    return this;
  }
  
  public String getSuccessTransition() {
    return successTransition;
  }

  public JiraConfig setSuccessTransition(String successTransition) {
    this.successTransition = successTransition;
    return this;
  }

  public String getCancelTransition() {
    return cancelTransition;
  }

  public JiraConfig setCancelTransition(String cancelTransition) {
    this.cancelTransition = cancelTransition;
    return this;
  }

  public String getFailedTransition() {
    return failedTransition;
  }

  public JiraConfig setFailedTransition(String failedTransition) {
    this.failedTransition = failedTransition;
    return this;
  }

  public String getReopenTransition() {
    return reopenTransition;
  }

  public JiraConfig setReopenTransition(String reopenTransition) {
    this.reopenTransition = reopenTransition;
    return this;
  }

  public String getRejectTransition() {
    return rejectTransition;
  }

  public JiraConfig setRejectTransition(String rejectTransition) {
    this.rejectTransition = rejectTransition;
    return this;
  }
  
  public String getApprovedTransition() {
    return approvedTransition;
  }

  public JiraConfig setApprovedTransition(String approvedTransition) {
    this.approvedTransition = approvedTransition;
    return this;
  }

  public String getStopTransition() {
    return stopTransition;
  }

  public JiraConfig setStopTransition(String stopTransition) {
    this.stopTransition = stopTransition;
    return this;
  }

  public String getSuccessStatus() {
    return successStatus;
  }
  
  public JiraConfig setSuccessStatus(String successStatus) {
    this.successStatus = successStatus;
    return this;
  }
  
  public String getCancelStatus() {
    return cancelStatus;
  }
  
  public JiraConfig setCancelStatus(String cancelStatus) {
    this.cancelStatus = cancelStatus;
    return this;
  }
  
  public String getFailedStatus() {
    return failedStatus;
  }
  
  public JiraConfig setFailedStatus(String failedStatus) {
    this.failedStatus = failedStatus;
    return this;
  }
  
  public String getReopenStatus() {
    return reopenStatus;
  }
  
  public JiraConfig setReopenStatus(String reopenStatus) {
    this.reopenStatus = reopenStatus;
    return this;
  }
  
  public String getRejectStatus() {
    return rejectStatus;
  }
  
  public JiraConfig setRejectStatus(String rejectStatus) {
    this.rejectStatus = rejectStatus;
    return this;
  }

  public String getApprovedStatus() {
    return approvedStatus;
  }
  
  public JiraConfig setApprovedStatus(String approvedStatus) {
    this.approvedStatus = approvedStatus;
    return this;
  }

  public String getStopStatus() {
    return stopStatus;
  }
  
  public JiraConfig setStopStatus(String stopStatus) {
    this.stopStatus = stopStatus;
    return this;
  }

  public String getRiskField() {
    return riskField;
  }
  
  public JiraConfig setRiskField(String riskField) {
    this.riskField = riskField;
    return this;
  }

  public String getApprovalField() {
    return approvalField;
  }
  
  public JiraConfig setApprovalField(String approvalField) {
    this.approvalField = approvalField;
    return this;
  }
  
  public int getPollingIntervalMinutes() {
    return pollingIntervalMinutes;
  }

  public JiraConfig setPollingIntervalMinutes(int pollingIntervalMinutes) {
    this.pollingIntervalMinutes = pollingIntervalMinutes;
    return this;
  }
  
  public int getApprovalTimeoutHours() {
    return approvalTimeoutHours;
  }

  public JiraConfig setApprovalTimeoutHours(int approvalTimeoutHours) {
    this.approvalTimeoutHours = approvalTimeoutHours;
    return this;
  }

  /**
   * Wraps the internal copy in a read-only view, so callers cannot add or remove entries; a later
   * setRiskVeryHighValues swaps in a new list, leaving views handed out earlier showing the old
   * contents. Calling this before the setter passes null to Collections.unmodifiableList, which
   * throws NullPointerException.
   */
  public List<String> getRiskVeryHighValues() {
      return Collections.unmodifiableList(riskVeryHighValues);
  }

  public JiraConfig setRiskVeryHighValues(List<String> riskVeryHighValues) {
    // Copying means later changes to the argument do not reach this config; a null argument makes
    // the ArrayList constructor throw NullPointerException, while null elements inside the list
    // are copied as they are.
    this.riskVeryHighValues = new ArrayList<>(riskVeryHighValues);
    return this;
  }

  /**
   * Follows the same read-only view and unset-list rule as getRiskVeryHighValues, as do the
   * moderate, low and none getters below.
   */
  public List<String> getRiskHighValues() {
    return Collections.unmodifiableList(riskHighValues);
  }

  /**
   * Copies the argument like setRiskVeryHighValues, and the remaining risk setters do the same.
   */
  public JiraConfig setRiskHighValues(List<String> riskHighValues) {
    this.riskHighValues = new ArrayList<>(riskHighValues);
    return this;
  }

  public List<String> getRiskModerateValues() {
      return Collections.unmodifiableList(riskModerateValues);
  }

  public JiraConfig setRiskModerateValues(List<String> riskModerateValues) {
    this.riskModerateValues = new ArrayList<>(riskModerateValues);
      return this;
  }

  public List<String> getRiskLowValues() {
      return Collections.unmodifiableList(riskLowValues);
  }

  public JiraConfig setRiskLowValues(List<String> riskLowValues) {
    this.riskLowValues = new ArrayList<>(riskLowValues);
      return this;
  }

  public List<String> getRiskNoneValues() {
      return Collections.unmodifiableList(riskNoneValues);
  }

  public JiraConfig setRiskNoneValues(List<String> riskNoneValues) {
    this.riskNoneValues = new ArrayList<>(riskNoneValues);
      return this;
  }

  public String getProject() {
    return project;
  }

  public JiraConfig setProject(String project) {
    this.project = project;
    return this;
  }

  public String getPgProject() {
    return pgProject;
  }

  public JiraConfig setPgProject(String pgProject) {
    this.pgProject = pgProject;
    return this;
  }

  public String getPriority() {
    return priority;
  }

  public JiraConfig setPriority(String priority) {
    this.priority = priority;
    return this;
  }

  public String getPgPriority() {
    return pgPriority;
  }

  public JiraConfig setPgPriority(String pgPriority) {
    this.pgPriority = pgPriority;
    return this;
  }

  public String getIssueType() {
    return issueType;
  }

  public JiraConfig setIssueType(String issueType) {
    this.issueType = issueType;
    return this;
  }

  public String getPgIssueType() {
    return pgIssueType;
  }

  public JiraConfig setPgIssueType(String pgIssueType) {
    this.pgIssueType = pgIssueType;
    return this;
  }

  /**
   * Builds a new array on each call, sized to the list by toArray, so writing into the result
   * leaves the stored list alone; an unset list gives null rather than an empty array, while an
   * empty list gives a zero-length array.
   */
  public String[] getLabels() {
    return this.labels != null ? this.labels.toArray(new String[0]) : null;
  }

  public JiraConfig setLabels(List<String> labels) {
    // Assigns the reference directly, unlike the risk setters, and accepts null, which getLabels
    // then returns as null.
    this.labels = labels;
    return this;
  }

  /**
   * Applies the same conversion as getLabels to the pg-prefixed list.
   */
  public String[] getPgLabels() {
    return this.pgLabels != null ? this.pgLabels.toArray(new String[0]) : null;
  }

  public JiraConfig setPgLabels(List<String> pgLabels) {
    this.pgLabels = pgLabels;
    return this;
  }

  public JiraConfig setPgAssigneeUserName(String pgAssigneeUserName) {
    this.pgAssigneeUserName = pgAssigneeUserName;
    return this;
  }

  public boolean isProxyEnabled() {
    return proxyEnabled;
  }

  public JiraConfig setProxyEnabled(boolean proxyEnabled) {
    this.proxyEnabled = proxyEnabled;
    return this;
  }

  public String getProxyHost() {
    return proxyHost;
  }

  public JiraConfig setProxyHost(String proxyHost) {
    this.proxyHost = proxyHost;
    return this;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public JiraConfig setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
    return this;
  }

  @Override
  public String toString() {
    // Each password prints as eight asterisks when set and as null when unset, so output shows
    // whether a secret exists without its value; for example a password of "abc" appears as
    // password=********. The correlation field is printed under the key correlationIdField, lists
    // print in List.toString form such as [a, b], and the transition, status and certificate
    // fields are not printed.
    return "Jira [hostUrl=" + hostUrl + ", userName=" + userName + ", password=" + (password == null ? null : "********")
        + ", correlationIdField=" + correlationField + ", approvalField=" + approvalField + ", enabled=" + enabled
        + ", project=" + project + ", priority=" + priority + ", issueType=" + issueType + ", assigneeUserName="
        + assigneeUserName + ", labels=" + labels + ", remediationPlanEnabled=" + remediationPlanEnabled
        + ", pgProject=" + pgProject + ", pgPriority=" + pgPriority + ", pgIssueType=" + pgIssueType
        + ", pgAssigneeUserName=" + pgAssigneeUserName + ", pgLabels=" + pgLabels + ", riskField=" + riskField + ", riskVeryHighValues=" + riskVeryHighValues + ", riskHighValues=" + riskHighValues + ", riskModerateValues="
        + riskModerateValues + ", riskLowValues=" + riskLowValues + ", riskNoneValues=" + riskNoneValues
        + ", pollingIntervalMinutes=" + pollingIntervalMinutes + ", approvalTimeoutHours=" + approvalTimeoutHours
        + ", proxyEnabled=" + proxyEnabled + ", proxyHost=" + proxyHost + ", proxyPort=" + proxyPort + ", proxyUsername="
        + proxyUsername + ", proxyPassword=" + (proxyPassword == null ? null : "********") + "]";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass rather than using instanceof means an instance of a subclass is never
    // equal to a plain JiraConfig, even when every field matches.
    if (o == null || getClass() != o.getClass()) return false;
    JiraConfig that = (JiraConfig) o;
    // Lists compare through List.equals, so order counts: labels [a, b] and [b, a] differ, but an
    // ArrayList and another List type holding the same elements in the same order are equal.
    // Objects.equals on the int proxyPort boxes both sides into Integer, whose equals compares
    // values, so it behaves like ==.
    return trustAllCertificates == that.trustAllCertificates &&
            enabled == that.enabled &&
            remediationPlanEnabled == that.remediationPlanEnabled &&
            pollingIntervalMinutes == that.pollingIntervalMinutes &&
            approvalTimeoutHours == that.approvalTimeoutHours &&
            Objects.equals(hostUrl, that.hostUrl) &&
            Objects.equals(userName, that.userName) &&
            Objects.equals(password, that.password) &&
            Objects.equals(correlationField, that.correlationField) &&
            Objects.equals(approvalField, that.approvalField) &&
            Objects.equals(successTransition, that.successTransition) &&
            Objects.equals(cancelTransition, that.cancelTransition) &&
            Objects.equals(failedTransition, that.failedTransition) &&
            Objects.equals(reopenTransition, that.reopenTransition) &&
            Objects.equals(rejectTransition, that.rejectTransition) &&
            Objects.equals(approvedTransition, that.approvedTransition) &&
            Objects.equals(stopTransition, that.stopTransition) &&
            Objects.equals(successStatus, that.successStatus) &&
            Objects.equals(cancelStatus, that.cancelStatus) &&
            Objects.equals(failedStatus, that.failedStatus) &&
            Objects.equals(reopenStatus, that.reopenStatus) &&
            Objects.equals(rejectStatus, that.rejectStatus) &&
            Objects.equals(approvedStatus, that.approvedStatus) &&
            Objects.equals(stopStatus, that.stopStatus) &&
            Objects.equals(project, that.project) &&
            Objects.equals(priority, that.priority) &&
            Objects.equals(issueType, that.issueType) &&
            Objects.equals(assigneeUserName, that.assigneeUserName) &&
            Objects.equals(labels, that.labels) &&
            Objects.equals(pgProject, that.pgProject) &&
            Objects.equals(pgPriority, that.pgPriority) &&
            Objects.equals(pgIssueType, that.pgIssueType) &&
            Objects.equals(pgAssigneeUserName, that.pgAssigneeUserName) &&
            Objects.equals(pgLabels, that.pgLabels) &&
            Objects.equals(riskField, that.riskField) &&
            Objects.equals(riskVeryHighValues, that.riskVeryHighValues) &&
            Objects.equals(riskHighValues, that.riskHighValues) &&
            Objects.equals(riskModerateValues, that.riskModerateValues) &&
            Objects.equals(riskLowValues, that.riskLowValues) &&
            Objects.equals(riskNoneValues, that.riskNoneValues) &&
            proxyEnabled == that.proxyEnabled &&
            Objects.equals(proxyHost, that.proxyHost) &&
            Objects.equals(proxyPort, that.proxyPort) &&
            Objects.equals(proxyUsername, that.proxyUsername) &&
            Objects.equals(proxyPassword, that.proxyPassword);
  }

  @Override
  public int hashCode() {
      // Hashes the same fields that equals compares, so two equal configs always produce the same
      // hash; because the label lists are shared with callers, changing one of them after this
      // object is placed in a hash-based collection changes its hash value while it sits there.
      return Objects.hash(hostUrl, userName, password, trustAllCertificates, correlationField,
                      approvalField, successTransition, cancelTransition, failedTransition,
                      reopenTransition, rejectTransition, approvedTransition, stopTransition,
                      successStatus, cancelStatus, failedStatus, reopenStatus, rejectStatus,
                      approvedStatus, stopStatus, enabled, project, priority, issueType,
                      assigneeUserName, labels, remediationPlanEnabled, pgProject, pgPriority, pgIssueType,
                      pgAssigneeUserName, pgLabels, riskField, riskVeryHighValues, riskHighValues, riskModerateValues,
                      riskLowValues, riskNoneValues, pollingIntervalMinutes, approvalTimeoutHours,
                      proxyEnabled, proxyHost, proxyPort, proxyUsername, proxyPassword);
  }

}
