/*
 * Maps the raw states of one endpoint tool to a single ToolState by checking rules in a fixed
 * priority. Compliance exception severity is checked first, then whether endpoint data is
 * available, then the tool's installation status. Earlier checks win, so a HIGH severity gives
 * ERROR even when the endpoint is powered off.
 */
package com.branovia.tools.overview.helpers;

import com.branovia.management.compliance.rules.entities.ComplianceSeverity;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.tools.overview.entities.StatesForEndpointToolStateCalculation;
import com.branovia.tools.overview.entities.ToolState;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class EndpointToolStateCalculatorImpl implements EndpointToolStateCalculator {

    /**
     * Endpoint statuses under which no tool data is available; any of them gives NO_DATA unless a
     * severity rule matched first.
     */
    private final List<EndpointServerStatus> noDataStatuses = Arrays.asList(EndpointServerStatus.UNKNOWN
            , EndpointServerStatus.UNACCESSIBLE, EndpointServerStatus.INVALID_CREDENTIALS,
            EndpointServerStatus.BLOCKED_BY_QUESTION);

    /**
     * MEDIUM and LOW give WARNING, HIGH is handled separately as ERROR, and any other severity,
     * including null, falls through to the later checks.
     */
    private List<ComplianceSeverity> warnStates = Arrays.asList(ComplianceSeverity.MEDIUM, ComplianceSeverity.LOW);


    @Override
    public ToolState calculate(StatesForEndpointToolStateCalculation states) {
        ToolState toolState = null;

        // Once severity has not matched, the last branches cover every installation status:
        // notRunning takes any value other than RUNNING and running takes RUNNING, so the initial
        // null is never returned.
        if (error(states.getExceptionSeverity()))
            toolState = ToolState.ERROR;

        else if (warn(states.getExceptionSeverity()))
            toolState = ToolState.WARNING;

        else if (noData(states.getPowerState(), states.getEndpointServerStatus(), states.getConnectorState()))
            toolState = ToolState.NO_DATA;

        else if (missing(states))
            toolState = ToolState.MISSING;

        else if (notRunning(states))
            toolState = ToolState.NOT_RUNNING;

        else if (running(states))
            toolState = ToolState.OK;

        return toolState;
    }

    private boolean error(ComplianceSeverity severity) {
        return severity == ComplianceSeverity.HIGH;
    }

    private boolean warn(ComplianceSeverity severity) {
        return warnStates.contains(severity);
    }

    /**
     * An endpoint that is powered off, has a status in noDataStatuses, or has a connector that is
     * NOT_CONNECTED or CONNECTOR_DOWN counts as having no data.
     */
    private boolean noData(EndpointServerPowerState powerState, EndpointServerStatus endpointServerStatus, VLinkState connectorState) {
        return (powerState == EndpointServerPowerState.OFF || noDataStatuses.contains(endpointServerStatus) ||
                connectorState == VLinkState.NOT_CONNECTED || connectorState == VLinkState.CONNECTOR_DOWN) ;
    }

    private boolean missing(StatesForEndpointToolStateCalculation states) {
        // A null, NONE or AS_PACKAGE installation counts as MISSING, and because this branch is
        // checked before notRunning, those statuses never reach NOT_RUNNING.
        return !noData(states.getPowerState(), states.getEndpointServerStatus(), states.getConnectorState()) &&
                (states.getInstallationStatus() == null || states.getInstallationStatus() == EndpointVagentStatus.NONE || states.getInstallationStatus() == EndpointVagentStatus.AS_PACKAGE);
    }

    private boolean notRunning(StatesForEndpointToolStateCalculation states) {
        return !noData(states.getPowerState(), states.getEndpointServerStatus(), states.getConnectorState()) &&
                states.getInstallationStatus() != EndpointVagentStatus.RUNNING;
    }

    private boolean running(StatesForEndpointToolStateCalculation states) {
        return !noData(states.getPowerState(), states.getEndpointServerStatus(), states.getConnectorState()) &&
                states.getInstallationStatus() == EndpointVagentStatus.RUNNING;
    }
}
