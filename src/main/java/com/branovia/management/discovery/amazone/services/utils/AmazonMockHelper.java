/*
 * Points EC2 traffic at a configured mock server: isMockRequired decides per access key, and
 * createClient builds a client carrying the mock key and a fixed secret, aimed at the mock host
 * and port over plain HTTP.
 */
package com.branovia.management.discovery.amazone.services.utils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.branovia.properties.BranoviaProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AmazonMockHelper {


  @Autowired
  private BranoviaProperties branoviaProperties;

  public boolean isMockRequired(String accessKeyId){
      // The enabled flag is checked first, so accessKeyId is dereferenced only when mocking is on;
      // a null key then throws NullPointerException.
      return branoviaProperties.getAwsMockEnabled() && accessKeyId.equals(branoviaProperties.getAwsMockAccessKey());
  }

  public AmazonEC2 createClient(){
    return configureClientWithMock(new AmazonEC2Client(new BasicAWSCredentials(branoviaProperties.getAwsMockAccessKey(),"mock_secret")));
  }

  private AmazonEC2Client configureClientWithMock(AmazonEC2Client client){
    client.setEndpoint(String.format("http://%s:%d", branoviaProperties.getAwsMockHostname(), branoviaProperties.getAwsMockPort()));
    return client;
  }
}
