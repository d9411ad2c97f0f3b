/*
 * Central store for system settings kept as SProperty rows on top of built-in defaults. A static
 * map holds a default value per key. getSProperties merges those defaults, a configured rule limit
 * and every stored row into one SystemSettings, with stored rows winning. Single-key reads and
 * writes go through settingsCache, and create and update refresh the cached entry. At startup
 * postConstruct fixes the license type from the scanned license resource, and
 * createOutOfTheBoxSettingsIfNotExist seeds rows that are missing from the database.
 */
package com.branovia.management.settings.services;

import com.google.common.base.Strings;
import com.branovia.licensing.LicenseResourceScanner;
import com.branovia.management.settings.entities.SProperty;
import com.branovia.management.settings.repositories.SPropertyRepository;
import com.branovia.model.shared.LicenseType;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.model.shared.SystemSettings;
import com.branovia.model.shared.UIStrategyType;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.network.NetUtils;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.security.PermitAll;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.DigestUtils;

@Service
public final class SettingsServiceImpl implements SettingsService {

	private static Logger logger = LoggerFactory.getLogger(SettingsServiceImpl.class);

	public static final Long DEFAULT_VMS_UPDATE_INTERVAL = 40L;

	// 15 min
	public static final Long DEFAULT_VMS_DISCONNECTED_TIME_MIN = 15L;

	public static final Long DEFAULT_SESSION_TIMEOUT = 60L;

	public static final Integer DEFAULT_CS_CONCURRENT_OPS_PER_HOST = 2;

	public static final Integer DEFAULT_VHOST_CONSTRAINT = 4;

	public static final Integer DEFAULT_HEAVY_LOAD_OPERATIONS_CONSTRAINT = 50;

	public static final Integer DEFAULT_CS_CONSUMER_SIZE = 15;

	public static final Integer DEFAULT_MAILING_PORT = 25;

	public static final String DEFAULT_STANDALONE_WINDOWS_CONNECTOR_PATH = "%ProgramFiles%;";

	public static final String DEFAULT_STANDALONE_LINUX_CONNECTOR_PATH = "/usr/local;";

	public static final Long DEFAULT_ENGAGE_TOTAL_CPU_MACHINE_PRECENTEGE = 60L;

	public static final Long DEFAULT_ENGAGE_TOTAL_CPU_MACHINE_PERIOD = 5L;

	public static final Long DEFAULT_DIENGAGE_TOTAL_CPU_MACHINE_PERIOD = 300L;

	/**
	 * Comma-separated lists of retry delays: the moderate strategy has six steps and the
	 * aggressive one a single step.
	 */
	public static final String DEFAULT_RERTY_STRATEGY_MODERATE = "60,120,180,360,720,1440";

	public static final String DEFAULT_RERTY_STRATEGY_AGGRESSIVE = "60";

	/**
	 * Kept as text for seeding rows; it holds the same value as DEFAULT_VMS_DISCONNECTED_TIME_MIN
	 * but is a separate constant.
	 */
	public static final String DEFAULT_EP_DISCONNECTION_TIME_MIN = "15";

