/*
 * Spring component that supplies the WEB driver's parts. It builds one strategy lazily on the
 * long-poll repository singleton and reuses it for every server. It creates a fresh monitor and a
 * fresh arbitrator on each call.
 */
package com.branovia.es.driver;

import com.branovia.es.communication.longpoll.LongPollConnectionRepository;
import com.branovia.es.connctor.WebStrategyRelevanceArbitrator;
import com.branovia.es.connector.StrategyMonitor;
import com.branovia.es.connector.StrategyRelevanceArbitrator;
import com.branovia.es.data.DriverType;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.vlink.Strategy;
import com.branovia.es.vlink.VLinkDriverRepository;

import org.springframework.stereotype.Component;

@Component
public class WebDriverRepository implements VLinkDriverRepository   {
	private WebStrategy webDriver;
	/**
	 * Obtained from the singleton accessor when the component is built, and passed into the
	 * strategy the first time one is created.
	 */
	private LongPollConnectionRepository longPollConnectionRepository= LongPollConnectionRepository.getInstance();

	@Override
	public Strategy getVLinkStrategy(ServerDriverData serverData) {
		// Server data is not checked; a single shared strategy is created lazily
		if(webDriver==null){
			webDriver = new WebStrategy(longPollConnectionRepository);
		}
		return webDriver;
	}


	@Override
	public StrategyMonitor getStrategyMonitor() {
		// A new monitor on every call, named after the enum name of the driver type.
		return new StrategyMonitor(DriverType.WEB.name());
	}

	@Override
	public StrategyRelevanceArbitrator getStrategyRelevanceArbitrator() {
		return new WebStrategyRelevanceArbitrator();
	}

	@Override
	public DriverType getDriverType() {
		return DriverType.WEB;
	}

}
