/*
 * Creates, updates and connection-tests Azure resource discovery sources. create and update
 * validate input and store the entity with its client secret wrapped by SecureStringService. They
 * keep the ARM tag named after the subscription id in step, then hand off to postCreate or
 * postUpdate, which write audit log entries and add or replace the source in the
 * MonitoringScheduler. validateExistence keeps subscription ids unique across stored sources,
 * while testConnection checks credentials through the client helper without storing anything.
 */
package com.branovia.management.discovery.azure.arm.services;

import static com.branovia.core.localization.services.Messages.message;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.tags.services.TagService;
import com.branovia.management.discovery.azure.arm.repositories.AzureResourceManagementDiscoverySourceRepository;
import com.branovia.management.discovery.azure.arm.services.utils.AzureResourceManagementClientHelper;
import com.branovia.management.discovery.azure.asm.entities.AzureResourceManagementClientConfig;
import com.branovia.management.discovery.azure.asm.entities.AzureResourceManagementDiscoverySource;
import com.branovia.management.discovery.azure.asm.services.AzureResourceManagementDiscoverySourceService;
import com.branovia.management.discovery.monitoring.services.MonitoringScheduler;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.TagColor;
import com.branovia.model.shared.TagSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AzureResourceManagementDiscoverySourceServiceImpl implements AzureResourceManagementDiscoverySourceService {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private AzureResourceManagementDiscoverySourceRepository repository;

	@Autowired
	private SecureStringService secureStringService;

	@Autowired
	private LogService logService;

	@Autowired
	private MonitoringScheduler monitoringScheduler;

	@Autowired
	private AuthorizationService authorizationService;

	@Autowired
	private AzureResourceManagementClientHelper clientHelper;

	@Autowired
	private TagService tagService;

	@Transactional
	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	public AzureResourceManagementDiscoverySource create(
			String name,
			String tenantId,
			String subscriptionId,
			String clientId,
			String clientSecret) {

		// general validations
		Validate.notEmpty(name, message("ds.all.err.name.empty"));
		// Rejects an empty subscription id and any subscription already used by another stored
		// source, naming that source in the error.
		validateExistence(subscriptionId);
		Validate.notEmpty(clientSecret, "ds.err.azure.secret.empty");

		if (logger.isInfoEnabled())
			logger.info("creating Azure discovery source '{}' on '{}' with '{}'", name, tenantId, subscriptionId);

		// saveAndFlush writes the row immediately within this transaction; the plain secret
		// reaches the entity only through secureStringService.secure.
		AzureResourceManagementDiscoverySource discoverySource = repository.saveAndFlush(new AzureResourceManagementDiscoverySource(name)
				.setTenantId(tenantId)
				.setSubscriptionId(subscriptionId)
				.setClientId(clientId)
				.setClientSecret(secureStringService.secure(clientSecret)));

		// Creates the orange ARM tag named by the subscription id; update renames it and the
		// monitor looks it up by the same source and name, so the tag name has to follow the
		// subscription id.
		tagService.createWithoutAuthorization(subscriptionId, TagColor.ORANGE, TagSource.ARM, "Azure resource DS");

		return postCreate(discoverySource);
	}

	/**
	 * Returns null rather than throwing when no row has the id; update relies on that to raise its
	 * own not-found message.
	 */
	@Transactional(readOnly = true)
	@PermitAll
	public AzureResourceManagementDiscoverySource readById(Long id) { return repository.findById(id).orElse(null); }

	@Transactional
	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	public AzureResourceManagementDiscoverySource update(Long id,
			String tenantId,
			String subscriptionId,
			String clientId,
			String clientSecret) {

		AzureResourceManagementDiscoverySource discoverySource = readById(id);
		// The not-found message names the ARM type and the requested id.
		Validate.notNull(discoverySource, message("ds.all.id.notFound", DiscoverySourceType.ARM.name(), String.valueOf(id)));
		List<String> messages = new ArrayList<>();
		// The uniqueness check runs only when the subscription changes; with an unchanged id the
		// lookup would find this same source and fail.
		if (!Objects.equals(discoverySource.getSubscriptionId(), subscriptionId))
			validateExistence(subscriptionId);

		// A change to any of tenant, subscription or client id rewrites all three and logs one
		// message describing the source before and after; e.g. changing only clientId still yields
		// one ds.all.updated entry.
		if (!Objects.equals(discoverySource.getSubscriptionId(), subscriptionId) ||
			!Objects.equals(discoverySource.getTenantId(),       tenantId) ||
			!Objects.equals(discoverySource.getClientId(),       clientId))
		{
			// Renames the tag from the old subscription id to the new one, so it has to run before
			// setSubscriptionId overwrites the old value; when only tenant or client changed, both
			// names are equal.
			tagService.updateByTagSourceAndName(TagSource.ARM, discoverySource.getSubscriptionId(), subscriptionId);
			String oldDescription = discoverySource.getObjectDescription();
			discoverySource.setTenantId(tenantId);
			discoverySource.setSubscriptionId(subscriptionId);
			discoverySource.setClientId(clientId);
			messages.add(message("ds.all.updated", oldDescription, discoverySource.getObjectDescription()));
		}
		
		// The secret is secured on every call; the entity is changed and a log message added only
		// when the result differs from the stored value by equals.
		SecureString secured = secureStringService.secure(clientSecret);
		if (!Objects.equals(discoverySource.getClientSecret(), secured)) {
			discoverySource.setClientSecret(secured);
			messages.add(message("ds.azure.updated.clientSecret", discoverySource.getName()));
		}
		// An empty message list means nothing changed, and postUpdate then skips flushing, logging
		// and rescheduling.
		return postUpdate(discoverySource, messages);
	}

	/**
	 * NOT_SUPPORTED runs the call outside any transaction, suspending one the caller holds;
	 * nothing here touches the repository.
	 */
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	public void testConnection(String tenantId, String subscriptionId, String clientId,String clientSecret) {

		// Only the three ids are checked for emptiness; the secret goes to the helper as given.
		validateTenantId(tenantId);
		validateSubscriptionId(subscriptionId);
		validateClientId(clientId);

		clientHelper.testConnection(new AzureResourceManagementClientConfig(tenantId, subscriptionId, clientId, clientSecret));
	}

	/**
	 * Audits the creation, then registers the stored source with the monitoring scheduler.
	 */
	private AzureResourceManagementDiscoverySource postCreate(AzureResourceManagementDiscoverySource discoverySource) {
		writeToLog(message("ds.all.created", discoverySource.getObjectDescription()));
		monitoringScheduler.add(discoverySource);
		return discoverySource;
	}

	private AzureResourceManagementDiscoverySource postUpdate(AzureResourceManagementDiscoverySource discoverySource, List<String> messages) {
		if (!messages.isEmpty()) {
			// Flushes pending entity changes before the audit entries are written and before the
			// scheduler gets the updated source.
			repository.flush();
			for (String message: messages)
				writeToLog(message);
			// Hands the updated source to the scheduler's replace, whereas postCreate uses add.
			monitoringScheduler.replace(discoverySource);
		}
		return discoverySource;
	}


	/**
	 * Every audit entry carries the logged-in user from the authorization service; the third
	 * argument is always null here.
	 */
	private void writeToLog(String logMessage) { logService.log(LogLevel.AUDIT, logMessage, null, authorizationService.readLoggedInUser()); }

	// ************************************ validations ***************************************

	private void validateSubscriptionId(String subscriptionId) { Validate.notEmpty(subscriptionId, "ds.err.azure.subscription.empty"); }
	private void validateTenantId(String tenantId) { Validate.notEmpty(tenantId, "ds.err.azure.tenant.empty"); }
	private void validateClientId(String clientId) { Validate.notEmpty(clientId, "ds.err.azure.celint.empty");	}

	/**
	 * Calls validateSubscriptionId first, so an empty id fails with that message before any
	 * lookup.
	 */
	private void validateExistence(String subscriptionId){
		validateSubscriptionId(subscriptionId);
		AzureResourceManagementDiscoverySource entity = repository.findBySubscriptionId(subscriptionId);
		if (entity!=null)
			throw new IllegalArgumentException(message("ds.err.azure.exists", entity.getName()));
	}
}
