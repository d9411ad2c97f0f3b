/*
 * Creates, reads and updates Amazon discovery source entities and tests AWS credentials, with
 * every mutating call requiring the MANAGE_DISCOVERY_SOURCE authority. create and update validate
 * input through the private validate helpers and persist through the repository. They then hand
 * the entity to postCreate or postUpdate, which write audit entries as the logged-in user and add
 * or replace the source in the monitoring scheduler. update collects one message per changed
 * attribute, and only a non-empty list leads to a flush, audit entries and rescheduling.
 * testConnection runs outside any transaction and uses a short-lived EC2 client that is shut down
 * in a finally block once created.
 */
package com.branovia.management.discovery.amazone.services;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.ec2.AmazonEC2;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.discovery.amazon.entities.AmazonDiscoverySource;
import com.branovia.management.discovery.amazon.entities.TagsImportStrategy;
import com.branovia.management.discovery.amazon.services.AmazonDiscoverySourceService;
import com.branovia.management.discovery.amazone.repositories.AmazonDiscoverySourceRepository;
import com.branovia.management.discovery.amazone.services.utils.AmazonClientHelper;
import com.branovia.management.discovery.monitoring.services.MonitoringScheduler;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.LogLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.security.PermitAll;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Amazon specific management operations for the discovery source.
 * 
 */
@Service
public final class AmazonDiscoverySourceServiceImpl implements AmazonDiscoverySourceService {
	/** Logger */
	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private AmazonDiscoverySourceRepository repository;

	@Autowired
	private MonitoringScheduler monitoringScheduler;

	@Autowired
	private SecureStringService secureStringService;

	@Autowired
	private LogService logService;

	@Autowired
	private AuthorizationService authorizationService;
	
	@Autowired
	private AmazonClientHelper clientHelper;

	// Amazon discovery source CRUD operations
	//

	@Override
	@Transactional
	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	public AmazonDiscoverySource create(String name, String accessKey, String secretKey, TagsImportStrategy importTags,
			List<String> specificTags) {
		// Validate throws IllegalArgumentException carrying the localized message when the name is
		// null or empty.
		Validate.notEmpty(name, Messages.message("ds.all.err.name.empty"));
		// Rejects an empty access key or one already used by another source, before anything is
		// saved.
		validateExistence(accessKey);
		validateSecretKey(secretKey);

		if (logger.isInfoEnabled())
			logger.info("creating Amazon discovery source '{}' on '{}'", name, accessKey);

		// saveAndFlush writes the row at once, so the returned entity carries its generated id.
		// List.toString gives "[a, b]", and stripping the brackets stores "a, b"; a null or empty
		// list stores null.
		AmazonDiscoverySource discoverySource = repository.saveAndFlush(new AmazonDiscoverySource(name).setAccessKey(accessKey)
				.setSecretKey(secureStringService.secure(secretKey)).setTagsImportStrategy(importTags).setSpecificImportedTags(
						CollectionUtils.isEmpty(specificTags) ? null : specificTags.toString().replace("[", "").replace("]", "")));

		// The audit entry and scheduler registration happen only after the entity is persisted.
		return postCreate(discoverySource);
	}

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public AmazonDiscoverySource readById(Long id) {
		// An unknown id yields null rather than an exception.
		return repository.findById(id).orElse(null);
	}

