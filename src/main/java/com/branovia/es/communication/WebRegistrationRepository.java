/*
 * In-memory store of pending web registrations, keyed by the connector's self-created GUID. add
 * and remove set the MDC server and GUID context. They skip, with an error log, a registration
 * whose credentials or GUID is null. Lookups return null for a null or unknown GUID, and a
 * scheduled sweep drops entries older than ten minutes by comparing the time service's clock with
 * each registration's creation time.
 */
package com.branovia.es.communication;

import com.branovia.core.time.services.TimeService;
import com.branovia.es.logging.MdcHelper;
import com.branovia.es.sm.VlinkWebCredentials;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class WebRegistrationRepository {
	private static Logger logger = LoggerFactory.getLogger(WebRegistrationRepository.class);
	/**
	 * Created in init after injection. A second add with the same GUID replaces the earlier
	 * registration.
	 */
	private ConcurrentMap<String, ConnectorWebRegistration> serversInWebRegistrationState;
	
	@Autowired
	private TimeService timeService ;
	
	@PostConstruct
	private void init() {
		this.serversInWebRegistrationState = new ConcurrentHashMap<>();
	}
	
	public void add(ConnectorWebRegistration connectorWebRegistrationData) {
		try (MdcHelper mdc = MdcHelper.get();)
		{
			mdc.setServerId(connectorWebRegistrationData.getCoreId());
			String vlinkSelfCreatedGuid = getVlinkGuid(connectorWebRegistrationData);
			if(vlinkSelfCreatedGuid != null) {
				logger.debug("New pending web registration");
				mdc.setVlinkGuidContext(vlinkSelfCreatedGuid);
				this.serversInWebRegistrationState.put(vlinkSelfCreatedGuid,
						connectorWebRegistrationData);
				
			}
		}
	}
	

	/**
	 * With a fixed delay, each run starts ten minutes after the previous one finishes. An entry is
	 * removed once now minus its creation time exceeds 600000 ms: an age of 600001 ms is dropped,
	 * while exactly 600000 ms waits for the next run.
	 */
	@Scheduled(fixedDelay=600000) // 10 Minutes
	public void removeExpired() {
		try {
			// Removing while streaming a ConcurrentHashMap's entries is allowed. Any exception
			// silently ends this sweep, and the remaining expired entries wait for the next run.
			serversInWebRegistrationState.entrySet().stream().filter(entry -> 
					(timeService.readCurrentTimeMs() -
							entry.getValue().getCreationTimestamp()) > TimeUnit.MINUTES.toMillis(10))
					.forEach(entry -> serversInWebRegistrationState.remove(entry.getKey(), entry.getValue()));
		} catch(Exception ex) {
			;
		}
	}
	
	public void remove(ConnectorWebRegistration connectorWebRegistrationData) {
		try (MdcHelper mdc = MdcHelper.get();)
		{
			mdc.setServerId(connectorWebRegistrationData.getCoreId());
			String vlinkSelfCreatedGuid = getVlinkGuid(connectorWebRegistrationData);
			if(vlinkSelfCreatedGuid != null)
			{
				mdc.setVlinkGuidContext(vlinkSelfCreatedGuid);
				logger.debug("Removing pending web registration");
				// Removes by key whatever registration is stored under it, unlike the sweep, whose
				// remove(key, value) keeps an entry that was replaced in the meantime.
				this.serversInWebRegistrationState.remove(vlinkSelfCreatedGuid);
			}
		}
	}
	
	public ConnectorWebRegistration getConnectorWebRegistrationData(
			String vlinkGiud) {
		ConnectorWebRegistration retVal = null;
		// The null guard matters because ConcurrentHashMap.get throws NullPointerException on a
		// null key.
		if (vlinkGiud != null) {
			retVal = this.serversInWebRegistrationState.get(vlinkGiud);
		}
		return retVal;
	}

	/**
	 * Returns null at the first missing link (registration, credentials or GUID), logging which
	 * one was missing.
	 */
	private String getVlinkGuid(ConnectorWebRegistration connectorWebRegistrionData) {
		if(connectorWebRegistrionData == null)
		{
			logger.error("Cannot insert null");
			 return null;
		}
		VlinkWebCredentials vlinkWebCredentials = connectorWebRegistrionData.getVlinkWebCredentials();
		if(vlinkWebCredentials == null)
		{
			logger.error("Cannot insert VlinkWebCredentials null");
			 return null;
		}
		String vlinkSelfCreatedGuid = vlinkWebCredentials.getVlinkSelfCreatedGuid();
		if(vlinkSelfCreatedGuid == null)
		{
			logger.error("Cannot insert vlinkSelfCreatedGuid null");
			return null;
		}
	 return vlinkSelfCreatedGuid;
	}
	
	
	
}
