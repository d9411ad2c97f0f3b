/*
 * Runs on a fixed schedule to take a usage snapshot, send it to the aggregate reporting service
 * and tell the enforcement service how that went. The snapshot's timestamp keys every enforcement
 * call.
 */
package com.branovia.metering;

import com.branovia.annotations.performance.Measure;
import com.branovia.metering.enforcement.UsageMeteringEnforcementService;
import com.branovia.metering.reporting.UsageReport;
import com.branovia.metering.reporting.UsageReportingService;
import com.branovia.metering.reporting.exceptions.MeteringCustomerSetupException;
import com.branovia.metering.reporting.exceptions.MeteringInternalException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
class UsageMeteringAndReportingJob {
	@Autowired
	UsageMeteringService meteringService;
	
	@Autowired
	@Qualifier("com.branovia.metering.reporting.AggregateUsageReportingService")
	UsageReportingService reportingService;
	
	@Autowired
	UsageMeteringEnforcementService enforcementService;

	/**
	 * With the properties unset, the first run waits 120000 ms (two minutes), then runs every
	 * 3600000 ms (one hour).
	 */
	@Measure
	@Scheduled(
			initialDelayString = "${metering.delay.millis:120000}",
			fixedRateString = "${metering.interval.millis:3600000}")
	public void runMetering(){

		// This call sits outside the try, so a failure here skips reporting and every enforcement
		// call.
		UsageReport usageReport = meteringService.measureUsage();
		
		long usageReportTimestamp = usageReport.getTimestampEpochMillis();

		try {
			reportingService.reportUsage(usageReport);
			// Reached only when reportUsage returns without throwing.
			enforcementService.reportOk(usageReportTimestamp);
		} catch (MeteringCustomerSetupException e) {
			// A customer setup failure is recorded as blocked access. Any exception other than
			// these two escapes the method.
			enforcementService.reportBlockedAccess(usageReportTimestamp, e);
		} catch (MeteringInternalException e) {
			enforcementService.reportInternalFailure(usageReportTimestamp, e);
		}

	}
}
