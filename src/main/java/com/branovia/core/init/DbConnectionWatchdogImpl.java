/*
 * Restarts the server when the database host named in the JDBC URL starts resolving to a different
 * IP. onServerStartup must run first: it reports the newest marker file left by an earlier restart
 * to the audit log, deletes all such files, and schedules monitor every 30 seconds after a
 * 10-second delay. monitor stores the first resolved IP in previousIp. On a later mismatch it
 * writes a marker file named with the current time into the failover folder and shuts the process
 * down. That marker file is what lets the next startup log when the restart happened.
 */
package com.branovia.core.init;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.shared.LogLevel;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.StringUtils;
import com.branovia.utils.network.DnsResolverUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class DbConnectionWatchdogImpl implements DbConnectionWatchdog {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private static final String PLACE_HOLDER_FILE_NAME = "placeholder.txt";

	@Autowired
	private StringUtils stringUtils;

	@Autowired
	private DnsResolverUtil dnsResolverUtil;

	@Autowired
	private ShutdownUtil shutdownUtil;

	@Autowired
	private LogService logService;

	@Autowired
	private BranoviaProperties branoviaProperties;

	@Autowired
	private TimeService timeService;

	@Autowired
	@Qualifier("monitoringScheduler")
	private ThreadPoolTaskScheduler monitoringScheduler;

	/**
	 * Set by initIp only while blank; once it holds an IP it is not replaced, because a differing
	 * IP leads straight to shutdown.
	 */
	private String previousIp;

	/**
	 * Marker files are named with this prefix followed by epoch milliseconds, e.g.
	 * shutdown-due-dns-resolving-123456.
	 */
	private static final String FILE_NAME_PREFIX = "shutdown-due-dns-resolving-";

	@Override
	public void monitor() {
		// When the watchdog is disabled, each scheduled run does nothing.
		if (branoviaProperties.isWatchdogEnabled()) {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Monitoring db ip by resolving dns");
				}
				String ip = resolveDbUrl();

				// The first run, or any run while no IP is held, only records the IP; comparison
				// starts with the next run.
				if (stringUtils.isBlank(getPreviousIp())) {
					initIp(ip);
				} else {
					if (!stringUtils.equalsIfBlank(getPreviousIp(), ip)) {
						logChange(getPreviousIp(), ip);
						// The marker file is written before shutdown so that the next startup can
						// find it and log the restart.
						createRestartFile();
						restart();
					}
				}
			} catch (Exception e) {
				// we are in the scheduler here so we ignore all exceptions, just logging
				logger.warn("Monitoring db ip by resolving dns failed", e);
			}
		}
	}

	@Override
	public void onServerStartup() {
		// first we gather from fs all relevant files
		Collection<File> files = getFilteredFiles();
		// Descending by name; names differ only in the timestamp part, so for timestamps with the
		// same digit count the newest restart comes first.
		List<File> sortedFiles = files.stream().sorted((f1, f2) -> f2.getName().compareTo(f1.getName()))
				.collect(Collectors.toList());

		// then we log last restart date in core
		logPreviousRestartEvent(sortedFiles);

		// delete all files all together
		for (File file : sortedFiles) {
			// Deleted after logging so that each restart is reported once; deleteQuietly ignores
			// delete failures.
			FileUtils.deleteQuietly(file);
		}

		// then we setup the schedule to start the monitor
		monitoringScheduler.getScheduledExecutor().scheduleAtFixedRate( //
				this::monitor, //
				10, 30, TimeUnit.SECONDS);
	}


	public String getPreviousIp() {
		return previousIp;
	}

	public void initIp(String ip) {
		if (logger.isDebugEnabled()) {
			logger.debug("Initializing ip to {}", ip);
		}
		this.previousIp = ip;
	}

	private void logChange(String from, String to) {
		if (logger.isDebugEnabled()) {
			logger.debug("Ip was changed from {} to {} ", from, to);
		}
	}

	/**
	 * Only the host part of the JDBC URL is resolved, so a change of port or database name is not
	 * seen as a change.
	 */
	private String resolveDbUrl() {
		String destination = extractDestination(branoviaProperties.getDbUrl());
		return dnsResolverUtil.resolveIp(destination);
	}

	private Collection<File> getFilteredFiles() {
		String path = getPath();

		File dir = new File(path);
		if (!dir.exists()) {
			return Collections.emptyList();
		}

		// The null directory filter keeps the search to the failover folder itself, without
		// subdirectories.
		return FileUtils.listFiles(dir, new AbstractFileFilter() {

			@Override
			public boolean accept(File file) {
				return file.getName().startsWith(FILE_NAME_PREFIX);
			}}, null);
	}

	private String getPath() {
		// locate the failover folder through its placeholder resource
		URL failover = getClass().getClassLoader().getResource("failover/" + PLACE_HOLDER_FILE_NAME);

		// A missing placeholder resource throws here. From onServerStartup this propagates out of
		// the startup sequence; from createRestartFile it is caught and logged by monitor.
		if (failover == null) {
			throw new IllegalStateException("Failed to find " +  PLACE_HOLDER_FILE_NAME);
		}

		// Example: file:/srv/app/failover/placeholder.txt becomes /srv/app/failover/, which is
		// then used as a directory path.
		return failover.toString().replace("file:", "").replace(PLACE_HOLDER_FILE_NAME, "");
	}

	private void logPreviousRestartEvent(List<File> sortedFiles) {

		if (!sortedFiles.isEmpty()) {

			// Only the newest file is reported; older ones are deleted without a log entry.
			File file = sortedFiles.get(0);
			Date restartDate = getRestartDate(file);

			String title = Messages.message("system.dns.resolving.changed", new String[]{});
			String details = Messages.message("system.dns.resolving.changed.details", new String[]{"on " + restartDate});

			logService.logBySystemUser(LogLevel.INFO, title, details);
		}
	}

	/**
	 * @param file
	 * @return the date when the file was created. represents the date of the restart
	 */
	private Date getRestartDate(File file) {
		String fileName = file.getName();
		String timestamp = fileName.replace(FILE_NAME_PREFIX, "");
		// A name whose suffix is not a number throws NumberFormatException here.
		long time = Long.parseLong(timestamp);

		return new Date(time);
	}


	/**
	 * @param jdbcUrl
	 * @return a string that represents either url or ip of the db machine/host
	 */
	private String extractDestination(String jdbcUrl) {

		String hostnameWithPortAndDbName = jdbcUrl.replaceFirst("jdbc:.*://", "");// e.g: jdbc:mysql://myprivate-ip-2/db  -> myprivate-ip-2/db;

		String hostName;
		if (hostnameWithPortAndDbName.contains(":")) { // check if port was added
			hostName = hostnameWithPortAndDbName.substring(0, hostnameWithPortAndDbName.indexOf(":"));
		} else {
			// A remainder with neither a colon nor a slash makes indexOf return -1 and substring
			// throw, which monitor catches and logs.
			hostName = hostnameWithPortAndDbName.substring(0, hostnameWithPortAndDbName.indexOf("/"));
		}
		return hostName;
	}

	private void createRestartFile() {

		// here we create a file to be read on next restart
		String path = getPath();
		// The timestamp in this name is what getRestartDate parses on the next startup.
		File file = new File(path, FILE_NAME_PREFIX + timeService.readCurrentTimeMs());

		if (logger.isDebugEnabled()) {
			logger.debug("Creating tmp file - {}", file.getName());
		}
		try {
			FileUtils.touch(file);
		} catch (IOException e) {
			// A failed touch is only logged; the restart still goes ahead, just with no record for
			// the next startup.
			logErrorCreatingFile(file);
		}
	}

	private void restart() {
		if (logger.isDebugEnabled()) {
			logger.debug("Restarting system due to resolved ip change");
		}
		shutdownUtil.shutDown();
	}

	private void logErrorCreatingFile(File file) {
		logger.error("Couldn't create file " + file.getAbsolutePath() +
				" it means there will not be a Logs and Alerts record for that");
	}
}