	// Map of default SETTING properties values definition
	private static Map<SettingsKeys, Object> defaultPropertyValues = new HashMap<SettingsKeys, Object>();
	static {
		// Values have mixed types (Long, Integer, Boolean, String), and readers turn each into
		// text, so 40L becomes "40". The map is static and shared, and setCoreServerUrl adds
		// coreServerURL to it later, so its contents are not fixed once the class has loaded.
		defaultPropertyValues.put(SettingsKeys.vmsUpdateInterval, DEFAULT_VMS_UPDATE_INTERVAL);
		defaultPropertyValues.put(SettingsKeys.vmsDisconnectionTimeMinutes, DEFAULT_VMS_DISCONNECTED_TIME_MIN);
		defaultPropertyValues.put(SettingsKeys.strategyType, UIStrategyType.USUAL_UI.name());
		defaultPropertyValues.put(SettingsKeys.sessionTimeout, DEFAULT_SESSION_TIMEOUT);
		defaultPropertyValues.put(SettingsKeys.csConcurrentOpsPerHost, DEFAULT_CS_CONCURRENT_OPS_PER_HOST);
		defaultPropertyValues.put(SettingsKeys.csConsumerSize, DEFAULT_CS_CONSUMER_SIZE);
		defaultPropertyValues.put(SettingsKeys.mailSmtpPort, DEFAULT_MAILING_PORT);
		defaultPropertyValues.put(SettingsKeys.syslogEnabled, false);
		defaultPropertyValues.put(SettingsKeys.restoreStandaloneAgent, true);
		defaultPropertyValues.put(SettingsKeys.useConfigFilesForPackages, false);
		defaultPropertyValues.put(SettingsKeys.vhostConstraint, DEFAULT_VHOST_CONSTRAINT);
		defaultPropertyValues.put(SettingsKeys.heavyLoadConstraint, DEFAULT_HEAVY_LOAD_OPERATIONS_CONSTRAINT);
		defaultPropertyValues.put(SettingsKeys.concurrentWebConnectionsConstraint, 50);
		defaultPropertyValues.put(SettingsKeys.useTicketIdReferenceForActivities, true);
		defaultPropertyValues.put(SettingsKeys.createExceptionsForPlatformMismatch, false);
		defaultPropertyValues.put(SettingsKeys.standaloneLinuxConnectorPath, DEFAULT_STANDALONE_LINUX_CONNECTOR_PATH);
		defaultPropertyValues.put(SettingsKeys.standaloneWindowsConnectorPath,
				DEFAULT_STANDALONE_WINDOWS_CONNECTOR_PATH);
		defaultPropertyValues.put(SettingsKeys.followLdapReferrals, true);
		defaultPropertyValues.put(SettingsKeys.engageTotalCpuMachinePrecentage,
				DEFAULT_ENGAGE_TOTAL_CPU_MACHINE_PRECENTEGE);
		defaultPropertyValues.put(SettingsKeys.engageTotalCpuMachinePeriod, DEFAULT_ENGAGE_TOTAL_CPU_MACHINE_PERIOD);
		defaultPropertyValues.put(SettingsKeys.disengageTotalCpuMachinePeriod,
				DEFAULT_DIENGAGE_TOTAL_CPU_MACHINE_PERIOD);
		// Replaced in getSProperties when a policy rule number limit is configured.
		defaultPropertyValues.put(SettingsKeys.numberOfRulesLimit, 32);
		// An empty-string default makes getSProperties report "" rather than leave the key absent.
		defaultPropertyValues.put(SettingsKeys.installVlinkCommandArgs, "");
		defaultPropertyValues.put(SettingsKeys.isPolicyAutomaticRemediationEnabled, true);
		defaultPropertyValues.put(SettingsKeys.retryStrategyModerate, DEFAULT_RERTY_STRATEGY_MODERATE);
		defaultPropertyValues.put(SettingsKeys.retryStrategyAggressive, DEFAULT_RERTY_STRATEGY_AGGRESSIVE);
	}

	@Autowired
	private SPropertyRepository repository;

	@Autowired
	private BranoviaProperties branoviaProperties;

	@Autowired
	private LicenseResourceScanner licenseResourceScanner;

	/**
	 * Set once in postConstruct and passed into every SystemSettings built by getSProperties.
	 */
	private LicenseType licenseType;

