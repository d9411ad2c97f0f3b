/*
 * Reports usage to AWS Marketplace metering as one request per agent-count dimension. When
 * enabled, reportUsage first resolves the product code, fetching it once from instance metadata if
 * it is configured as "frommeta". It then gets a client, buckets the report's servers into slots 1
 * to 8 and sends every slot, zeros included. Rejections of the dimension, region or product code
 * surface as MeteringInternalException. Other runtime failures, including client creation and the
 * metadata lookup, surface as MeteringCustomerSetupException.
 */
package com.branovia.metering.reporting;

import com.amazonaws.services.marketplacemetering.AWSMarketplaceMeteringClient;
import com.amazonaws.services.marketplacemetering.model.InvalidEndpointRegionException;
import com.amazonaws.services.marketplacemetering.model.InvalidProductCodeException;
import com.amazonaws.services.marketplacemetering.model.InvalidUsageDimensionException;
import com.amazonaws.services.marketplacemetering.model.MeterUsageRequest;
import com.branovia.metering.reporting.exceptions.MeteringCustomerSetupException;
import com.branovia.metering.reporting.exceptions.MeteringInternalException;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("com.branovia.metering.reporting.AwsUsageReportingService")
public final class AwsUsageReportingServiceImpl implements UsageReportingService {
	private static final Logger logger = LoggerFactory.getLogger(AwsUsageReportingServiceImpl.class);
	
	private static final int MAX_AGENTS_COUNT = 8;	 // 8 or more agents are reported in the same category
	private static final String VARIATION_FORMAT_1 = new String("1agent"); // singular form for one agent
	private static final String VARIATION_FORMAT = new String("%dagents");
	private static final String VARIATION_FORMAT_MAX = String.format("%dagents_or_more", MAX_AGENTS_COUNT);
	private static final String FROMMETA = "frommeta";
	
	@Value("${metering.reporting.aws.productCode:frommeta}")
	String productCode = "dummy";
	@Value("${metering.reporting.aws.enabled:false}")
	boolean enabled = false;
	@Value("${metering.reporting.aws.dryRun:false}")
	boolean dryRun = true;

	@Autowired
	private AwsMeteringServiceClientFactory clientFactory;
	
	AwsEC2MetadataUtilsWrapper ec2MetadataUtilsWrapper = new AwsEC2MetadataUtilsWrapper();
	
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	@PermitAll
	public void reportUsage(final UsageReport usageReport) throws MeteringCustomerSetupException, MeteringInternalException {
		if(!enabled) {
			return;
		}
		
		readProductCodeFromMetaIfNeeded();		
		
		AWSMarketplaceMeteringClient meteringClient = getClientAndHandleExceptions();
		
		reportUsageAndHandleExceptions(usageReport, meteringClient);
	}
	
	private AWSMarketplaceMeteringClient getClientAndHandleExceptions() {
		try {
			return clientFactory.getClient();
		}
		catch (RuntimeException e) {
			throw new MeteringCustomerSetupException(e);
		}
	}
	
	private void reportUsageAndHandleExceptions(UsageReport usageReport, AWSMarketplaceMeteringClient meteringClient) {
		try {
			doReportUsage(usageReport, meteringClient);
		}
		catch (InvalidUsageDimensionException | InvalidEndpointRegionException | InvalidProductCodeException e) {
			throw new MeteringInternalException(e);
		}
		catch (RuntimeException e) {
			throw new MeteringCustomerSetupException(e);
			}
	}
	