	@Override
	@Transactional
	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	public AmazonDiscoverySource update(Long id, String accessKey, String secretKey, TagsImportStrategy tagsImportStrategy,
			List<String> specificTags) {
		AmazonDiscoverySource discoverySource = repository.findById(id).orElse(null);
		// A missing source fails with IllegalArgumentException naming the AMAZON_EC2 type and the
		// id.
		Validate.notNull(discoverySource,
				Messages.message("ds.all.id.notFound", DiscoverySourceType.AMAZON_EC2.name(), String.valueOf(id)));

		List<String> messages = new ArrayList<>();

		// The uniqueness check runs only when the key changes, since the source's own stored key
		// would otherwise be reported as a duplicate. The description is captured before and after
		// so the audit message shows both.
		if (!discoverySource.getAccessKey().equals(accessKey)) {
			validateExistence(accessKey);
			String oldDescription = discoverySource.getObjectDescription();
			discoverySource.setAccessKey(accessKey);
			messages.add(Messages.message("ds.all.updated", oldDescription, discoverySource.getObjectDescription()));
		}

		// A secret key is required on every update, even when the caller means to keep it
		// unchanged.
		validateSecretKey(secretKey);
		SecureString secured = secureStringService.secure(secretKey);

		// Only a secured value that differs from the stored one replaces it, and the audit message
		// names the source, not the key.
		if (!discoverySource.getSecretKey().equals(secured)) {
			discoverySource.setSecretKey(secured);
			messages.add(Messages.message("ds.amazon.updated.secretKey", discoverySource.getName()));
		}

		if (discoverySource.getTagsImportStrategy() != tagsImportStrategy) {
			String oldDescription = discoverySource.getObjectDescription();
			discoverySource.setTagsImportStrategy(tagsImportStrategy);
			messages.add(Messages.message("ds.all.updated", oldDescription, discoverySource.getObjectDescription()));
		}

		// With SPECIFIC, a null list keeps the stored tags; otherwise the list is joined as in
		// create, so ["env","team"] becomes "env, team" and is stored only if it differs.
		if (TagsImportStrategy.SPECIFIC == tagsImportStrategy) {
			if (specificTags != null
					&& !Objects.equals(discoverySource.getSpecificImportedTags(),
							specificTags.toString().replace("[", "").replace("]", ""))) {
				String oldDescription = discoverySource.getObjectDescription();
				discoverySource.setSpecificImportedTags(specificTags.toString().replace("[", "").replace("]", ""));
				messages.add(Messages.message("ds.all.updated", oldDescription, discoverySource.getObjectDescription()));
			}
		} else {
			// Any other strategy clears the specific tags without adding a message of its own.
			discoverySource.setSpecificImportedTags(null);
		}

		// The collected messages decide whether postUpdate flushes, logs and reschedules.
		return postUpdate(discoverySource, messages);
	}

	@Override
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	public void testConnection(String accessKey, String secretKey) {
		// Only emptiness is checked here, so credentials already used by a source can still be
		// tested.
		validateAccessKey(accessKey);
		validateSecretKey(secretKey);

		AmazonEC2 client = null;
		try {
			client = clientHelper.createClient(accessKey, secretKey, null);
			// describeRegions serves as an authenticated call. An AmazonServiceException becomes
			// IllegalArgumentException carrying the AWS message, while other runtime exceptions
			// propagate unchanged.
			client.describeRegions();
		} catch (AmazonServiceException ex) {
			logger.error(String.format("Test connection to AMAZON ('%s') failed", accessKey), ex);
			throw new IllegalArgumentException(ex.getMessage(), ex);
		} finally {
			// client stays null if createClient throws, so only a created client is shut down.
			if (client != null)
				client.shutdown();
		}
	}

	// Private/internal methods
	//

	private void validateAccessKey(String accessKey) {
		Validate.notEmpty(accessKey, Messages.message("ds.err.amazon.accessKey.empty"));
	}

	// Verify if an AWS Access Key Id was already used to add an Amazon
	// discovery source
	private void validateExistence(String accessKey) {
		validateAccessKey(accessKey);

		// The repository returns a single matching entity or null.
		AmazonDiscoverySource entity = repository.findByAccessKey(accessKey);
		if (entity != null)
			throw new IllegalArgumentException(Messages.message("ds.err.amazon.exists", entity.getName()));
	}

	private void validateSecretKey(String secretKey) {
		Validate.notEmpty(secretKey, Messages.message("ds.err.amazon.secretKey.empty"));
	}

	// Some common post-creation operations
	private AmazonDiscoverySource postCreate(AmazonDiscoverySource discoverySource) {
		writeToLog(Messages.message("ds.all.created", discoverySource.getObjectDescription()));
		monitoringScheduler.add(discoverySource);

		return discoverySource;
	}

	// Some common post-update operations
	private AmazonDiscoverySource postUpdate(AmazonDiscoverySource discoverySource, List<String> messages) {
		// An empty list means nothing changed, so there is no flush, no audit entry, and the
		// scheduled monitor is left as is.
		if (!messages.isEmpty()) {
			// Changes are written to the database before the audit entries and the scheduler
			// replacement.
			repository.flush();

			for (String message : messages)
				writeToLog(message);

			monitoringScheduler.replace(discoverySource);
		}

		return discoverySource;
	}

	// Write a message to log
	private void writeToLog(String logMessage) {
		// Entries go at AUDIT level, attributed to the currently logged-in user.
		logService.log(LogLevel.AUDIT, logMessage, null, authorizationService.readLoggedInUser());
	}

}
