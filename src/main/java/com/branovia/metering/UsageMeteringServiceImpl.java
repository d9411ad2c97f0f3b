/*
 * Reads every usage row in one transaction, stamps a new report with the current time and adds
 * each row's agents and server count to it.
 */
package com.branovia.metering;

import com.branovia.metering.data.UsageByServerAgents;
import com.branovia.metering.data.UsageByServerAgentsRepository;
import com.branovia.metering.reporting.UsageReport;

import java.util.List;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class UsageMeteringServiceImpl implements UsageMeteringService {
	
	@Autowired
	UsageByServerAgentsRepository repository;

	@Override
	@PermitAll
	@Transactional()
	public UsageReport measureUsage() {
		List<UsageByServerAgents> usageRows = getUsageRows();
		// The timestamp is taken after the rows are read, so it marks the end of the read, not its
		// start.
		UsageReport report = new UsageReport(this.getCurrentTimeMillis());
		addUsageRowsToReport(usageRows, report);
		return report;
	}

	private List<UsageByServerAgents> getUsageRows() {
		List<UsageByServerAgents> usageRows = repository.findAll();
		return usageRows;
	}
	
	private long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	private void addUsageRowsToReport(List<UsageByServerAgents> usageRows, UsageReport report) {
		// Each row adds one agents-to-server-count entry, in repository order; an empty table
		// leaves the report with no entries added.
		for (UsageByServerAgents usageRow: usageRows) {
			int agents = (int)usageRow.getAgents();
			int serverCount = (int)usageRow.getServerCount();
			report.putServerCount(agents, serverCount);
		}
	}



}