	private void doReportUsage(UsageReport usageReport, AWSMarketplaceMeteringClient meteringClient) {
		Date date = new Date(usageReport.getTimestampEpochMillis());
		
		/*
		 * counters of servers per number of agents; the last slot collects
		 * all servers with MAX_AGENTS_COUNT or more agents
		 */
		int[] numbersToSend = new int[MAX_AGENTS_COUNT + 1];
		
		/*
		 *  position 0 (zero agents) is counted but never sent.
		 */
		for(Map.Entry<Integer, Integer> entry: usageReport.getEndpointCountByNumberOfAgents().entrySet()) {
			int numAgents = entry.getKey().intValue();
			int numServersWithThisNumberOfAgents = entry.getValue().intValue();
			
			// Example: counts {0:2, 2:5, 9:1, 12:3} leave slot 0 at 2 (never sent), slot 2 at 5
			// and slot 8 at 4. A negative key throws ArrayIndexOutOfBoundsException, which reaches
			// the caller as a MeteringCustomerSetupException.
			if(numAgents >= MAX_AGENTS_COUNT) {
				numbersToSend[MAX_AGENTS_COUNT] += numServersWithThisNumberOfAgents;
				continue;
			}
			else {
				numbersToSend[numAgents] += numServersWithThisNumberOfAgents;
			}
		}
		
		// All eight dimensions are sent, zero quantities included. The first failing request stops
		// the remaining ones, so a report can be partly sent.
		for(int i=1; i<= MAX_AGENTS_COUNT; i++) {
			sendMeteringRequest(meteringClient, date, i, numbersToSend[i]);
		}
	}

	private void sendMeteringRequest(AWSMarketplaceMeteringClient meteringClient, Date date, int numAgents,
			int numServersWithThisNumberOfAgents) {
		MeterUsageRequest request = getRequestTemplate(date); 				// timestamp, product code & dry run sub-requests
		
		request.setUsageDimension(getDimension(numAgents));					// what is reported (NA agents)
		request.setUsageQuantity(numServersWithThisNumberOfAgents);			// number of servers with this number of agents
		 
		meteringClient.meterUsage(request);									// the request is sent in to AWS
		logger.info("Metered usage sent successfully to AWS: dimension={} quantity={}", 
				request.getUsageDimension(), request.getUsageQuantity());
	}

	/**
	 * Maps slot numbers to dimension names: 1 gives "1agent", 8 gives "8agents_or_more", and any
	 * other number uses the plural format, e.g. 3 gives "3agents".
	 */
	private String getDimension(int numberOfAgents) {
		switch(numberOfAgents) {
		case 1: 
			return VARIATION_FORMAT_1;
		case MAX_AGENTS_COUNT:
			return VARIATION_FORMAT_MAX;
		default:
			return String.format(VARIATION_FORMAT, numberOfAgents);
		}
	}

	private MeterUsageRequest getRequestTemplate(Date date) {
		MeterUsageRequest request = new MeterUsageRequest();
		request.setTimestamp(date);
		request.setProductCode(productCode);
		request.setDryRun(dryRun);
		return request;
	}

	private void readProductCodeFromMetaIfNeeded() {
		if(!shouldReadProductCodeFromMeta()) {
			return;
		}
		
		try {
			List<String> productCodes = getProductCodeFromMeta();
			// Storing the code in the field makes later calls skip the metadata lookup, since the
			// field no longer equals "frommeta".
			productCode = productCodes.get(0);
		}
		catch (RuntimeException e) {
			throw new MeteringCustomerSetupException(e);
		}
	}

	private boolean shouldReadProductCodeFromMeta() {
		return FROMMETA.equals(productCode);
	}

	private List<String> getProductCodeFromMeta() {
		List<String> productCodes = ec2MetadataUtilsWrapper.getProductCodes();
		// A null or empty list and a list with several codes both fail as setup errors, so a
		// returned list always holds exactly one code.
		if(productCodes==null || productCodes.size()==0) {
			throw new MeteringCustomerSetupException("AWS Marketplace product code is not available");
		}
		if(productCodes.size() > 1) {
			final String codes = StringUtils.join(productCodes, ", ");
			throw new MeteringCustomerSetupException("No support for AMIs with multiple product codes: "+codes);
		}
		return productCodes;
	}
}
