/*
 * Schedules a repeating check that asks every cached server state to detect command timeouts. The
 * check runs first after one minute and then every minute on the shared CoreServerTimer. Each call
 * to run schedules one more task on that timer.
 */
package com.branovia.es.sm;

import com.branovia.es.cache.CacheHelper;
import com.branovia.es.logging.MdcHelper;

import java.util.Collection;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestTimeoutFailSafe  {

	final static Logger logger = LoggerFactory
			.getLogger(RequestTimeoutFailSafe.class);


	public void run() {
		
		long checkPeriodInMili = TimeUnit.MINUTES.toMillis(1);
		
		TimerTask task = new ActivateTimeoutCheck();
		
		CoreServerTimer.getInstance().schedule(task, checkPeriodInMili, checkPeriodInMili);
	}	
	
	class ActivateTimeoutCheck extends TimerTask {


		@Override
		public void run() {

			Collection<BaseVlinkState> allServers = CacheHelper.getInstance()
					.getServerCacheMap().getAllBaseServers();
			
			logger.debug("Running command timeout check and validate connection on all servers");
			
			for (BaseVlinkState serverState : allServers) {
				
				// The MDC context is set for each server and closed by try-with-resources. A
				// RuntimeException for one server is logged with its connector id, and the loop
				// goes on with the remaining servers.
				try (MdcHelper mdc = MdcHelper.get()) {

					if (null != serverState) {
						mdc.setServerContext(serverState);
						
						serverState.assureCommandTimeoutIsDetected();
					}
				
				} catch (RuntimeException e) {
					logger.error("[S {}] Failure in timeout check ", serverState != null ? serverState.getVlinkId() : "null", e);
				}
			}
		}
		
		
	}
}
