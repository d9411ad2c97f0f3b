package com.branovia.metering.reporting;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.marketplacemetering.AWSMarketplaceMeteringClient;

import org.springframework.stereotype.Component;

@Component
class AwsMeteringServiceClientFactory {
	/**
	 * Builds a new client on every call, with credentials from the instance profile and the region
	 * this instance runs in.
	 */
	public AWSMarketplaceMeteringClient getClient() {
		AWSCredentialsProvider credProvider = new InstanceProfileCredentialsProvider();
		AWSMarketplaceMeteringClient meteringClient = new AWSMarketplaceMeteringClient(credProvider);
		Region currentRegion = Regions.getCurrentRegion();
		meteringClient.setRegion(currentRegion);
		return meteringClient;
	}
}
