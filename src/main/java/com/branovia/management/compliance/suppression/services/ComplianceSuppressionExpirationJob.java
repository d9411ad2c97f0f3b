/*
 * Periodically removes expired compliance suppressions. Spring runs the job with a fixed delay, so
 * the next run starts one interval after the previous run ends. The delay comes from
 * compliance.suppression.expiration.interval, or is one minute if that is unset. Deletion runs
 * inside UserLoginTemplate as the system user, and any exception is logged as a warning so the job
 * stays scheduled.
 */
package com.branovia.management.compliance.suppression.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.users.services.SystemUserService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
class ComplianceSuppressionExpirationJob {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * 1000 * 60 = 60000 ms, concatenated into the placeholder as its default.
	 */
	private static final long DEFAULT_INTERVAL = 1000 * 60;

	@Autowired
	private UserLoginTemplate loginTemplate;

	@Autowired
	private SystemUserService systemUserService;

	@Autowired
	private ComplianceSuppressionService suppressionService;

	@Measure
	@Scheduled(fixedDelayString = "${compliance.suppression.expiration.interval:" + DEFAULT_INTERVAL + "}")
	public void run() {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("triggering compliance suppression expiration");
			}
			loginTemplate.invokeSecured(new UserLoginTemplate.SecurityTemplateCallback<Void>() {
				@Override
				public Void doSecured() {
					suppressionService.deleteAllExpired();
					return null;
				}
			}, systemUserService.readSystemUser());
			if (logger.isDebugEnabled()) {
				logger.debug("compliance suppression expiration is done");
			}
		} catch (Exception ex) {
			logger.warn("Compliance suppression expiration failed", ex);
		}
	}
}
