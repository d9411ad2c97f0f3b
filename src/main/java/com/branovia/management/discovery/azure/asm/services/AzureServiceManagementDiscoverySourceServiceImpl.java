/*
 * Manages ASM discovery sources through creation, update and connection testing. create checks the
 * name, that no other source uses the subscription, the password and that the certificate exists.
 * It then saves the source with its password secured, adds an orange ASM tag named after the
 * subscription, writes an audit entry and registers the source with the monitoring scheduler.
 * update changes only the fields that differ and collects one audit message per change; only when
 * something changed does it flush, audit and replace the scheduled monitor. testConnection builds
 * a client from a temporary certificate file and lists hosted services, outside any transaction.
 */
package com.branovia.management.discovery.azure.asm.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.tags.services.TagService;
import com.branovia.management.discovery.azure.asm.entities.AzureCertificate;
import com.branovia.management.discovery.azure.asm.entities.AzureServiceManagementDiscoverySource;
import com.branovia.management.discovery.azure.asm.repositories.AzureServiceManagementDiscoverySourceRepository;
import com.branovia.management.discovery.azure.asm.services.utils.AzureServiceManagementClientHelper;
import com.branovia.management.discovery.monitoring.services.MonitoringScheduler;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.TagColor;
import com.branovia.model.shared.TagSource;
import com.microsoft.windowsazure.exception.ServiceException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.security.PermitAll;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AzureServiceManagementDiscoverySourceServiceImpl implements
		AzureServiceManagementDiscoverySourceService {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private AzureServiceManagementDiscoverySourceRepository repository;
	@Autowired
	private AzureCertificateService certificateService;
	@Autowired
	private SecureStringService secureStringService;
	@Autowired
	private MonitoringScheduler monitoringScheduler;
	@Autowired
	private AzureServiceManagementClientHelper clientHelper;
	@Autowired
	private LogService logService;
	@Autowired
	private AuthorizationService authorizationService;
	@Autowired
	private TagService tagService;

	@Transactional
	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	public AzureServiceManagementDiscoverySource create(String name,
			String subscriptionId, Long certificateId, String certificatePassword) {
		// Validate.notEmpty throws IllegalArgumentException with the localized message for a null
		// or empty name.
		Validate.notEmpty(name, Messages.message("ds.all.err.name.empty", new String[0]));

		// Rejects a null, empty or already used subscription id before the certificate is looked
		// up.
		validateExistence(subscriptionId);
		validateCertificatePassword(certificatePassword);
		AzureCertificate certificate = getAndValidateCertificate(certificateId);

		if (logger.isInfoEnabled())
			logger.info("creating Azure discovery source '{}' on '{}' with '{}'",
					new Object[] { name, subscriptionId, certificate.getName() });
		// saveAndFlush writes the row at once, so the tag and scheduler steps that follow work on
		// a source already persisted.
		AzureServiceManagementDiscoverySource discoverySource = repository
				.saveAndFlush(new AzureServiceManagementDiscoverySource(name)
						.setSubscriptionId(subscriptionId)
						.setCertificate(certificate)
						.setCertificatePassword(
								secureStringService.secure(certificatePassword)));
		
		// The tag's name is the subscription id; update renames it, and the monitor looks it up by
		// ASM source and this name.
		tagService.createWithoutAuthorization(subscriptionId, TagColor.ORANGE, TagSource.ASM, "Azure service DS");
		
		return postCreate(discoverySource);
	}

	@Transactional(readOnly = true)
	@PermitAll
	public AzureServiceManagementDiscoverySource readById(Long id) {
		return repository.findById(id).orElse(null);
	}

	@Transactional
	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	public AzureServiceManagementDiscoverySource update(final Long id,
			String subscriptionId, Long certificateId, String certificatePassword) {

		AzureServiceManagementDiscoverySource discoverySource = repository
				.findById(id).orElse(null);
		// An unknown id fails with IllegalArgumentException naming the ASM type and the id.
		Validate.notNull(discoverySource, Messages.message("ds.all.id.notFound",
				new String[] { DiscoverySourceType.ASM.name(), String.valueOf(id) }));

		List<String> messages = new ArrayList<>();
		// Only a changed subscription is checked for reuse, so keeping the current one does not
		// fail against this very source.
		if (!discoverySource.getSubscriptionId().equals(subscriptionId)) {
			validateExistence(subscriptionId);
			// The tag is renamed while the entity still holds the old id; changing from 'a' to 'b'
			// turns ASM tag 'a' into 'b'.
			tagService.updateByTagSourceAndName(TagSource.ASM, discoverySource.getSubscriptionId(), subscriptionId);
			discoverySource.setSubscriptionId(subscriptionId);
			messages.add(Messages.message("ds.info.azure.subscription.changed",
					new String[] { discoverySource.getName() }));
		}
		// Certificates are compared by id, and a new id must resolve to an existing certificate.
		if (!discoverySource.getCertificate().getId().equals(certificateId)) {
			discoverySource.setCertificate(getAndValidateCertificate(certificateId));
			messages.add(Messages.message("ds.info.azure.certificate.changed",
					new String[] { discoverySource.getName() }));
		}
		// The password is validated and secured on every update; whether it changed rests on
		// SecureString equality.
		validateCertificatePassword(certificatePassword);
		SecureString secured = secureStringService.secure(certificatePassword);
		if (!discoverySource.getCertificatePassword().equals(secured)) {
			discoverySource.setCertificatePassword(secured);
			messages.add(Messages.message("ds.azure.updated.certificatePassword",
					new String[] { discoverySource.getName() }));
		}

		// The entity is managed, so the setters above are persisted by the flush in postUpdate or
		// at commit.
		return postUpdate(discoverySource, messages);
	}

	/**
	 * NOT_SUPPORTED suspends any caller transaction while the certificate is read and Azure is
	 * called.
	 */
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	public void testConnection(String subscriptionId, Long certificateId,
			String certificatePassword) {
		// Only emptiness is checked, so a subscription already used by a source can still be
		// tested.
		validateSubscriptionId(subscriptionId);
		validateCertificatePassword(certificatePassword);
		AzureCertificate certificate = getAndValidateCertificate(certificateId);

		File certificateFile = null;
		try {
			certificateFile = getCertificateFile(certificate);
			// Listing hosted services is the probe; the result is discarded, and reaching the next
			// line means the call went through.
			clientHelper
					.createClient(subscriptionId,
							certificateFile, certificatePassword)
					.getHostedServicesOperations().list().getHostedServices();
		} catch (RuntimeException ex) {
			logger.error(String.format("Test connection to ASM ('%s') failed",
					subscriptionId));
			throw ex;
		} catch (ServiceException ex) {
			logger.error(String.format("Test connection to ASM ('%s') failed",
					subscriptionId), ex);
			// The message comes from the error body the service returned.
			throw new IllegalArgumentException(ex.getError().getMessage(), ex);
		} catch (Exception ex) {
			logger.error(String.format("Test connection to ASM ('%s') failed",
					subscriptionId), ex);
			throw new IllegalArgumentException(ex.getMessage(), ex);
		} finally {
			// Runs on every path; deleteQuietly also accepts the null left when the temp file was
			// never created.
			FileUtils.deleteQuietly(certificateFile);
		}
	}

	/**
	 * The client helper takes a File, so the certificate bytes are written to a temp file that the
	 * caller removes after use, or that is removed at JVM exit at the latest.
	 */
	private File getCertificateFile(AzureCertificate entity) {
		try {
			// The constant 'cert' prefix meets File.createTempFile's three-character minimum even
			// for an empty name; the suffix has no dot, so a name 'x' gives a file like
			// certx<random>jks.
			File certificate = File.createTempFile("cert" + entity.getName(), "jks");
			certificate.deleteOnExit();
			FileUtils.writeByteArrayToFile(certificate, entity.getContent());
			return certificate;
		} catch (IOException ex) {
			logger.error("Failed to store certificate to file", ex);
			throw new IllegalStateException("Failed to store certificate to file", ex);
		}
	}

	private void validateSubscriptionId(String subscriptionId) {
		// Throws IllegalArgumentException for a null or empty id.
		Validate.notEmpty(subscriptionId, "ds.err.azure.subscription.empty");
	}

	/**
	 * Fails when any stored source already has this subscription, and the message names that
	 * source.
	 */
	private void validateExistence(String subscriptionId) {
		validateSubscriptionId(subscriptionId);

		AzureServiceManagementDiscoverySource entity = repository
				.findBySubscriptionId(subscriptionId);
		if (entity != null)
			throw new IllegalArgumentException(Messages.message("ds.err.azure.exists",
					new String[] { entity.getName() }));
	}

	private void validateCertificatePassword(String password) {
		Validate.notEmpty(password, "ds.err.azure.password.empty");
	}

	private AzureCertificate getAndValidateCertificate(Long certificateId) {
		AzureCertificate certificate = certificateService
				.readById(certificateId);
		// An unknown certificate id fails here with IllegalArgumentException.
		Validate.notNull(certificate, "ds.err.azure.certificate.empty");
		return certificate;
	}

	/**
	 * Called after saveAndFlush, so the audit entry and the scheduler registration refer to a
	 * source already written.
	 */
	private AzureServiceManagementDiscoverySource postCreate(
			AzureServiceManagementDiscoverySource discoverySource) {
		writeToLog(Messages.message("ds.all.created",
				new String[] { discoverySource.getObjectDescription() }));
		monitoringScheduler.add(discoverySource);
		return discoverySource;
	}

	private AzureServiceManagementDiscoverySource postUpdate(
			AzureServiceManagementDiscoverySource discoverySource,
			List<String> messages) {
		// With no messages, nothing is flushed, audited or rescheduled; changing only the password
		// gives one message, one audit entry and one replace.
		if (!messages.isEmpty()) {
			// Pending changes are written before the audit entries and before the monitor is
			// replaced with the updated source.
			repository.flush();
			for (String message : messages)
				writeToLog(message);
			monitoringScheduler.replace(discoverySource);
		}
		return discoverySource;
	}
	
	private void writeToLog(String logMessage) {
		// Writes an audit-level entry attributed to the logged-in user; the third argument is left
		// null.
		logService.log(LogLevel.AUDIT, logMessage, null, authorizationService.readLoggedInUser());
	}
}
