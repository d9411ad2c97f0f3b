/*
 * Runs the one-time server startup steps as soon as the bean is constructed. All steps run inside
 * a single system-user context in a fixed order: folder check, default filters, built-in package
 * setup, ticketing, default settings, the database watchdog, job configuration, compliance rule
 * priorities and, if configured, the first admin user. The first step that throws stops the rest,
 * and its exception is rethrown from init so that startup fails.
 */
package com.branovia.core.init;

import com.branovia.core.agents.services.VaiJob;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.users.services.NewUserService;
import com.branovia.event.AsyncContext;
import com.branovia.management.compliance.rules.services.ComplianceRuleService;
import com.branovia.management.externaltickets.services.TicketingProvider;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.AppUser;
import com.branovia.vmanage.server.service.UserService;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Start with server up Init service
 */
@Component
public class InitService {
	
	@Autowired
	private SavedFilterService savedFilterService;	
	@Autowired
	private UserLoginTemplate userLoginTemplate;
	@Autowired
	private NewUserService userService;
	@Autowired
	private AsyncContext asyncContext;

	@Qualifier("CompositeTicketingProvider")
	@Autowired
	private TicketingProvider ticketingProvider;

	@Autowired
	private SettingsService settingsService;

	@Autowired
	private DbConnectionWatchdog dbConnectionWatchdog;
	
	@Autowired
	private ConfigurationService configurationService;
	
	@Autowired
	private VaiJob vaiJob;

	@Autowired
	private ComplianceRuleService complianceRuleService;

	@Autowired
	private BuiltInVlinkInitializer builtInVlinkInitializer;

	/** Makes the first user (UserService.createFirstUser), whose first-run page is not held here. */
	@Autowired
	private UserService firstUserService;
	/**
	 * An empty default means no first user is created.
	 */
	@Value("${first.user.name:}")
	private String firstUserName;
	@Value("${first.user.password:}")
	private String firstUserPassword;
	@Value("${first.user.email:}")
	private String firstUserEmail;

	@PostConstruct
	@Transactional
	public void init() throws Exception {

		// A one-element array is used because the lambda can only assign into an effectively final
		// local; it carries the first failure out of the system-user block.
		Exception[] failures = new Exception[1];
		asyncContext.runAsSystemUser(() -> {

			try {
				vaiJob.checkFolderChanges();
				savedFilterService.createOutOfTheBoxFilters();
				// Its setup method is annotated @Async, so it may still be waiting for the core
				// server URL after init returns.
				builtInVlinkInitializer.setup();
				ticketingProvider.setup();
				settingsService.createOutOfTheBoxSettingsIfNotExist();
				// Schedules the IP monitor and reports any earlier DNS-triggered restart; it
				// throws if the failover placeholder resource is missing.
				dbConnectionWatchdog.onServerStartup();
				configurationService.createJobsConfigurationIfNeeded();
				complianceRuleService.checkRulesPriorities();
				createFirstUserIfConfigured();
			} catch (Exception e) {
				failures[0] = e;
			}
		});

		if (failures[0] != null) {
			throw failures[0];
		}
	}

	/**
	 * With first.user.name set, the first user (an admin) is made while the server still allows it:
	 * no other non-deletable user and no login yet. Afterwards the setting is ignored.
	 */
	private void createFirstUserIfConfigured() throws Exception {
		// The name check comes first, so an unset property skips the call to the service.
		if (firstUserName.isEmpty() || !firstUserService.isAllowedToCreateFirstUser()) {
			return;
		}
		AppUser user = new AppUser();
		user.setUsername(firstUserName);
		// The username doubles as the first name, and the last name is left empty.
		user.setFirstName(firstUserName);
		user.setLastName("");
		user.setEmail(firstUserEmail);
		user.setPassword(firstUserPassword);
		firstUserService.createFirstUser(user);
	}

}
