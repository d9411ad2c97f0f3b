/*
 * Decides whether a compliance exception can be remediated: it needs an endpoint, a type in the
 * subclass's supported set, an endpoint status of OK or UNKNOWN, and a link state that passes the
 * check below. The method is final, so every subclass shares these rules.
 */
package com.branovia.management.compliance.remediation.remediators;

import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;

import java.util.Arrays;
import java.util.List;

public abstract class AbstractRemediator implements ComplianceRemediator {

    @Override
    public final boolean isRemediable(ComplianceException exception) {
        final List<EndpointServerStatus> validStatuses = Arrays.asList(EndpointServerStatus.OK, EndpointServerStatus.UNKNOWN);

        boolean validType = false;
        boolean validStatus = false;
        boolean validState = false;

        EndpointServer endpoint = exception.getEndpoint();
        // With no endpoint all three flags stay false, so the result is false.
        if (endpoint != null) {
            EndpointServerStatus status = endpoint.getStatus();
            VLinkState vlinkState = endpoint.getVlinkState();
            VLinkStatus vlinkStatus = endpoint.getVlinkStatus();
            ComplianceExceptionType type = exception.getType();

            validType = supportedExceptionTypes().contains(type);
            validStatus = validStatuses.contains(status);
            // Passes if either half holds, so a non-connected state still passes when the link
            // status is null or NOT_INSTALLED.
            validState = vlinkState == null || vlinkState == VLinkState.CONNECTED
                    || vlinkStatus == null || vlinkStatus == VLinkStatus.NOT_INSTALLED;
        }
        return validType && validState && validStatus;
    }

}
