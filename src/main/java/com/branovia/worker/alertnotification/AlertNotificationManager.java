/*
 * Runs a periodic job that emails connector logs for one 'as package' agent. The scheduled method
 * checks the enable flag, then, through asyncContext.runAsSystemUser, reads the agent, gets a
 * fresh SendMailWithLogsTask from the Spring context, sets the agent on it and runs it on a
 * single-thread executor, waiting up to ten minutes. Only a task result of true marks the agent as
 * reported. A false result or a timeout leaves it unmarked, and a timeout also writes an error
 * audit entry.
 */
package com.branovia.worker.alertnotification;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.event.AsyncContext;
import com.branovia.management.as_package.management.services.AsPackageManagementService;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.LogLevel;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AlertNotificationManager implements ApplicationContextAware
{
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private static final long DEFAULT_MAIL_ALERT_DELAY = 1000 * 60l; // 1 minute
    private static final long DEFAULT_MAIL_ALERT_INITIAL_DELAY = 1000 * 60l * 60; // 1 hour

    private ApplicationContext applicationContext;

    @Autowired
    private AsyncContext asyncContext;

    @Autowired
    private LogService logService;

    @Autowired
    private AsPackageManagementService asPackageManagementService;

    @Value("${as-package.mail.alert.enable:true}")
    private boolean asPackageMailAlertEnabled;

    /**
     * Each placeholder falls back to the constants above, which are in milliseconds. With no
     * properties set, the first run comes one hour after startup. Each later run starts one minute
     * after the previous run finishes, because a fixed delay counts from completion.
     */
    @Scheduled(initialDelayString = "${as-package.mail.alert.initial-delay:" + DEFAULT_MAIL_ALERT_INITIAL_DELAY + "}",
            fixedDelayString = "${as-package.mail.alert.delay:" + DEFAULT_MAIL_ALERT_DELAY + "}")
    public void alertForAsPackage()
    {
        if (!asPackageMailAlertEnabled)
        {
            return;
        }

        try
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("triggering as-package mail alert");
            }

            // An exception that escapes runAsSystemUser is caught below and only logged, so later
            // scheduled runs still happen.
            asyncContext.runAsSystemUser(this::collectLogsAndSendMail);

            if (logger.isDebugEnabled())
            {
                logger.debug("alert done");
            }
        }
        catch (Exception ex)
        {
            logger.error("as-package alert job failed", ex);
        }
    }

    private boolean collectLogsAndSendMail()
    {
        // Passes 1 and requires exactly one result. An empty list or any other size skips this run
        // and returns false.
        List<EndpointVagent> endpointVagent = asPackageManagementService.readVagentsForReport(1);

        if (endpointVagent.size() != 1)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("alert skipped, there are no 'as package' agents");
            }
            return false;
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("going to trigger collect logs with email for " + endpointVagent.get(0));
        }

        // SendMailWithLogsTask is prototype-scoped, so getBean returns a new instance on each run
        // and the agent set on it is not shared between runs.
        SendMailWithLogsTask task = applicationContext.getBean(SendMailWithLogsTask.class);
        task.setEndpointVagent(endpointVagent.get(0));
        return sendMail(task);
    }

    private boolean sendMail(SendMailWithLogsTask task)
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try
        {
            boolean succeeded = executor.submit(task).get(10, TimeUnit.MINUTES);
            if (!succeeded)
            {
                return false;
            }

            asPackageManagementService.markAsReported(task.getEndpointVagent());
            return true;
        }
        catch (TimeoutException e)
        {
            EndpointVagent endpointVagent = task.getEndpointVagent();
            String message = "Failed to send mail for as package - timeout reached (5 " + TimeUnit.MINUTES.toString().toLowerCase() + ")";
            logger.warn(message + " " + endpointVagent);
            logService.logBySystemUser(LogLevel.ERROR, endpointVagent.getEndpointServer().getObjectDescription(), endpointVagent.getEndpointServer().getMachineId(),
                    Messages.message("logs_EmailAlertAsPackage_description_status", new String[]{endpointVagent.getAgentPackageFullName(), "Failed"}), message);

            return false;
        }
        catch (InterruptedException | ExecutionException e)
        {
            throw new IllegalStateException("failed to send email: " + e.getMessage(), e);
        }
        finally
        {
            // shutdown does not interrupt a running task. After a timeout the task keeps running
            // on its thread until it finishes, and its finally block still deletes the package
            // files.
            executor.shutdown();
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        this.applicationContext = applicationContext;
    }
}
