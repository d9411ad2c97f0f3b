/*
 * JMX operations, registered under a testing object name, that force an endpoint server's
 * connector state or status, addressed by its database id. Each operation first loads the server
 * with readByIdNotSecuredAndVerifyExistence. It then hands the server's core server id to
 * EndpointServerUpdaterFromRuntime, which performs the actual change.
 */
package com.branovia.core.endpoints.services;

import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.service.EndpointServerUpdaterFromRuntime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

/**
 * Exposes endpoint servers service in a java jmx manner. In comparing to {@link EndpointServerService} , this service
 * exposes different set of operations, used for testing purposes.
 */
@Component
@ManagedResource("com.branovia.jmx.testing:name=EndpointServer")
public class EndpointServersMBean {
	@Autowired
	private EndpointServerService endpointServerService;

	@Autowired
	private EndpointServerUpdaterFromRuntime fromRuntime;

	/**
	 * Operations take the database id while the updater works with core server ids, hence the
	 * lookup before each delegation.
	 */
	@ManagedOperation
	public void markStateDisconnected(long id) {
		final EndpointServer endpointServer = endpointServerService.readByIdNotSecuredAndVerifyExistence(id);
		fromRuntime.setConnectorDisconnected(endpointServer.getCoreServerId());
	}

	@ManagedOperation
	public void markConnectorDown(long id) {
		final EndpointServer endpointServer = endpointServerService.readByIdNotSecuredAndVerifyExistence(id);
		fromRuntime.setConnectorDown(endpointServer.getCoreServerId());
	}

	@ManagedOperation
	public void markConnectorConnected(long id) {
		final EndpointServer endpointServer = endpointServerService.readByIdNotSecuredAndVerifyExistence(id);
		fromRuntime.setConnectorConnected(endpointServer.getCoreServerId());
	}

	/**
	 * The status operations differ only in the EndpointServerStatus constant they pass to
	 * setStatus.
	 */
	@ManagedOperation
	public void markInvalidCredentialsStatus(long id) {
		setStatus(id, EndpointServerStatus.INVALID_CREDENTIALS);
	}

	@ManagedOperation
	public void markBlockedByQuestionStatus(long id) {
		setStatus(id, EndpointServerStatus.BLOCKED_BY_QUESTION);
	}

	@ManagedOperation
	public void markOkStatus(long id) {
		setStatus(id, EndpointServerStatus.OK);
	}

	@ManagedOperation
	public void markUnAccessibleStatus(long id) {
		setStatus(id, EndpointServerStatus.UNACCESSIBLE);
	}

	@ManagedOperation
	public void markUnknownStatus(long id) {
		setStatus(id, EndpointServerStatus.UNKNOWN);
	}

	/**
	 * Shared by every status operation: it resolves the id to its core server id and then
	 * delegates the status change.
	 */
	private void setStatus(long id, EndpointServerStatus status) {
		final EndpointServer endpointServer = endpointServerService.readByIdNotSecuredAndVerifyExistence(id);
		fromRuntime.setStatus(endpointServer.getCoreServerId(), status);
	}

}
