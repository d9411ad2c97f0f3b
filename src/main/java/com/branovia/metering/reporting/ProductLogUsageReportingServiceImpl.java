/*
 * Records each usage report as an INFO entry in the product log. The entry holds a localized
 * summary of total agents and servers, plus a detail text with one localized line per agent count
 * in ascending order. Nothing is logged when the reporter is disabled or the report has no counts.
 * Unlike the other reporters, it runs in a required transaction.
 */
package com.branovia.metering.reporting;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.metering.reporting.exceptions.MeteringCustomerSetupException;
import com.branovia.metering.reporting.exceptions.MeteringInternalException;
import com.branovia.model.shared.LogLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("com.branovia.metering.reporting.ProductLogUsageReportingService")
public final class ProductLogUsageReportingServiceImpl implements UsageReportingService {
	private static final String SHORT_MESSAGE_CODE = "com.branovia.metering.reporting.log.short";
	private static final String DETAILS_MESSAGE_CODE = "com.branovia.metering.reporting.log.detail";

	@Value("${metering.reporting.productlog.enabled:false}")
	boolean enabled = false;
	@Autowired
	private LogService logService;
	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	@PermitAll
	public void reportUsage(final UsageReport usageReport) throws MeteringCustomerSetupException, MeteringInternalException {
		if(!enabled) {
			return;
		}
		
		// An empty report is skipped, so no entry with zero totals is written.
		if(usageReport.getEndpointCountByNumberOfAgents().isEmpty()) {
			return;
		}
		
		String logMessage = produceLogMessage(usageReport);
		String detailsMessage = produceDetailsMessage(usageReport);
		
		logService.log(LogLevel.INFO, logMessage, detailsMessage, null);
	}

	private String produceLogMessage(UsageReport usageReport) {
		int totalAgents=0;
		int totalServers=0;
		for(Map.Entry<Integer, Integer> entry: usageReport.getEndpointCountByNumberOfAgents().entrySet()) {
			int numAgents = entry.getKey().intValue();
			int numServersWithThisNumberOfAgents = entry.getValue().intValue();
			totalServers += numServersWithThisNumberOfAgents;
			// Example: counts {2:3, 5:1} give 3 + 1 = 4 servers and 2*3 + 5*1 = 11 agents.
			totalAgents += numAgents * numServersWithThisNumberOfAgents;
		}
		// The summary message takes agents first and then servers, while the detail message takes
		// its arguments in the opposite order.
		String logMessage = Messages.message(SHORT_MESSAGE_CODE, new String []{ ""+totalAgents, ""+totalServers });
		return logMessage;
	}

	private String produceDetailsMessage(UsageReport usageReport) {
		Map<Integer,Integer> map = usageReport.getEndpointCountByNumberOfAgents();
		StringBuilder sb = new StringBuilder();
		for(Integer numAgents: getOrderedKeys(map)) {
			Integer numServersWithThisNumberOfAgents = map.get(numAgents);
			String logMessage = Messages.message(DETAILS_MESSAGE_CODE, 
					new String []{ ""+numServersWithThisNumberOfAgents, ""+numAgents });
			sb.append(logMessage).append('\n');
		}
		// Trimming drops the newline appended after the last line.
		return sb.toString().trim();
	}

	private List<Integer> getOrderedKeys(Map<Integer, Integer> map) {
		List<Integer> keys = new ArrayList<Integer>(map.size());
		keys.addAll(map.keySet());
		// Sorting gives ascending order, e.g. 1, 2, 8, whatever order the map iterates in.
		Collections.sort(keys);
		return keys;
	}
}
