/*
 * Bundles the five inputs used to derive a tool state (exception severity, installation status,
 * connector state, endpoint server status and power state) into one value object. Power state is
 * fixed at construction because its setter is private, while the other four are set afterwards
 * through chained setters. Equality and hashing cover all five fields, so two instances with the
 * same combination are interchangeable as hash keys.
 */
package com.branovia.tools.overview.entities;

import com.branovia.management.compliance.rules.entities.ComplianceSeverity;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.VLinkState;

import java.util.Objects;

public class StatesForEndpointToolStateCalculation {
    private ComplianceSeverity exceptionSeverity;
    private EndpointVagentStatus installationStatus;
    private VLinkState connectorState;
    private EndpointServerStatus endpointServerStatus;
    private EndpointServerPowerState powerState;

    /**
     * The only public way to set power state, and null is accepted; the other four fields start as
     * null.
     */
    public StatesForEndpointToolStateCalculation(EndpointServerPowerState powerState) {
        setPowerState(powerState);
    }

    public ComplianceSeverity getExceptionSeverity() {
        return exceptionSeverity;
    }

    public StatesForEndpointToolStateCalculation setExceptionSeverity(ComplianceSeverity exceptionSeverity) {
        this.exceptionSeverity = exceptionSeverity;
        return this;
    }

    public EndpointVagentStatus getInstallationStatus() {
        return installationStatus;
    }

    public StatesForEndpointToolStateCalculation setInstallationStatus(EndpointVagentStatus installationStatus) {
        this.installationStatus = installationStatus;
        return this;
    }

    public VLinkState getConnectorState() {
        return connectorState;
    }

    public StatesForEndpointToolStateCalculation setConnectorState(VLinkState connectorState) {
        this.connectorState = connectorState;
        return this;
    }

    public EndpointServerStatus getEndpointServerStatus() {
        return endpointServerStatus;
    }

    public StatesForEndpointToolStateCalculation setEndpointServerStatus(EndpointServerStatus endpointServerStatus) {
        this.endpointServerStatus = endpointServerStatus;
        return this;
    }

    public EndpointServerPowerState getPowerState() {
        return powerState;
    }

    /**
     * Private so that power state cannot change after construction, which keeps its share of
     * hashCode stable.
     */
    private StatesForEndpointToolStateCalculation setPowerState(EndpointServerPowerState powerState) {
        this.powerState = powerState;
        return this;
    }

    /**
     * Enum fields are compared with ==, which is exact for enums and treats two nulls as equal;
     * the four public setters still change fields used here, so an instance should not be modified
     * while it is a hash key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StatesForEndpointToolStateCalculation that = (StatesForEndpointToolStateCalculation) o;
        return exceptionSeverity == that.exceptionSeverity &&
                installationStatus == that.installationStatus &&
                connectorState == that.connectorState &&
                endpointServerStatus == that.endpointServerStatus &&
                powerState == that.powerState;
    }

    @Override
    public int hashCode() {
        return Objects.hash(exceptionSeverity, installationStatus, connectorState, endpointServerStatus, powerState);
    }
}
