/*
 * Guards the web endpoints by checking whether WEB appears in the configured protocol priority
 * list and caching the answer. When WEB is absent, every call throws
 * UnsupportedOperationException. The error is logged on the first such call and then once every
 * 10000 calls.
 */
package com.branovia.es.communication;

import com.branovia.es.config.SystemConfig;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class WebProtocolValidationService {
	
	private static final int NUM_ERRORS_TO_SKIP = 10000;
	/**
	 * Null until the first call; the config is read once and later changes are not seen.
	 */
	private Boolean isWebProtocolSupported;

	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Starts at -1, so the first failed call increments to 0, which passes the modulo test and
	 * logs; the next log comes at count 10000.
	 */
	private AtomicInteger errorCounter = new AtomicInteger(-1);

    public void isSupported() throws UnsupportedOperationException {
    	if (isWebProtocolSupported == null) {
	    	boolean webProtocolSupported = false;
			String[] protocols = SystemConfig.getInstance().getProtocolsPriority();
			for (String protocol : protocols) {
				// Entries are trimmed, so " WEB" matches, but the comparison is case-sensitive, so
				// "web" does not.
				if ("WEB".equals(protocol.trim()))
				{
					webProtocolSupported = true;
					break;
				}
			}
			
			this.isWebProtocolSupported = webProtocolSupported;
    	}
    	
		if (!isWebProtocolSupported) {
			if (errorCounter.incrementAndGet() % NUM_ERRORS_TO_SKIP == 0 ) {
				this.logger.error("No web protocol configured!!!");
			}
			throw new UnsupportedOperationException();
		}
	}
}
