/*
 * Fans one usage report out to every UsageReportingService bean in the application context except
 * itself, so a failure in one reporter does not stop the others. Failures are collected and
 * rethrown only after all reporters have run. A setup error wins over an internal one, and within
 * each kind only the last one is kept.
 */
package com.branovia.metering.reporting;

import com.branovia.metering.reporting.exceptions.MeteringCustomerSetupException;
import com.branovia.metering.reporting.exceptions.MeteringInternalException;

import java.util.Map;

import javax.annotation.security.PermitAll;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component("com.branovia.metering.reporting.AggregateUsageReportingService")
public final class CompositeUsageReporter implements UsageReportingService, ApplicationContextAware {
	private ApplicationContext applicationContext;

	@Override
	public void reportUsage(UsageReport usageReport) throws MeteringCustomerSetupException, MeteringInternalException {
		// Beans are looked up on each call, which needs the context to be set by
		// setApplicationContext first.
		Map<String, UsageReportingService> reportingServices = applicationContext.getBeansOfType(UsageReportingService.class);
		
		MeteringCustomerSetupException caughtCustomerException = null;
		MeteringInternalException caughtInternalException = null;
		
		for(UsageReportingService reportingService: reportingServices.values()) {
			// This bean is itself a UsageReportingService, and calling it would recurse without
			// end.
			if(this == reportingService) {
				continue;
			}
			try {
				reportingService.reportUsage(usageReport);
			}
			catch(MeteringCustomerSetupException e) {
				caughtCustomerException = e;
			}
			catch(MeteringInternalException e) {
				caughtInternalException = e;
			}
			catch(RuntimeException e) {
				// Any other runtime failure is counted as an internal error.
				caughtInternalException = new MeteringInternalException(e);
			}
		}
		
		if(caughtCustomerException != null) {
			throw caughtCustomerException;
		}
		
		if(caughtInternalException != null) {
			throw caughtInternalException;
		}
	}
	
	/* (non-Javadoc)
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	@PermitAll
	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}
}
