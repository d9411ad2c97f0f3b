/*
 * Polls the virtual machines of one ASM discovery source. setDiscoverySource must run before init.
 * init builds a compute client from the subscription id, the certificate bytes written to a temp
 * key store file and the decrypted password, then looks up the ASM tag named after the
 * subscription. retrieveVms uses that client, and close releases it and deletes the file, so close
 * belongs after init. The sleep intervals come from inherited properties and are converted from
 * minutes to milliseconds.
 */
package com.branovia.management.discovery.azure.asm.services;

import com.branovia.management.discovery.azure.arm.dtos.AzureResourceManagementEndpointsDto;
import com.branovia.management.discovery.azure.asm.entities.AzureServiceManagementDiscoverySource;
import com.branovia.management.discovery.azure.asm.services.utils.AzureServiceManagementClientHelper;
import com.branovia.management.discovery.azure.shared.services.AzureAbstractMonitor;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.EndpointServer;
import com.branovia.model.Tag;
import com.branovia.model.shared.TagSource;
import com.microsoft.windowsazure.management.compute.ComputeManagementClient;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a new instance, so one source's client and key store file are
 * not shared with another's.
 */
@Component
@Scope(value = "prototype")
public class AzureServiceManagementMonitor extends
		AzureAbstractMonitor<AzureServiceManagementDiscoverySource> {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private AzureServiceManagementClientHelper clientHelper;
	@Autowired
	private SecureStringService secureStringService;

	private AzureServiceManagementDiscoverySource discoverySource;
	/**
	 * Null until init has run.
	 */
	private Tag asmTag;

	private ComputeManagementClient client;
	/**
	 * Kept so that close can delete the temp file written for the client.
	 */
	private File keyStoreFile;

	@Override
	public void setDiscoverySource(
			AzureServiceManagementDiscoverySource discoverySource) {
		Validate.notNull(discoverySource, "Discovery source is null");
		// Only a persisted source that has an id is accepted.
		Validate.notNull(discoverySource.getId(), "Discovery source ID is null");
		this.discoverySource = discoverySource;
	}

	@Override
	public AzureServiceManagementDiscoverySource getDiscoverySource() {
		return discoverySource;
	}

	@Override
	protected AzureResourceManagementEndpointsDto retrieveVms(
			boolean fetchFullData) {
		AzureResourceManagementEndpointsDto dtos = new AzureResourceManagementEndpointsDto();
		List<EndpointServer> endpointServers = clientHelper.retrieveVms(client);
		// Every server the helper returns is stored as a valid endpoint; no invalid ones are set.
		dtos.setValidEndpoints(endpointServers);
		return dtos;
	}

	@Override
	public Tag getDiscoverySourceTag() {
		return asmTag;
	}

	public void init(Runnable notifier) {
		// Needs setDiscoverySource first; building the client also writes the key store file.
		client = getClient();

		if (logger.isInfoEnabled())
			logger.info("Azure monitor created for '{}'", discoverySource.getName());

		// Uses the same ASM source and subscription-id name that the discovery source service uses
		// when it creates or renames the tag.
		asmTag = tagService.readBySourceAndName(
				TagSource.ASM, discoverySource.getSubscriptionId());
	}

	private ComputeManagementClient getClient() {
		return clientHelper.createClient(discoverySource.getSubscriptionId(),
				getKeyStoreFile(),
				secureStringService.read(discoverySource
						.getCertificatePassword()));
	}

	/**
	 * The stored key store bytes go to a temp file (default ".tmp" suffix) because the client
	 * helper reads from a file; it is deleted on close, or at JVM exit.
	 */
	private File getKeyStoreFile() {
		try {
			// The 'cert' prefix meets createTempFile's three-character minimum for any certificate
			// name.
			File file = File.createTempFile("cert" + discoverySource.getCertificate()
					.getName(), null);
			FileUtils.writeByteArrayToFile(file, discoverySource.getCertificate().getContent());
			file.deleteOnExit();
			keyStoreFile = file;
			return file;
		} catch (IOException ex) {
			throw new IllegalStateException("Failed to create file from certificate", ex);
		}
	}

	public long getSleepTimeForSuccess() {
		long sleepTimeMinutes = branoviaProperties
				.getAsmSleepTimeMinutesForSuccess();
		// For example, 5 minutes becomes 300000 ms.
		return TimeUnit.MINUTES.toMillis(sleepTimeMinutes);
	}

	public long getSleepTimeForError() {
		long sleepTimeMinutes = branoviaProperties
				.getAsmSleepTimeMinutesForError();
		return TimeUnit.MINUTES.toMillis(sleepTimeMinutes);
	}

	public void close() {
		try {
			client.close();
		} catch (IOException e) {
			// The IOException is not rethrown, so the key store file below is still deleted.
			logger.warn("Failed to close Azure client");
		}
		client = null;
		FileUtils.deleteQuietly(keyStoreFile);
		keyStoreFile = null;
	}
}
