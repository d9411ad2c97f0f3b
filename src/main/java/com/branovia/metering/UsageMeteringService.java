/*
 * A contract for taking one snapshot of current usage as a report.
 */
package com.branovia.metering;

import com.branovia.metering.reporting.UsageReport;

public interface UsageMeteringService {
	UsageReport measureUsage();
}
