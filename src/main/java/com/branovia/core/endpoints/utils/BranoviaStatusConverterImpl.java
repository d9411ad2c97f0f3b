/*
 * Maps the reported server status, connector status, connector state and power state to one
 * BranoviaStatus, checking power first and then branching on the server status. Connector fields
 * only matter for OK and UNKNOWN server statuses; UNKNOWN is resolved by a separate helper, and
 * any status not handled explicitly is logged and mapped to ERROR. The class keeps no state
 * between calls.
 */
package com.branovia.core.endpoints.utils;

import com.branovia.core.endpoints.entities.BranoviaStatus;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public final class BranoviaStatusConverterImpl implements BranoviaStatusConverter {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public BranoviaStatus convert(EndpointServerStatus serverStatus,
			VLinkStatus connectorStatus, VLinkState connectorState,
			EndpointServerPowerState powerState) {
		// ERROR is also what remains when the server is OK but the connector is neither CONNECTED
		// nor NOT_INSTALLED, e.g. OK with NOT_CONNECTED state and a non-null installed status.
		BranoviaStatus result = BranoviaStatus.ERROR;

		// Power is checked before anything else, so OFF gives NO_STATUS whatever the other
		// arguments are. Otherwise serverStatus must be non-null, since a switch on a null enum
		// throws NullPointerException.
		if (EndpointServerPowerState.OFF.equals(powerState)) {
			result = BranoviaStatus.NO_STATUS;
		} else {
			switch (serverStatus) {
			case OK:
				// The CONNECTED state is tested before the connector status, so OK plus CONNECTED
				// yields CONNECTED even when the status says NOT_INSTALLED. A null connector
				// status counts as not installed.
				if (VLinkState.CONNECTED.equals(connectorState)) {
					result = BranoviaStatus.CONNECTED;
				} else if (connectorStatus == null
						|| VLinkStatus.NOT_INSTALLED.equals(connectorStatus)) {
					result = BranoviaStatus.NOT_INSTALLED;
				}
				break;

			case UNKNOWN:
				result = resolveUnknownServerStatus(connectorStatus,
						connectorState);
				break;

			case INVALID_CREDENTIALS:
			case UNACCESSIBLE:
				result = BranoviaStatus.ERROR;
				break;
				
			case BLOCKED_BY_QUESTION:
				result = BranoviaStatus.NO_STATUS;
				break;

			// Reached for any server status value not listed above; the four values are passed to
			// the log in argument order.
			default:
				if (logger.isWarnEnabled()) {
					logger.warn(
							"Failed to anaylize connector status out of the following statuses: {} {} {} {}.  Defaulting to error.",
							serverStatus, connectorStatus, connectorState,
							powerState);
				}

				result = BranoviaStatus.ERROR;
				break;
			}
		}

		return result;
	}

	/**
	 * Starts from UNTESTED and only changes it on a match. NOT_INSTALLED status is tested before
	 * the state, so it wins over CONNECTOR_DOWN. Both CONNECTOR_DOWN and NOT_CONNECTED give ERROR,
	 * and any other state, including null, leaves UNTESTED.
	 */
	private BranoviaStatus resolveUnknownServerStatus(
			VLinkStatus connectorStatus, VLinkState connectorState) {
		BranoviaStatus branoviaStatus = BranoviaStatus.UNTESTED;

		if (VLinkStatus.NOT_INSTALLED.equals(connectorStatus)) {
			branoviaStatus = BranoviaStatus.NOT_INSTALLED;
		} else if (VLinkState.CONNECTOR_DOWN.equals(connectorState)) {
			branoviaStatus = BranoviaStatus.ERROR;
		} else if (VLinkState.NOT_CONNECTED.equals(connectorState)) {
			branoviaStatus = BranoviaStatus.ERROR;
		}

		return branoviaStatus;
	}
}