	/**
	 * Used only to evict SProperty from the shared JPA cache before a full read.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	@PermitAll
	@Transactional(propagation = Propagation.NEVER)
	@PostConstruct
	public void postConstruct() {
		// Starts as TRIAL, so zero lines, several lines or a non-matching digest all leave a trial
		// license.
		licenseType = LicenseType.TRIAL;
		List<String> lines = licenseResourceScanner.get();
		if (lines.size() == 1) {
			// Whitespace is trimmed before hashing, so a trailing newline in the resource does not
			// change the digest.
			String licenseString = lines.get(0).trim();
			byte[] licenseBytes = licenseString.getBytes(StandardCharsets.UTF_8);
			String result = DigestUtils.md5DigestAsHex(licenseBytes);
			// a single-line license whose digest matches the known one is a standard license
			if ("f372c860ef10eabbda80a58a4e35c094".equals(result)) {
				licenseType = LicenseType.STANDARD;
			}
		}
	}

	@Override
	@PermitAll
	@Transactional
	@CachePut(value = "settingsCache", key = "#key")
	public SProperty create(SettingsKeys key, String value) {

		// @CachePut stores the saved entity under its key, so a later getPropertyByKey for that
		// key is served from settingsCache without a query.
		return repository.save(new SProperty().setKey(key).setValue(value));
	}

	@PermitAll
	@Transactional(readOnly = true)
	public SystemSettings getSProperties() {
		// Layered as defaults, then the configured rule limit, then stored rows, and later puts
		// overwrite earlier ones. A stored numberOfRulesLimit therefore beats the configured
		// limit, which beats the default 32.
		Map<SettingsKeys, String> map = new HashMap<SettingsKeys, String>();

		for (Map.Entry<SettingsKeys, Object> defaultEntry : defaultPropertyValues.entrySet()) {
			map.put(defaultEntry.getKey(), String.valueOf(defaultEntry.getValue()));
		}
		if (branoviaProperties.getPolicyRuleNumberLimit() != null) {
			map.put(SettingsKeys.numberOfRulesLimit, branoviaProperties.getPolicyRuleNumberLimit());
		}

		// Evicting first makes findAll load rows from the database instead of reusing possibly
		// outdated cached entities.
		entityManager.getEntityManagerFactory().getCache().evict(SProperty.class);

		List<SProperty> storedSettings = repository.findAll();
		for (SProperty prp : storedSettings) {
			map.put(prp.getKey(), prp.getValue());
		}
		// The restart flag is true only when the server restart script is configured as a
		// non-empty string.
		return SystemSettings.createFromMap(map, !Strings.isNullOrEmpty(branoviaProperties.getServerRestartScript()),
				licenseType, branoviaProperties.isAgentPackageDeleteEnabled());
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	@Cacheable(value = "settingsCache", key = "#key")
	public SProperty getPropertyByKey(SettingsKeys key) {
		List<SProperty> properties = repository.findByKey(key);
		// Several rows can share a key, for example per-user ones; only the first one returned is
		// used and cached, and the result is null when there is none.
		return properties.isEmpty() ? null : properties.get(0);
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public List<SProperty> getPropertiesByKey(SettingsKeys key) {

		// Not cached, so per-user lookups always query the repository.
		return repository.findByKey(key);
	}

	@PermitAll
	@Transactional
	public void createOutOfTheBoxSettingsIfNotExist() {
		// Each key is seeded only when no row exists, so stored values survive restarts. Delays
		// such as 4*60 and 24*60 are written as text, giving "240" and "1440".
		createIfNotExists(SettingsKeys.retryStrategyModerate, DEFAULT_RERTY_STRATEGY_MODERATE);
		createIfNotExists(SettingsKeys.retryStrategyAggressive, DEFAULT_RERTY_STRATEGY_AGGRESSIVE);
		createIfNotExists(SettingsKeys.createExceptionsForPlatformMismatch, "false");
		createIfNotExists(SettingsKeys.vmsDisconnectionTimeMinutes, DEFAULT_EP_DISCONNECTION_TIME_MIN);
		createIfNotExists(SettingsKeys.patchingReadinessEnabled, "true");
		createIfNotExists(SettingsKeys.checkSubscription, "true");
		createIfNotExists(SettingsKeys.repoNotMatchExemption, "false");
		createIfNotExists(SettingsKeys.readinessCheckDelayReadyMin, String.valueOf(4*60));
		createIfNotExists(SettingsKeys.readinessCheckDelayNotReadyMin, "10");
		createIfNotExists(SettingsKeys.wsusCommunicationDelayCriteriaMin, String.valueOf(24*60));
		createIfNotExists(SettingsKeys.subscriptionExceptions, "");
		createIfNotExists(SettingsKeys.readinessScriptTimeoutMin, "60");
		
	}

	@PermitAll
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public String getDefaultPropertyValue(SettingsKeys key) {
		// Looks at the static map only, not at stored rows. It returns null for keys without a
		// default, such as checkSubscription, which is only seeded into the database.
		Object val = defaultPropertyValues.get(key);
		if (val == null) {
			return null;
		}
		return val.toString();
	}

	@PermitAll
	public void setCoreServerUrl() {
		// A configured URL is used as given; otherwise one is built from the local address.
		if (branoviaProperties.getCoreServerUrl() != null) {
			defaultPropertyValues.put(SettingsKeys.coreServerURL, branoviaProperties.getCoreServerUrl());
			return;
		}
		final int DEFAULT_PORT = 80;
		try {
			InetAddress address = NetUtils.getLocalInetAddress();
			// When no local address is found, no coreServerURL default is set at all.
			if (address != null) {
				StringBuilder builder = new StringBuilder("http");
				if (branoviaProperties.isServerSecuredChannel()) {
					builder.append("s");
				}
				builder.append("://").append(address.getHostAddress());

				int port = branoviaProperties.getServerPort();
				if (port != DEFAULT_PORT) {
					builder.append(":").append(port);
				}
				builder.append("/vmanage-server/");
				defaultPropertyValues.put(SettingsKeys.coreServerURL, builder.toString());

			}
		}
		catch (Exception e) {
			// Failures are only logged; the default stays unset and startup carries on.
			if (logger.isWarnEnabled()) {
				logger.warn("Failed to set core server URL when initializing server: " + e.getMessage());
			}
		}
	}

	@Transactional
	@CachePut(cacheNames = "settingsCache", key = "#sProperty.key")
	public SProperty update(SProperty sProperty) {
		return repository.save(sProperty);
	}

	private void createIfNotExists(SettingsKeys key, String value) {
		// Existence counts any row under the key, including per-user rows, and the lookup goes to
		// the repository rather than through settingsCache.
		List<SProperty> properties = repository.findByKey(key);
		if (properties.isEmpty()) {
			create(key, value);
		}
	}

}
