/*
 * Polls the settings service until a core server URL is available, then, as the system user,
 * creates the built-in agent package and policy rule if they never existed. Each try first calls
 * setCoreServerUrl and then reads the URL back from the settings properties. Between tries setup
 * sleeps 30 seconds. It gives up once the configured delay has passed, or when the thread is
 * interrupted.
 */
package com.branovia.core.init;

import com.branovia.core.agentpackages.services.BranoviaAgentPackageService;
import com.branovia.core.policy.services.PolicyRuleService;
import com.branovia.event.AsyncContext;
import com.branovia.management.settings.services.SettingsService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class BuiltInVlinkInitializer {

	private static final Logger log = LoggerFactory.getLogger(BuiltInVlinkInitializer.class);

	private final SettingsService settingsService;
	private final BranoviaAgentPackageService branoviaAgentPackageService;
	private final PolicyRuleService policyRuleService;
	private final AsyncContext asyncContext;

	/**
	 * Upper bound in seconds on how long setup keeps retrying, read from
	 * start-up.primary-url.init.max-delay-sec with a default of 300.
	 */
	@Value("${start-up.primary-url.init.max-delay-sec:300}")
	private int maxDelaySec;

	@Autowired
	public BuiltInVlinkInitializer(SettingsService settingsService,
								   BranoviaAgentPackageService branoviaAgentPackageService,
								   PolicyRuleService policyRuleService,
								   AsyncContext asyncContext) {
		this.settingsService = settingsService;
		this.branoviaAgentPackageService = branoviaAgentPackageService;
		this.policyRuleService = policyRuleService;
		this.asyncContext = asyncContext;
	}

	@Async
	public void setup() {

		long startedAt = System.currentTimeMillis();
		// Converted to milliseconds to match differences of System.currentTimeMillis; the default
		// 300 gives 300000.
		long maxDelayUsec = maxDelaySec * 1000;

		while (true) {

			// try to set the core server URL
			settingsService.setCoreServerUrl();
			final String coreServeUrl = settingsService.getSProperties().getCoreServerURL();

			// A blank or null URL means it is not set yet; the built-ins are created only after it
			// is, and the method then returns after that single pass.
			if (!StringUtils.isBlank(coreServeUrl)) {

				asyncContext.runAsSystemUser(() -> {
					log.info("Set primary core server URL: {}", coreServeUrl);

					branoviaAgentPackageService.createBuiltInIfNeverExisted();
					policyRuleService.createOrUpdateBuiltInIfNeverExisted();
				});

				return;
			}

			long currentTime = System.currentTimeMillis();
			// Checked only after a failed try, so at least one try always happens, even with a
			// limit of zero.
			if (currentTime - startedAt > maxDelayUsec) {
				log.warn("Could not set up primary core server URL during {} sec. Aborting...", maxDelaySec);
				return;
			}

			try {
				Thread.sleep(30 * 1000);
			} catch (InterruptedException e) {
				log.warn("The thread was interrupted");
				return;
			}
		}
	}
}
