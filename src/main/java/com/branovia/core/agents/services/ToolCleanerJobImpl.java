/*
 * Every hour it runs the cleanup as the system user through AsyncContext. The cleanup reads all
 * tool names and asks ToolService, one name at a time, to remove the native agent tool if nothing
 * else uses it.
 */
package com.branovia.core.agents.services;

import com.branovia.event.AsyncContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * This job, scheduled to run periodically, removes native agent tools that are no longer used by others.
 */
@Component
public class ToolCleanerJobImpl implements ToolCleanerJob
{
  private Logger logger = LoggerFactory.getLogger(getClass());

  @Autowired
  private ToolService toolService;

  @Autowired
  private AsyncContext asyncContext;

  /**
   * Spring's six-field cron runs this at second 0 of minute 0 of every hour.
   */
  @Scheduled(cron = "0 0 * * * *")
  @Override
  public void removeUnusedTools()
  {
    try
    {
      if (logger.isDebugEnabled()) { logger.debug("triggering tool cleaner job"); }
      asyncContext.runAsSystemUser(this::performClean);
      if (logger.isDebugEnabled()) { logger.debug("tool cleaner job done"); }
    }
    catch (Exception ex)
    {
      // Exceptions are logged and swallowed, so this method never throws.
      logger.error("tool cleaner job failed", ex);
    }
  }

  private void performClean()
  {
    List<String> toolsNames = toolService.readNames();
    toolsNames.forEach((String tool) -> toolService.removeNativeAgentToolIfNotUsedByOthers(tool));
  }
}
