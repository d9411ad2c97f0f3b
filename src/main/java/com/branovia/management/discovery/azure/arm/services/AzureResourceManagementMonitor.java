/*
 * Monitors one Azure resource discovery source on top of AzureAbstractMonitor. setDiscoverySource
 * stores the source; init then turns it into a client config with the decrypted secret and loads
 * the source's ARM tag. retrieveVms queries Azure through the client helper with the config that
 * init builds and close clears.
 */
package com.branovia.management.discovery.azure.arm.services;

import com.branovia.management.discovery.azure.arm.dtos.AzureResourceManagementEndpointsDto;
import com.branovia.management.discovery.azure.arm.services.utils.AzureResourceManagementClientHelper;
import com.branovia.management.discovery.azure.asm.entities.AzureResourceManagementClientConfig;
import com.branovia.management.discovery.azure.asm.entities.AzureResourceManagementDiscoverySource;
import com.branovia.management.discovery.azure.shared.services.AzureAbstractMonitor;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.Tag;
import com.branovia.model.shared.TagSource;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup its own instance, so each source keeps separate config and
 * tag fields.
 */
@Component
@Scope("prototype")
public class AzureResourceManagementMonitor extends AzureAbstractMonitor<AzureResourceManagementDiscoverySource> {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	private AzureResourceManagementDiscoverySource discoverySource;
	private Tag armTag;
	
	@Autowired
	private AzureResourceManagementClientHelper clientHelper;

	@Autowired
	private SecureStringService secureStringService;
	
    AzureResourceManagementClientConfig armConf;

	@Override
	public AzureResourceManagementDiscoverySource getDiscoverySource() { return discoverySource; }

	@Override
	public void setDiscoverySource(AzureResourceManagementDiscoverySource discoverySource) {
		// Both the source and its id must be non-null; init reads the source, so this call comes
		// first.
		Validate.notNull(discoverySource, "Discovery source is null");
		Validate.notNull(discoverySource.getId(), "Discovery source ID is null");
		this.discoverySource = discoverySource;
	}

	@Override
	protected AzureResourceManagementEndpointsDto retrieveVms(boolean fetchFullData) { return clientHelper.retrieveVms(armConf, fetchFullData); }

	@Override
	public Tag getDiscoverySourceTag() { return armTag; }

	public void init(Runnable notifier) {
		armConf = new AzureResourceManagementClientConfig(
			   discoverySource.getTenantId(),
			   discoverySource.getSubscriptionId(),
			   discoverySource.getClientId(),
			   secureStringService.read(discoverySource.getClientSecret()));
		// tagService and branoviaProperties are inherited; the tag is found by the subscription id
		// that create used as its name.
		this.armTag = tagService.readBySourceAndName(TagSource.ARM, discoverySource.getSubscriptionId());
		if (logger.isInfoEnabled()) logger.info("Azure monitor created for '{}'", discoverySource.getName());
	}

	/**
	 * Converts the configured minutes to milliseconds, e.g. 5 minutes gives 300000.
	 */
	public long getSleepTimeForSuccess() {
		long sleepTimeMinutes = branoviaProperties.getArmSleepTimeMinutesForSuccess();
		return TimeUnit.MINUTES.toMillis(sleepTimeMinutes);
	}

	public long getSleepTimeForError() {
		long sleepTimeMinutes = branoviaProperties.getArmSleepTimeMinutesForError();
		return TimeUnit.MINUTES.toMillis(sleepTimeMinutes);
	}

	/**
	 * Discards the config holding the decrypted secret; only init rebuilds it.
	 */
	public void close() { this.armConf = null; }
}
