/*
 * Builds and sends one alert email with a connector logs package attached for the agent set on it,
 * returning true only when the mail is sent. call() asks ConnectorDataPackageServiceImpl for the
 * package, polls until the file appears or five minutes pass, optionally encrypts it, fills a mail
 * template from buildModel and sends it, writing an audit entry for success or failure. The bean
 * is prototype-scoped and carries the agent as state, so setEndpointVagent must be called before
 * call().
 */
package com.branovia.worker.alertnotification;

import com.google.common.base.Stopwatch;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.installations.services.VirtualInstallationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.event.AsyncContext;
import com.branovia.management.mailmanager.services.BranoviaMailService;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.management.settings.entities.SProperty;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.properties.BranoviaProperties;
import com.branovia.queryengine.entities.Filter;
import com.branovia.utils.ZipUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.tools.ant.util.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class SendMailWithLogsTask implements Callable<Boolean>
{

    /**
     * The %s is filled with AS_PACKAGE_ALERT, giving the subject "Example Compliance Alert: As
     * Package agent found".
     */
    public static final String COMPLIANCE_ALERT_SUBJECT_TEMPLATE = "Example Compliance Alert: %s";

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private BranoviaMailService branoviaMailService;

    @Autowired
    private ConnectorDataPackageServiceImpl connectorDataPackageService;

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private ToolService toolService;

    @Autowired
    private EndpointServerService endpointServerService;

    @Autowired
    private VirtualInstallationService installationService;

    @Autowired
    private AsyncContext asyncContext;

    @Autowired
    private LogService logService;

    @Autowired
    private ZipUtils zipUtils;

    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    private BranoviaProperties branoviaProperties;

    /**
     * Spring splits a comma-separated property value into this array. The default yields a single
     * recipient.
     */
    @Value("${as-package.mail.alert.send.to.list:alerts@mailhost.example}")
    private String[] sendToList;

    private EndpointVagent endpointVagent;

    private static final String AS_PACKAGE_ALERT = "As Package agent found";

    @Override
    public Boolean call()
    {
        // Precondition: setEndpointVagent has been called, otherwise endpointVagent is null here.
        EndpointServer endpointServer = endpointVagent.getEndpointServer();
        long endpointServerId = endpointServer.getId();
        connectorDataPackageService.requestConnectorDataPackage(endpointServer);
        connectorDataPackageService.deleteExistingConnectorDataPackage(endpointServerId);

        File dataPackage = null, securedDataPackage = null;
        // poll every 10 seconds for up to 5 minutes until the package is retrieved
        Stopwatch stopwatch = Stopwatch.createStarted();
        // elapsed(MINUTES) truncates to whole minutes, so a check at 4 min 55 s still passes. With
        // the 10-second sleep this gives about 30 polls before giving up.
        while (stopwatch.elapsed(TimeUnit.MINUTES) < 5)
        {
            dataPackage = connectorDataPackageService.getPackageIfReady(endpointServerId);
            if (dataPackage != null)
            {
                stopwatch.stop();
                break;
            }

            try
            {
                Thread.sleep(10 * 1000L);
            }
            catch (InterruptedException e)
            {
            }
        }

        if (dataPackage != null)
        {
            MimeMessage mimeMessage = branoviaMailService.createMimeMessage();
            MimeMessageHelper helper = null;
            String subject = String.format(COMPLIANCE_ALERT_SUBJECT_TEMPLATE, AS_PACKAGE_ALERT);
            try
            {
                // When attachment encryption is on, the stored zip password is resolved through
                // SecureStringService and the package is encrypted with the AES strength from
                // BranoviaProperties. The encrypted file then replaces the plain one as the
                // attachment.
                boolean encryptEnabled = settingsService.getSProperties().getMailAttachmentEncryptEnabled();
                if (encryptEnabled)
                {
                    SecureString zipSecurePassord = new SecureString(settingsService.getSProperties().getZipEncryptionPassword());
                    securedDataPackage = zipUtils.encrypt(dataPackage, secureStringService.read(zipSecurePassord),
                            branoviaProperties.getZipAesStrength());
                }

                // The true flag makes the message multipart, which addAttachment needs.
                helper = new MimeMessageHelper(mimeMessage, true);
                String attachmentFileName = "connector_logs_" + System.currentTimeMillis() + ".zip";
                helper.addAttachment(attachmentFileName, (securedDataPackage != null) ? securedDataPackage : dataPackage);

                // Only the first recipient is logged. The whole sendToList is set as To.
                logger.info("as-package.mail.alert.send.to.list=" + sendToList[0]);
                helper.setTo(sendToList);
                helper.setSubject(subject);

                Map<String, Object> model = buildModel(endpointVagent);

                // The named template is rendered with the model and sent as HTML, since setText is
                // called with true.
                String text = branoviaMailService.processTemplateIntoString("as-package-mail-template", model);
                helper.setText(text, true);
                branoviaMailService.sendMailWithAttachment(new MimeMessage[]{mimeMessage});

                logService.logBySystemUser(LogLevel.INFO, endpointServer.getObjectDescription(),
                        endpointServer.getMachineId(),
                        Messages.message("logs_EmailAlertAsPackage_description_status", new String[]{endpointVagent.getAgentPackageFullName(), "Succeeded"}),
                        null);

                return true;
            }
            catch (MailException | MessagingException e)
            {
                // Only mail errors become false here. Any other runtime exception, for example
                // from encryption, leaves call and reaches the manager wrapped in
                // ExecutionException.
                logService.logBySystemUser(LogLevel.ERROR, endpointServer.getObjectDescription(),
                        endpointServer.getMachineId(), "Failed to send mail with subject: " + subject, e.getMessage());
                logger.error(e.getMessage());
                return false;
            }
            finally
            {
                // Runs on every path out of the try, so the plain and the encrypted package are
                // both deleted whether sending succeeded or failed.
                FileUtils.delete(dataPackage);
                FileUtils.delete(securedDataPackage);
            }
        }

        // Reached when polling ended without a file. It writes an error audit entry with status
        // Failed and returns false, so the manager does not mark the agent reported.
        String message = "Could not collect connector logs package for attachment";
        logService.logBySystemUser(LogLevel.ERROR, endpointServer.getObjectDescription(),
                endpointServer.getMachineId(),
                Messages.message("logs_EmailAlertAsPackage_description_status", new String[]{endpointVagent.getAgentPackageFullName(), "Failed"}),
                message);
        return false;
    }

    /**
     * Collects the template values inside asyncContext.runAsSystemUser and returns the map once
     * that call returns. The counts come from countNotBranovia, from all servers through an empty
     * "{}" filter, from agents in AS_PACKAGE status and from tool names.
     */
    private Map<String, Object> buildModel(EndpointVagent endpointVagent)
    {
        Map<String, Object> model = new HashMap<>();
        asyncContext.runAsSystemUser(() -> {
            long installationCount = installationService.countNotBranovia();
            long serverCount = endpointServerService.readNumberOfResults(new Filter("{}", new String[0]));
            long asPackageCount = installationService.readByStatus(EndpointVagentStatus.AS_PACKAGE).size();
            long toolCount = toolService.readNames().size();

            // Starts from the default core server URL and replaces it only when a stored property
            // exists with a non-null value.
            String coreServerUrl = settingsService.getDefaultPropertyValue(SettingsKeys.coreServerURL);
            SProperty coreServerUrlProperty = settingsService.getPropertyByKey(SettingsKeys.coreServerURL);
            if (coreServerUrlProperty != null && coreServerUrlProperty.getValue() != null)
                coreServerUrl = coreServerUrlProperty.getValue();

            model.put("coreServerUrl", coreServerUrl);
            model.put("endpointName", endpointVagent.getEndpointServer().getName());
            // All of the endpoint's IPs go into one comma-separated string.
            model.put("endpointIP", String.join(",", endpointVagent.getEndpointServer().getIps()));
            // Date.toString formats in the JVM default time zone.
            model.put("reportDate", new Date().toString());
            model.put("packageName", endpointVagent.getAgentPackageFullName());
            model.put("toolName", endpointVagent.getAgent().getName());
            model.put("toolVersion", endpointVagent.getAgent().getVersion());
            model.put("serversCount", serverCount);
            model.put("toolsCount", toolCount);
            model.put("deployCount", installationCount);
            model.put("asPackCount", asPackageCount);
        });

        return model;
    }

    /**
     * AlertNotificationManager calls this right after getBean and before submitting the task.
     */
    public void setEndpointVagent(EndpointVagent endpointVagent)
    {
        this.endpointVagent = endpointVagent;
    }

    public EndpointVagent getEndpointVagent()
    {
        return endpointVagent;
    }
}
