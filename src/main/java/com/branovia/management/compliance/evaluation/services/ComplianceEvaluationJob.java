/*
 * Scheduled job that runs the compliance evaluation pass as the system user, gated by a
 * configuration flag read at the start of every run. Before the pass it seeds the
 * potential-violations counter with the endpoint count and updates obsolete exception status.
 * After the pass it clears the counter and suppression caches and stops watching each endpoint
 * that got an exception. A run that gets past the flag ends with an alert: a restored alert on
 * success, or an exception alert carrying the error message when anything throws.
 */
package com.branovia.management.compliance.evaluation.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.core.configurations.entities.Configuration;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.management.compliance.alert.services.AlertType;
import com.branovia.management.compliance.alert.services.ComplianceAlertEmailUtil;
import com.branovia.management.compliance.alert.services.ComplianceAlertWatchDog;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.services.ComplianceExceptionHelper;
import com.branovia.management.compliance.readiness.utils.ComplianceRulesPotentialViolationsCounter;
import com.branovia.management.compliance.suppression.services.ComplianceSuppressionCache;
import com.branovia.queryengine.entities.Filter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
class ComplianceEvaluationJob {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Delay in milliseconds between the end of one run and the start of the next (10 * 1000 =
	 * 10000, ten seconds), used when compliance.evaluation.interval is not set.
	 */
	private static final long DEFAULT_EVALUATION_INTERVAL = 10 * 1000;

	@Autowired
	private UserLoginTemplate loginTemplate;
	@Autowired
	private SystemUserService systemUserService;
	@Autowired
	private ComplianceEvaluationHelper evaluationService;
	@Autowired
	private ComplianceExceptionHelper complianceExceptionHelper;
	@Autowired
	private ConfigurationService configurationService;
	@Autowired
	private ComplianceRulesPotentialViolationsCounter potentialViolationsCounter;
	@Autowired
	private EndpointServerService endpointServerService;
	@Autowired
	private ComplianceAlertEmailUtil alertEmailUtil;
	@Autowired
	private ComplianceAlertWatchDog watchDog;

	private ComplianceSuppressionCache suppressionCache;

	@Autowired
	public void setSuppressionCache(ComplianceSuppressionCache suppressionCache) {
		this.suppressionCache = suppressionCache;
	}

	@Measure
	@Scheduled(fixedDelayString = "${compliance.evaluation.interval:" + DEFAULT_EVALUATION_INTERVAL + "}")
	public void run() {
		try {
			Configuration enableConfig = configurationService.readByKey("schedulers.compliance.evaluation.enabled");
			// parseBoolean yields true only for "true" in any letter case, so any other value, or
			// null, turns the job off.
			boolean enabled = Boolean.parseBoolean(enableConfig.getValue());
			if (!enabled) {
				logger.debug("Evaluation job is turned off by configuration");
				return;
			}

			logger.debug("triggering compliance evaluation");
			loginTemplate.invokeSecured(() -> {
				// The count of endpoints matching Filter.all() is narrowed to int for the counter.
				potentialViolationsCounter.init((int) endpointServerService.readNumberOfResults(Filter.all()));
				complianceExceptionHelper.updateObsoleteStatus();

				List<ComplianceException> exceptions = evaluationService.evaluateAll();

				potentialViolationsCounter.clearCaches();
				suppressionCache.clear();

				// Each endpoint id is unwatched once, even if several exceptions point at it.
				exceptions.stream().map(ce -> ce.getEndpoint().getId()).distinct().forEach(watchDog::unwatchEndpoint);
				return null;
			}, systemUserService.readSystemUser());
			logger.debug("compliance evaluation is done");
			// reportAlert is called with this type at the end of every successful run, not only
			// after a run that followed a failure.
			alertEmailUtil.reportAlert(AlertType.EVALUATION_RESTORED, "Compliance evaluation finished successfully");
		} catch (Exception ex) {
			logger.error("Compliance evaluation failed", ex);
			alertEmailUtil.reportAlert(AlertType.EVALUATION_EXCEPTION, ex.getMessage());
		}
	}
}
