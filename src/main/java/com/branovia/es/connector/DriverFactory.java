/*
 * Spring prototype bean that builds a machine's drivers in configured protocol-priority order and
 * hands out filtered views of them. setBaseVlinkState must be called first, because it stores the
 * machine and runs build. build pairs each configured protocol with the injected repository of the
 * same driver type and wraps its strategy, arbitrator and monitor in a CommunicationDriver. The
 * iterables filter lazily through DriversIterator, so suspension changes between iterations are
 * seen. The remaining methods clear or impose suspension on drivers by reason or type.
 */
package com.branovia.es.connector;

import com.branovia.es.config.SystemConfig;
import com.branovia.es.data.DriverType;
import com.branovia.es.exceptions.WaitForCommunicationFromConnectorException;
import com.branovia.es.logging.MdcHelper;
import com.branovia.es.sm.RequestState;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.utilities.DatesUtils;
import com.branovia.es.vlink.Driver;
import com.branovia.es.vlink.Strategy;
import com.branovia.es.vlink.VLinkDriverRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This class creates the drivers of a machine from the available driver repositories
 *
 */
@Component
@Scope("prototype")
public class DriverFactory {

	private static final Logger logger = LoggerFactory.getLogger(DriverFactory.class);
	/**
	 * Read once when the class loads; this list's order decides the order drivers are built and
	 * tried.
	 */
	private static final List<String> protocols = Arrays.asList(SystemConfig.getInstance().getProtocolsPriority());

	@Autowired
	private List<VLinkDriverRepository> driverRepositories = new ArrayList<>();

	private ServerDriverData baseVlinkState;
	private final Collection<Driver> drivers = new ArrayList<>();

