/*
 * Reports usage through an HTTP GET to a configured URL. Each report carries the customer ID as
 * "cid" and the EC2 instance ID as "iid" when they are known, plus the collected user properties
 * packed into one form-encoded "extra_cid" value. It also carries one "aN" parameter per agent
 * count. The instance ID is looked up once per bean, and either identifier may be missing, but the
 * call fails when neither exists. Connection errors and non-2xx responses surface as
 * MeteringCustomerSetupException.
 */
package com.branovia.metering.reporting;

import com.branovia.metering.reporting.exceptions.MeteringCustomerSetupException;
import com.branovia.metering.reporting.exceptions.MeteringInternalException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * HTTP based usage reporting.
 */
@Service("com.branovia.metering.reporting.HostedUsageReportingServiceWithS3")
public final class HostedUsageReportingWithS3ServiceImpl implements UsageReportingService {
	@Value("${metering.reporting.hosted.url:http://hostedusage.example/reportUsage}")
	String url = "http://nosuchdomain.example/";
	@Value("${mrhe:false}")
	boolean enabled = false;
	@Value("${metering.reporting.hosted.cid:#{null}}")
	String customerId = null;
	@Autowired
	ReportedUserInfoCollector infoCollector;

	HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
	/**
	 * Set after the first lookup, whether it succeeded or not, so a failed metadata call is never
	 * retried and instanceId then stays null.
	 */
	private boolean triedToObtainInstanceId = false;
	private String instanceId = null;
	
	// does not access S3 - does access the underlying AWS metadata service 
	AwsEC2MetadataUtilsWrapper ec2MetadataUtilsWrapper = new AwsEC2MetadataUtilsWrapper();
	
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	@PermitAll
	public void reportUsage(final UsageReport usageReport) throws MeteringCustomerSetupException, MeteringInternalException {
		if(!enabled) {
			return;
		}
		
		obtainInstanceId();
		assertAtLeastOneIdentifierIsAvailable();
		
		sendAndValidateReponse(usageReport);
	}

	private void obtainInstanceId() {
		if(!triedToObtainInstanceId) {
			try {
				instanceId = ec2MetadataUtilsWrapper.getInstanceId();
			}
			catch(RuntimeException e) {
				// swallow the exception, the customer ID may be used as a fallback
			}
			triedToObtainInstanceId = true;
		}
	}

	private void assertAtLeastOneIdentifierIsAvailable() {
		// Checked on every report, because the customer ID comes from configuration and the
		// instance ID stays null when its lookup failed.
		if(customerId==null && instanceId==null) {
			throw new MeteringCustomerSetupException("Unable to establish customer identity for reporting usage");
		}
	}

	private void sendAndValidateReponse(final UsageReport usageReport) {
		List<NameValuePair> params = prepareParamValues(usageReport);
		
		// A fresh client is built for each report and closed afterwards, and a failure while
		// closing is ignored.
		CloseableHttpClient httpClient = httpClientBuilder.build();
		try{
			sendAndValidateResponse(httpClient, params);
		}finally{
			try {
				httpClient.close();
			}
			catch(IOException e) {
				// swallow: we can do nothing anyway.
			}
		}
	}

	private List<NameValuePair> prepareParamValues(final UsageReport usageReport) {
		Map<String,String> extraProperties = getExtraProperties();
		String guid = extraProperties.get(ReportedUserInfoCollector.INSTALLATION_GUID_PROPERTY);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		
		if(customerId != null) {
			if(guid != null) {
				// before checking contains(), verify that we know what to look for...
				if(!customerId.contains(guid)) {
					// Example: customer ID "cust-7" and GUID "g1" give "cust-7 (g1)". The field
					// itself is rewritten, so the contains check stops the GUID from being
					// appended again on later reports.
					customerId = String.format("%s (%s)", customerId, guid);
				}
				// Once it is folded into cid, the GUID is dropped from the extras. Without a
				// customer ID it stays and is sent inside extra_cid.
				extraProperties.remove(ReportedUserInfoCollector.INSTALLATION_GUID_PROPERTY);
			}
			params.add(new BasicNameValuePair("cid", customerId));
		}
		if(instanceId != null) {
			params.add(new BasicNameValuePair("iid", instanceId));
		}
		
		if(extraProperties.size() > 0) {
			addExtraProperties(extraProperties, params);
		}
		
		for(Map.Entry<Integer, Integer> pair: usageReport.getEndpointCountByNumberOfAgents().entrySet()) {
			// Example: counts {1:4, 3:2} add a1=4 and a3=2. Unlike the AWS reporter, no buckets
			// are merged and a zero-agent entry is sent as a0.
			params.add(new BasicNameValuePair("a"+pair.getKey(), pair.getValue().toString()));
		}
		return params;
	}

	private Map<String, String> getExtraProperties() {
		if(infoCollector==null) {
			return Collections.emptyMap();
		}
		
		return infoCollector.getUserPropertiesToReport();
	}

	private void addExtraProperties(Map<String, String> extraProperties, List<NameValuePair> params) {
		Function<? super String,? extends BasicNameValuePair> toPair = k -> new BasicNameValuePair(k, extraProperties.get(k));
		List<? extends BasicNameValuePair> extraPropertyPairs = 
				extraProperties.keySet().stream()
				.map(toPair)
				.collect(Collectors.toList());
		
		// The properties become one form-encoded string, which is escaped once more when the outer
		// query is built.
		String encodedExtraProperties = URLEncodedUtils.format(extraPropertyPairs, "utf-8");
		params.add(new BasicNameValuePair("extra_cid", encodedExtraProperties));	
	}

	private void sendAndValidateResponse(CloseableHttpClient httpClient, List<NameValuePair> params) {
		// The parameters follow a literal "?", so the configured URL is expected to carry no query
		// of its own.
		String urlWithParams = url + "?" + URLEncodedUtils.format(params, "utf-8");
		HttpGet request = new HttpGet(urlWithParams);
		CloseableHttpResponse response = null;

		try{
			response = httpClient.execute(request);
			assertStatusCodeIsOk(response);
		}
		catch(IOException | IllegalStateException e) {
			// I/O errors are treated as setup problems, the same as a non-2xx status.
			throw new MeteringCustomerSetupException(e);
		}
		finally{
			if(response!=null) {
				try {
					response.close();
				}
				catch(IOException e) {
					// swallow: we can do nothing anyway
				}
			}
		}
	}
	
	private void assertStatusCodeIsOk(CloseableHttpResponse response) {
		final int statusCode = response.getStatusLine().getStatusCode();
		// Only statuses 200 to 299 count as success.
		if(statusCode >= 200 && statusCode < 300) {
			return;
		}
		
		throw new MeteringCustomerSetupException("Unable to make HTTP query");
	}
}
