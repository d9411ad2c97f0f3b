package com.branovia.amp.auth;

import java.io.IOException;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls one device authentication until the service reports it is done or an error or interrupt
 * stops it.
 */
class AzureDeviceAuthPollingRunnable implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(AzureDeviceAuthPollingRunnable.class);
	
	private final String userCode;

	/**
	 * Holds the workflow id passed in by the launcher.
	 */
	private final long projectId;

	private final long pollInterval;
	
	private final AzureDeviceAuthService authService;

	private CloseableHttpClient client;
	
	AzureDeviceAuthPollingRunnable(AzureDeviceAuthService authService, String userCode, long projectId,
			long pollInterval) {
		this.authService = authService;
		this.userCode = userCode;
		this.projectId = projectId;
		this.pollInterval = pollInterval;
	}

	@Override
	public void run() {
		// A new client per run, always closed in the finally block, even when polling fails.
		client = HttpClientBuilder.create().build();
		
		try {
			runAuthPollingUntilDone();
		} catch (RuntimeException e) {
			logger.error("Exception while polling for device authentication, aborting.", e);
		} catch (InterruptedException e) {
			logger.info("Interrupted while polling Azure for device auth token {}, aborting.", userCode);
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				logger.info("Azure device auth polling failed to close HTTP client {}, ignoring failure.", userCode);
			}
		}		
	}

	
	/**
	 * Any RuntimeExceptions that occur when polling or checking tokens will cause polling to stop.
	 */
	private void runAuthPollingUntilDone() throws InterruptedException {
		boolean shouldKeepPolling = true;
		logger.info("Starting to poll Azure for device auth token {}.", userCode);
		while (shouldKeepPolling) {
			// True means not finished yet; the sleep happens only between polls, never after the
			// last one.
			shouldKeepPolling = authService.pollForConsentAndToken(projectId);
			if (shouldKeepPolling) {
				// Poll interval sleep happens in the background thread, after the poll for token
				Thread.sleep(pollInterval); 
			}
		}
	}

}
