/*
 * Holds one unmapped row of endpoint and tool data given as text and numbers, turning each into
 * typed values as it is set: zero ids are skipped, null or empty strings leave enum fields
 * untouched, and severity arrives as an ordinal. Besides the plain installation version and status
 * it keeps a separate native installation version and status, which EndpointToolState has no
 * column for. Setters return this for chaining, and equality uses only endpoint and tool ids.
 */
package com.branovia.tools.overview.entities;

import com.google.common.base.Strings;
import com.branovia.core.agents.entities.ToolType;
import com.branovia.management.compliance.rules.entities.ComplianceSeverity;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;

public class EndpointToolStateRawData {

    private Long endpointId;
    private String endpointName;
    private String endpointIps;
    /**
     * Kept as raw text, while EndpointToolState types the same value as OsName.
     */
    private String endpointOs;
    private Long endpointDiscoveryId;
    private EndpointServerPowerState endpointPower;
    private EndpointServerStatus endpointStatus;
    private VLinkStatus connectorStatus;
    private VLinkState connectorState;
    private Long toolId;
    private String toolName;
    private ComplianceSeverity exceptionSeverity;
    private String installationVersion;
    private EndpointVagentStatus installationStatus;
    private String nativeInstallationVersion;
    private EndpointVagentStatus nativeInstallationStatus;
    private ToolType toolType;

    public Long getEndpointId() {
        return endpointId;
    }

    public EndpointToolStateRawData setEndpointId(Long endpointId) {
        // Zero is treated as absent and the field keeps its previous value, null on a fresh
        // object, so setEndpointId(0L) followed by getEndpointId() returns null.
        if (endpointId != 0L) {
            this.endpointId = endpointId;
        }
        return this;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public EndpointToolStateRawData setEndpointName(String endpointName) {
        this.endpointName = endpointName;
        return this;
    }

    public String getEndpointIps() {
        return endpointIps;
    }

    public EndpointToolStateRawData setEndpointIps(String endpointIps) {
        this.endpointIps = endpointIps;
        return this;
    }

    public String getEndpointOs() {
        return endpointOs;
    }

    public EndpointToolStateRawData setEndpointOs(String endpointOs) {
        this.endpointOs = endpointOs;
        return this;
    }

    public Long getEndpointDiscoveryId() {
        return endpointDiscoveryId;
    }

    public EndpointToolStateRawData setEndpointDiscoveryId(Long endpointDiscoveryId) {
        // Zero is skipped in the same way as for the endpoint id.
        if (endpointDiscoveryId != 0L) {
            this.endpointDiscoveryId = endpointDiscoveryId;
        }
        return this;
    }

    public EndpointServerPowerState getEndpointPower() {
        return endpointPower;
    }

    public EndpointToolStateRawData setEndpointPower(String endpointPower) {
        // Null or empty input leaves the field as it was; any other text must match a constant
        // name exactly, including case, because valueOf throws IllegalArgumentException otherwise.
        if (!Strings.isNullOrEmpty(endpointPower)) {
            this.endpointPower = EndpointServerPowerState.valueOf(endpointPower);
        }
        return this;
    }

    public EndpointServerStatus getEndpointStatus() {
        return endpointStatus;
    }

    public EndpointToolStateRawData setEndpointStatus(String endpointStatus) {
        if (!Strings.isNullOrEmpty(endpointStatus)) {
            this.endpointStatus = EndpointServerStatus.valueOf(endpointStatus);
        }
        return this;
    }

    public VLinkStatus getConnectorStatus() {
        return connectorStatus;
    }

    public EndpointToolStateRawData setConnectorStatus(String connectorStatus) {
        if (!Strings.isNullOrEmpty(connectorStatus)) {
            this.connectorStatus = VLinkStatus.valueOf(connectorStatus);
        }
        return this;
    }

    public VLinkState getConnectorState() {
        return connectorState;
    }

    public EndpointToolStateRawData setConnectorState(String connectorState) {
        if (!Strings.isNullOrEmpty(connectorState)) {
            this.connectorState = VLinkState.valueOf(connectorState);
        }
        return this;
    }

    public Long getToolId() {
        return toolId;
    }

    public EndpointToolStateRawData setToolId(Long toolId) {
        // As with the endpoint id, zero is skipped so the tool id stays null rather than holding
        // 0.
        if (toolId != 0L) {
            this.toolId = toolId;
        }
        return this;
    }

    public String getToolName() {
        return toolName;
    }

    public EndpointToolStateRawData setToolName(String toolName) {
        this.toolName = toolName;
        return this;
    }

    public ComplianceSeverity getExceptionSeverity() {
        return exceptionSeverity;
    }

    public EndpointToolStateRawData setExceptionSeverity(String exceptionSeverity) {
        // The text is a decimal ordinal, matching the ORDINAL column in EndpointToolState: "2"
        // selects ComplianceSeverity.values()[2]. Non-numeric text throws NumberFormatException,
        // and a number outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
        if (!Strings.isNullOrEmpty(exceptionSeverity)) {
            Integer ordinal = Integer.valueOf(exceptionSeverity);
            this.exceptionSeverity = ComplianceSeverity.values()[ordinal.intValue()];
        }
        return this;
    }

    public String getInstallationVersion() {
        return installationVersion;
    }

    /**
     * Stored as given, including null or empty, unlike the status setters, which skip empty input.
     */
    public EndpointToolStateRawData setInstallationVersion(String installationVersion) {
        this.installationVersion = installationVersion;
        return this;
    }

    public EndpointVagentStatus getInstallationStatus() {
        return installationStatus;
    }

    public EndpointToolStateRawData setInstallationStatus(String installationStatus) {
        if (!Strings.isNullOrEmpty(installationStatus)) {
            this.installationStatus = EndpointVagentStatus.valueOf(installationStatus);
        }
        return this;
    }

    public String getNativeInstallationVersion() {
        return nativeInstallationVersion;
    }

    public EndpointToolStateRawData setNativeInstallationVersion(String nativeInstallationVersion) {
        this.nativeInstallationVersion = nativeInstallationVersion;
        return this;
    }

    public EndpointVagentStatus getNativeInstallationStatus() {
        return nativeInstallationStatus;
    }

    public EndpointToolStateRawData setNativeInstallationStatus(String nativeInstallationStatus) {
        // Follows the same parse rule as setInstallationStatus but fills the separate native
        // status, leaving the non-native one unchanged.
        if (!Strings.isNullOrEmpty(nativeInstallationStatus)) {
            this.nativeInstallationStatus = EndpointVagentStatus.valueOf(nativeInstallationStatus);
        }
        return this;
    }

    public ToolType getToolType() {
        return toolType;
    }

    public EndpointToolStateRawData setToolType(ToolType toolType) {
        this.toolType = toolType;
        return this;
    }

    /**
     * Only endpoint and tool ids count, so two rows for the same pairing with different states or
     * versions are equal and collapse to one entry in a set; getClass rejects subclasses.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EndpointToolStateRawData that = (EndpointToolStateRawData) o;

        if (endpointId != null ? !endpointId.equals(that.endpointId) : that.endpointId != null) return false;
        return toolId != null ? toolId.equals(that.toolId) : that.toolId == null;
    }

    @Override
    public int hashCode() {
        // Combines the two ids with the usual 31 multiplier, using 0 for a null id: endpointId 5
        // and toolId 7 give 31 * 5 + 7 = 162.
        int result = endpointId != null ? endpointId.hashCode() : 0;
        result = 31 * result + (toolId != null ? toolId.hashCode() : 0);
        return result;
    }
}
