/*
 * Builds AWS Marketplace metering clients that authenticate with the EC2 instance profile, and can
 * redirect both the metering API and the EC2 metadata service to configured endpoints.
 */
package com.branovia.metering.reporting;

import com.amazonaws.SDKGlobalConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.marketplacemetering.AWSMarketplaceMeteringClient;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
class AwsMeteringServiceClientFactory {
	/** Where the metering API and the instance metadata are reached; empty means AWS's own. */
	@Value("${metering.reporting.aws.endpoint:}")
	String endpoint;
	@Value("${metering.reporting.aws.metadataEndpoint:}")
	String metadataEndpoint;

	@PostConstruct
	void pointAtMetadataEndpoint() {
		if (!metadataEndpoint.isEmpty()) {
			// The SDK reads this process-wide system property on later metadata lookups, so the
			// redirect also applies to the region lookup in getClient and to the wrapper's
			// metadata calls.
			System.setProperty(SDKGlobalConfiguration.EC2_METADATA_SERVICE_OVERRIDE_SYSTEM_PROPERTY, metadataEndpoint);
		}
	}

	public AWSMarketplaceMeteringClient getClient() {
		// Each call builds a new client, and both its credentials and its region come from the
		// instance metadata.
		AWSCredentialsProvider credProvider = new InstanceProfileCredentialsProvider();
		AWSMarketplaceMeteringClient meteringClient = new AWSMarketplaceMeteringClient(credProvider);
		Region currentRegion = Regions.getCurrentRegion();
		meteringClient.setRegion(currentRegion);
		if (!endpoint.isEmpty()) {
			meteringClient.setEndpoint(endpoint);
		}
		return meteringClient;
	}
}