	/**
	 * Protocols with no matching repository are skipped, so drivers holds only the types available
	 * here, in priority order.
	 */
	private void build() {
		try (MdcHelper mdc = MdcHelper.get()) {
			mdc.setServerContextById(baseVlinkState.getVlinkId());

			for (String protocol : protocols) {
				VLinkDriverRepository driverRepository = resolveDriver(protocol);
				if (driverRepository != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Adding driver: '{}'", protocol);
					}
					this.drivers.add(createDriver(driverRepository));
				}
			}
		}
	}

	private VLinkDriverRepository resolveDriver(String protocol) {
		for (VLinkDriverRepository driverRepository : driverRepositories) {
			// Matching trims the configured name and ignores case, so " ssh " finds the SSH
			// repository.
			if (protocol.trim().equalsIgnoreCase(driverRepository.getDriverType().name())) {
				return driverRepository;
			}
		}
		return null;
	}

	private Driver createDriver(VLinkDriverRepository driverRepository) {
		StrategyRelevanceArbitrator arbitrator = driverRepository.getStrategyRelevanceArbitrator();
		Strategy strategy = driverRepository.getVLinkStrategy(baseVlinkState);
		StrategyMonitor monitor = driverRepository.getStrategyMonitor();

		return new CommunicationDriver(baseVlinkState, strategy, arbitrator, monitor);
	}

	public void setBaseVlinkState(ServerDriverData baseVlinkState) {
		this.baseVlinkState = baseVlinkState;
		build();
	}

	public Iterable<Driver> getNotSuspendedDriversForCommand(RequestState vlinkCommands) {
		return getDriversForCommand(vlinkCommands, false);
	}

	/**
	 * This method returns the correct drivers (based on parameterized priorities) to try
	 * @param includeSuspended - if true will return suspended drivers (for example, for testing them)
	 */
	public Iterable<Driver> getDriversForCommand(final RequestState vlinkCommands, final boolean includeSuspended) {

		// Each iterator() call makes a new DriversIterator over the same drivers, so the result
		// can be iterated again.
		return new Iterable<Driver>() {

			@Override
			public Iterator<Driver> iterator() {
				return new DriversIterator(drivers, vlinkCommands, includeSuspended);
			}
		};
	}
	
	public Iterable<Driver> getDriversOrderByPriorityForCommand(final RequestState vlinkCommands) {
		return new Iterable<Driver>() {

		@Override
		public Iterator<Driver> iterator() {
			// Copies the drivers into a new list on each iteration and always includes suspended
			// drivers, keeping priority order.
			ArrayList <Driver> ret = new ArrayList<Driver>();
			ret.addAll(drivers);
			
			return new DriversIterator(ret, vlinkCommands, true);
		}};
	}

	public Iterable<Driver> getAllDrivers() {
		// Returns the live collection, not a copy.
		return drivers;
	}

	public void clearSuspensionDueToCredentialsException() {
		for (Driver driver : drivers) {
			if (driver.isSuspendedDueToCredentials()) {
				driver.clearSuspension();
			}
		}
	}

	/**
	 * Marks every non-WEB driver as failed with WaitForCommunicationFromConnectorException through
	 * its monitor. A null request means nothing is added to any request.
	 */
	public void suspendAllDriversButWebUntilConnectorCreatesConnection() {
		for (Driver driver : drivers) {
			try (MdcHelper mdc = MdcHelper.get()) {
				mdc.setDriverContext(driver);
				if (!DriverType.WEB.equals(driver.getDriverType())) {
					if (logger.isDebugEnabled()) {
						logger.debug("Suspending driver until connector starts communication");
					}

					driver.handleExecutionException(null,
							new WaitForCommunicationFromConnectorException("waiting_for_connection_from_connector",
									"Server is waiting for connector to start communication"));
				}
			}
		}
	}

	public void clearSuspensionDueToToolsNotRunning() {
		drivers.stream().filter(Driver::isSuspendedDueToToolsNotRunning).forEach(Driver::clearSuspension);
	}

	public void clearSuspensionDueToLongPollConnectionUnavailableException() {
		drivers.stream().filter(Driver::isSuspendedDueToLongPollConnectionUnavailableException)
				.forEach(Driver::clearSuspension);
	}

	public void clearSuspensionDueToWaitingForConnectorToStartCommunication() {
		drivers.stream().filter(Driver::isSuspendedDueToWaitingForConnectorToStartConnection)
				.forEach(Driver::clearSuspension);
	}

	/**
	 * Unlike resolveDriver, this needs an exact, case-sensitive match on the enum name. A blank
	 * name returns null.
	 */
	public Driver getDriver(String driverName) {
		if (StringUtils.isBlank(driverName)) {
			return null;
		}

		for (Driver driver : drivers) {
			if (driver.getDriverType().name().equals(driverName)) {
				return driver;
			}
		}
		return null;
	}

	/**
	 * Look-ahead iterator: next holds the next driver that passed the filters, or null.
	 */
	public static class DriversIterator implements Iterator<Driver> {

		private Iterator<Driver> drivers;
		private RequestState vlinkCommands;
		private boolean includeSuspended;
		private Driver next;

		public DriversIterator(Collection<Driver> drivers, RequestState vlinkCommands, boolean includeSuspended) {
			this.drivers = drivers.iterator();
			this.vlinkCommands = vlinkCommands;
			this.includeSuspended = includeSuspended;
		}

		@Override
		public boolean hasNext() {
			// Advances only when nothing is buffered, so calling hasNext repeatedly does not skip
			// drivers.
			if (next == null) {
				advance();
			}

			return (next != null);
		}

		@Override
		public Driver next() {
			// When exhausted it returns null instead of throwing NoSuchElementException.
			if (!hasNext()) {
				return null;
			}

			Driver result = this.next;

			this.next = null;
			return result;
		}

		/**
		 * Checks run in order: machine type, machine state, action support, then suspension (only
		 * when suspended drivers are excluded). The first check that fails skips the driver.
		 */
		private void advance() {
			this.next = null;

			while (this.next == null && this.drivers.hasNext()) {
				Driver driver = this.drivers.next();

				if (!driver.supportsMachineType()) {
					logger.debug(
							"Driver does not supports the machine type or currently unavailable - skipping to next driver");
					continue;
				}

				if (!driver.supportsMachineState()) {
					logger.debug("Machine state does not comply with {} driver", driver.getDriverType());
					continue;
				}

				if (!driver.supports(this.vlinkCommands.getAction())) {
					logger.trace("Driver does not support specific action - skipping to next driver");
					continue;
				}

				if (!includeSuspended && driver.isUnderSuspension()) {
					if (logger.isDebugEnabled()) {
						long suspensionEndsTimestamp = driver.getCurrentSuspensionEndTimestamp();
						String suspensionEnds = DatesUtils.toString(suspensionEndsTimestamp);
						logger.debug("driver {} is under suspension until {}", driver.getDriverType().toString(),
								suspensionEnds);
					}
					continue;
				}
				next = driver;
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	public void removeWebSuspension() {
		drivers.stream().filter(driver -> DriverType.WEB.equals(driver.getDriverType())).forEach(Driver::clearSuspension);
	}
}
