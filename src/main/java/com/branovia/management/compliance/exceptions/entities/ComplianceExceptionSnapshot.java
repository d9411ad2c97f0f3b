/*
 * Embedded in the owning exception's table; only the content lives in a separate LongText row
 * joined by CONTENT_ID. The setters return nothing except setContent(String), which returns the
 * snapshot for chaining.
 */
package com.branovia.management.compliance.exceptions.entities;

import com.branovia.model.LongText;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds rule, endpoint and tool values as plain strings, apart from the referenced entities.
 * Content, rule name and tool name are not nullable, so they must be set before persisting; the
 * management service name, revision and tool version stay empty for a rule without a management
 * service, and the revision for a service without one.
 */
@Embeddable
public class ComplianceExceptionSnapshot {
    /**
     * Loaded lazily and cascaded for all operations: saving or deleting the exception saves or
     * deletes this LongText row. Reading it after the session has closed can throw a
     * lazy-initialization error.
     */
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "CONTENT_ID", nullable = false)
    private LongText content;

    @Column(name = "ENDPOINT_NAME_SNAPSHOT", length = 2000)
    private String serverName;

    @Column(name = "ENDPOINT_IPS_SNAPSHOT", length = 2000)
    private String serverIps;

    @Column(name = "ENDPOINT_HOSTNAME_SNAPSHOT")
    private String serverHostName;

    @Column(name = "RULE_NAME_SNAPSHOT", nullable = false)
    private String ruleName;

    @Column(name = "MANAGEMENT_SERVICE_NAME_SNAPSHOT")
    private String managementServiceName;

    @Column(name = "MANAGEMENT_SERVICE_REVISION_SNAPSHOT")
    private String managementServiceRevision;

    @Column(name = "MANAGEMENT_TOOL_NAME_SNAPSHOT", nullable = false)
    private String managementToolName;

    @Column(name = "MANAGEMENT_TOOL_VERSION_SNAPSHOT")
    private String managementToolVersion;

    /**
     * Content must already be set; with a null LongText this throws NullPointerException.
     */
    public String getContent() {
        return content.getContent();
    }

    /**
     * Always wraps the text in a new LongText rather than updating the current one, so after a
     * save CONTENT_ID points at a fresh row.
     */
    public ComplianceExceptionSnapshot setContent(String content) {
        this.content = new LongText();
        this.content.setContent(content);
        return this;
    }

    public void setContent(LongText content) {
        this.content = content;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerHostName() {
        return serverHostName;
    }

    public void setServerHostName(String serverHostName) {
        this.serverHostName = serverHostName;
    }

    /**
     * Returns the comma-joined form, not a list.
     */
    public String getServerIps() {
        return serverIps;
    }

    public void setServerIps(List<String> ips) {
        if (CollectionUtils.isNotEmpty(ips)) {
            this.serverIps = StringUtils.join(ips, ",");
        } else {
            this.serverIps = null;
        }
    }

    /**
     * Stores the string as given. A bare setServerIps(null) does not compile because both
     * overloads match, so cast the null to pick one.
     */
    public void setServerIps(String ips) {
        this.serverIps = ips;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getManagementServiceName() {
        return managementServiceName;
    }

    public void setManagementServiceName(String managementServiceName) {
        this.managementServiceName = managementServiceName;
    }

    public String getManagementServiceRevision() {
        return managementServiceRevision;
    }

    public void setManagementServiceRevision(String managementServiceRevision) {
        this.managementServiceRevision = managementServiceRevision;
    }

    public String getManagementToolName() {
        return managementToolName;
    }

    public void setManagementToolName(String managementToolName) {
        this.managementToolName = managementToolName;
    }

    public String getManagementToolVersion() {
        return managementToolVersion;
    }

    public void setManagementToolVersion(String managementToolVersion) {
        this.managementToolVersion = managementToolVersion;
    }
}
