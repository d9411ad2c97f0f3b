/*
 * Runs the core server's startup sequence and offers a one-time start of configuration-dependent
 * work. systemStarter creates the SystemConfig and CacheHelper singletons and initialises the
 * worker pool. It removes leftover temp files, starts consumers if the server is already
 * configured and registers SystemConfig as an MBean. It then starts every cached server's status
 * request sequence, runs the request-timeout fail-safe and logs a version banner.
 * startConfigDependentProcessesIfFirstTime covers configuration arriving later, starting the
 * consumers and setting the configured flag.
 */
package com.branovia.es.server.service;

import com.branovia.core.time.services.TimeService;
import com.branovia.es.async.MachineWorkPoolFactory;
import com.branovia.es.cache.CacheHelper;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.logging.MdcHelper;
import com.branovia.es.sm.BaseVlinkState;
import com.branovia.es.sm.RequestTimeoutFailSafe;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Starter {

  @Autowired
  private TimeService timeService;

  @Autowired
  private ManifestUtils manifestUtils;

  private static final Logger logger = LoggerFactory.getLogger(Starter.class);
  RequestTimeoutFailSafe requestTimeoutFailSafe = new RequestTimeoutFailSafe();

  public void systemStarter()  {
    logger.info("Starting core server!");
    logger.info("Loading configuration");
    // The getInstance results are discarded; the calls are made to create these singletons, in
    // this order, before the worker pool starts.
    SystemConfig.getInstance();
    logger.info("Starting cache");
    CacheHelper.getInstance();
    logger.info("Starting worker threads");
    MachineWorkPoolFactory.getInstance().initialize();

    deleteTempDirectory();

    // Starting here does not set the configured flag, because the flag being already set is what
    // triggers this branch.
    if (isServerConfigured()) {
      // Start config-dependent processes
      startConfigDependentProcesses();
    }

    startMbeans();

    startPollingServersWithStatuses();

    // run() is called directly, so it executes on this thread before the banner below is built.
    requestTimeoutFailSafe.run();

    String version = manifestUtils.getAppVersion();
    Date currentDate = timeService.readCurrentDate();
    TimeZone tz = TimeZone.getDefault();
    // getOffset returns milliseconds, converted to seconds here, so UTC+2 gives 7200000 / 1000 =
    // 7200.
    String message = "Core server v. '" + version + "' is started in " + tz.getDisplayName() +
        ", GMT offset=" + tz.getOffset(currentDate.getTime()) / 1000;

    logger.info(message);
    System.out.println(message + " - " + currentDate);
  }

  private void startMbeans() {
    try {
      logger.info("start the MBeans");
      MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
      ObjectName systemConfigName = new ObjectName("com.branovia.es.config:type=SystemConfig");
      SystemConfig mbean = SystemConfig.getInstance();
      // A second registration under the same name raises InstanceAlreadyExistsException, which is
      // only logged.
      mbs.registerMBean(mbean, systemConfigName);
    } catch (MalformedObjectNameException | InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
      logger.warn("Failed adding MBean", e);
    }
  }

  /**
   * Deletes only entries in the system temp directory whose names start with filesFromVlink, not
   * the directory itself. The result tells whether the probe file was removed, and systemStarter
   * ignores it.
   */
  private boolean deleteTempDirectory() {
    File tmpFile;
    boolean deletedSuccessfully;
    try {
      logger.info("Cleaning up temp directory");
      // The probe file is created only to learn the temp directory's path and is deleted
      // afterwards.
      tmpFile = File.createTempFile("tempFile", ".tmp");
      String tmpDirPath = tmpFile.getParent();
      File tmpDir = new File(tmpDirPath);
      FileFilter filter = createTmpFilesFilter();
      deleteAllTempFilesAccordingToFilter(tmpDir, filter);
      deletedSuccessfully = tmpFile.delete();
    } catch (IOException e) {
      logger.info("Couldn't delete tmp files on startup", e);
      deletedSuccessfully = false;
    }
    return deletedSuccessfully;
  }

  private void deleteAllTempFilesAccordingToFilter(File tmpDir, FileFilter filter) {
    // listFiles returns null when the path is not a directory or cannot be read, and then nothing
    // is deleted.
    File[] tmpFiles = tmpDir.listFiles(filter);
    if (tmpFiles != null) {
      for (File file : tmpFiles) {
        if (!file.delete()) {
          logger.warn("Failed to delete temp file: " + file);
        }
      }
    }
  }

  private FileFilter createTmpFilesFilter() {
    return pathname -> pathname.getName().startsWith("filesFromVlink");
  }

  /**
   * Starts the config-dependent processes and marks the server as configured,
   * unless the server is already configured.
   */
  public void startConfigDependentProcessesIfFirstTime() {
    // The flag is checked before starting and set afterwards, so a later call finds it set and
    // starts nothing.
    if (!isServerConfigured()) {
      startConfigDependentProcesses();
      markServerConfiguredFlag();
    }
  }

  private void startConfigDependentProcesses() {
    MachineWorkPoolFactory.getInstance().startConsumers();
  }

  private void startPollingServersWithStatuses() {
    logger.info("Start all servers (server will start status sequence) ");
    Collection<BaseVlinkState> allBaseServers = CacheHelper.getInstance().getServerCacheMap().getAllBaseServers();
    for (BaseVlinkState server : allBaseServers) {
      // Each server's start runs inside its own MDC block carrying that server's context.
      try(MdcHelper mdc = MdcHelper.get()) {
        mdc.setServerContext(server);
        if (server != null) {
          server.startStatusRequestSequence();
        }
      }
    }
  }

  /**
   * Check if the server is configured.
   * @return true if the server is configured
   */
  private boolean isServerConfigured() {
    return SystemConfig.getInstance().isServerConfigured();
  }

  private void markServerConfiguredFlag() {
    SystemConfig.getInstance().markServerConfigured();
  }

}
