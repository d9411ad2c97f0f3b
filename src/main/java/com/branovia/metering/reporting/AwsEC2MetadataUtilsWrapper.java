/*
 * Wraps the AWS SDK's static EC2 metadata lookups of product codes and instance ID as instance
 * methods.
 */
package com.branovia.metering.reporting;

import com.amazonaws.util.EC2MetadataUtils;

import java.util.List;

public class AwsEC2MetadataUtilsWrapper {
	public List<String> getProductCodes() {
		return EC2MetadataUtils.getProductCodes();
	}
	public String getInstanceId() {
		return EC2MetadataUtils.getInstanceId();
	}
}
