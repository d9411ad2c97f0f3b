/*
 * Hourly background job that purges closed compliance exceptions past a configured age. It reads
 * the retention in days, raises it to a seven-day floor, converts it to minutes and runs the
 * service deletion as the system user.
 */
package com.branovia.management.compliance.exceptions.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.properties.BranoviaProperties;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
class ComplianceExceptionsCleanJob {
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Floor for the configured retention; smaller values are replaced by this one.
	 */
	private static long OLD_EXCEPTION_MIN_DAYS = 7;

	@Autowired
	private ComplianceExceptionService exceptionService;
	
	@Autowired
	private BranoviaProperties branoviaProperties;
	
	@Autowired
	private UserLoginTemplate loginTemplate;
	
	@Autowired
	private SystemUserService systemUserService;

	/**
	 * fixedDelay counts 3600000 ms, one hour, from the end of the previous run, so runs never
	 * overlap.
	 */
	@Measure
	@Scheduled(fixedDelay = 3600000L)
	public void deleteOldClosedExceptions() {
		
		long daysToStoreExc = branoviaProperties.getOldComplianceExceptionCriteriaInDays();
		// For example, a configured value of 3 logs a warning and becomes 7, which converts to
		// 10080 minutes below.
		if(daysToStoreExc < OLD_EXCEPTION_MIN_DAYS){
			logger.warn(String.format("Provided number of days to delete closed exceptions (%d) is too low.  Setting to default: %d", daysToStoreExc, OLD_EXCEPTION_MIN_DAYS));
			daysToStoreExc = OLD_EXCEPTION_MIN_DAYS;
		}
		final long minutesToStoreExc = TimeUnit.MINUTES.convert(daysToStoreExc, TimeUnit.DAYS);

		// The deletion runs under the system user's identity because there is no logged-in user on
		// the scheduler thread.
		loginTemplate.invokeSecured(new UserLoginTemplate.SecurityTemplateCallback<Void>(){
			
			@Override
			public Void doSecured()
			{
				exceptionService.deleteOldClosedExceptions(minutesToStoreExc);
				return null;
			}
			
		}, systemUserService.readSystemUser());
	}
}
