/*
 * Contract for reporting a UsageReport; the two exceptions in the throws clause are unchecked, so
 * callers are not forced to catch them.
 */
package com.branovia.metering.reporting;

import com.branovia.metering.reporting.exceptions.MeteringCustomerSetupException;
import com.branovia.metering.reporting.exceptions.MeteringInternalException;

public interface UsageReportingService
{
	public void reportUsage(UsageReport usageReport) throws MeteringCustomerSetupException, MeteringInternalException;
}
