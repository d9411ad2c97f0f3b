/*
 * Sends compliance alert emails while keeping a stored, comma-separated list of alert types
 * currently raised, so each failure type is mailed once until a restore clears it. reportAlert
 * reads the mail settings and that list, then adds a failure type or removes the types a restore
 * clears, writing the list back through createOrUpdate. A restore email goes out only when it
 * cleared something and nothing else remains active. Evaluation restores are also held back while
 * the watchdog still watches endpoints.
 */
package com.branovia.management.compliance.alert.services;

import com.branovia.core.configurations.entities.Configuration;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.management.mailmanager.services.BranoviaMailService;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.shared.SystemSettings;
import com.branovia.utils.EmailValidatorUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.stereotype.Component;

@Component
public class ComplianceAlertEmailUtilImpl implements ComplianceAlertEmailUtil {
    private Logger log = LoggerFactory.getLogger(ComplianceAlertEmailUtilImpl.class);
    /**
     * Configuration key whose value holds AlertType names joined by commas, for example
     * "SERVICE_TIMEOUT,REMEDIATION_EXCEPTION"; an absent or blank value means no alert is active.
     */
    static String ALERTS_KEY = "compliance.alerts.list";

    @Autowired
    @Qualifier("complianceAlertEvalExceptMsg")
    private SimpleMailMessage complianceAlertEvalExceptMsg;
    @Autowired
    @Qualifier("complianceAlertRemedExceptMsg")
    private SimpleMailMessage complianceAlertRemedExceptMsg;
    @Autowired
    @Qualifier("complianceAlertTimeoutMsg")
    private SimpleMailMessage complianceAlertTimeoutMsg;
    @Autowired
    @Qualifier("complianceAlertRestoredMsg")
    private SimpleMailMessage complianceAlertRestoredMsg;

    @Autowired
    private BranoviaMailService mailService;
    @Autowired
    private SettingsService settingsService;
    @Autowired
    private EmailValidatorUtils emailValidatorUtils;
    @Autowired
    private ConfigurationService configurationService;
    /**
     * Resolved lazily on first use; the watchdog implementation in turn holds a reference to this
     * utility.
     */
    @Autowired
    @Lazy
    private ComplianceAlertWatchDog watchDog;

    @Override
    public void reportAlert(AlertType type, String text) {
        // Any Exception from settings, configuration storage, formatting or sending is logged
        // below and not rethrown, so callers keep running.
        try {
            SystemSettings settings = settingsService.getSProperties();
            // Unless both flags are on, nothing is read, stored or sent, so the active list is not
            // updated either.
            if(settings.getMailEnabled() && settings.getMailLogEnabled()) {

                //read config from DB
                Configuration alertsCfg = configurationService.readByKey(ALERTS_KEY);
                // Arrays.asList is fixed-size, hence the LinkedList copy that allows add and
                // remove; the value is split on commas without trimming.
                List<String> activeAlerts = alertsCfg == null || StringUtils.isBlank(alertsCfg.getValue()) ?
                        new LinkedList<>() : new LinkedList<>(Arrays.asList(alertsCfg.getValue().split(",")));


                if (AlertType.EVALUATION_RESTORED == type) {
                    if (watchDog.hasWatchedEndpoints()) {
                        return; //do not report if there are candidates
                    }
                    boolean removed = removeAndUpdateDb(alertsCfg, activeAlerts, AlertType.SERVICE_TIMEOUT);
                    // Evaluating the removal first makes both removals run even when the first
                    // succeeded. Trace: stored "SERVICE_TIMEOUT,EVALUATION_EXCEPTION" with no
                    // watched endpoints removes both, leaves an empty list and mails the restore;
                    // with "REMEDIATION_EXCEPTION" also stored the list is saved but no mail is
                    // sent.
                    removed = removeAndUpdateDb(alertsCfg, activeAlerts, AlertType.EVALUATION_EXCEPTION) || removed;
                    if(!removed || !activeAlerts.isEmpty()){
                        return; //do not report if there were no prev failures or there are still some
                    }
                } else if(AlertType.REMEDIATION_RESTORED == type) {
                    boolean removed = removeAndUpdateDb(alertsCfg, activeAlerts, AlertType.REMEDIATION_EXCEPTION);
                    if(!removed || !activeAlerts.isEmpty()){
                        return;//do not report if there were no prev failures or there are still some
                    }
                } else {
                    // A failure type already listed is skipped, so repeated timeouts from every
                    // watchdog pass yield one email until a restore clears it.
                    if(activeAlerts.contains(type.name())) {
                        return; //duplicate alert -> return (dont report again)
                    }
                    activeAlerts.add(type.name());
                    createOrUpdate(alertsCfg, activeAlerts);
                }
                SimpleMailMessage message = getMessage(type, text);
                message.setTo(convertRawEmailsToNormalizedArray(settings.getRawLogEmailsList()));
                mailService.sendSimpleMail(message);
            }
        } catch(Exception e) {
            log.error("Failed to send compliance policy alert", e);
        }

    }

    /**
     * Persists the list only when the name was present, and reports whether it was.
     */
    private boolean removeAndUpdateDb(Configuration alertsCfg, List<String> activeAlerts, AlertType alertType) {
        boolean removed = activeAlerts.remove(alertType.name());
        if(removed) {
            createOrUpdate(alertsCfg, activeAlerts);
        }
        return removed;
    }

    /**
     * Creates the entry when none was read, else updates it by id; an empty list is stored as an
     * empty string, which reads back as no active alerts.
     */
    private void createOrUpdate(Configuration alertsCfg, List<String> activeAlerts) {
        if(alertsCfg == null){
            configurationService.create(ALERTS_KEY, String.join(",", activeAlerts));
        } else {
            configurationService.update(alertsCfg.getId(), String.join(",", activeAlerts));
        }
    }

    /**
     * Exception templates are copied and their text used as a String.format pattern with details
     * as its one argument; timeout and restore messages are the injected instances with unchanged
     * text. A type with no case raises IllegalArgumentException, which reportAlert logs.
     */
    private SimpleMailMessage getMessage(AlertType type, String details) {
        SimpleMailMessage message = null;
        switch (type) {
        case EVALUATION_EXCEPTION:
            message = new SimpleMailMessage(complianceAlertEvalExceptMsg);
            message.setText(String.format(message.getText(), details));
            break;
        case REMEDIATION_EXCEPTION:
            message = new SimpleMailMessage(complianceAlertRemedExceptMsg);
            message.setText(String.format(message.getText(), details));
            break;
        case SERVICE_TIMEOUT:
            message = complianceAlertTimeoutMsg;
            //no param
            break;
        case EVALUATION_RESTORED:
        case REMEDIATION_RESTORED:
            message = complianceAlertRestoredMsg;
            //no param
            break;
        }
        if(message == null) {
            throw new IllegalArgumentException("Unknown alert type: " + type);
        }
        return message;
    }

    /**
     * When the normalized list fails validation the message gets an empty recipient array and is
     * still handed to the mail service.
     */
    private String[] convertRawEmailsToNormalizedArray(String rawLogEmailsList) {
        String normalizedEmailsList = emailValidatorUtils.normalizeRawEmails(rawLogEmailsList);
        if(!emailValidatorUtils.isListValid(normalizedEmailsList)) {
            return new String[]{};
        }
        return emailValidatorUtils.convertEmailsToArray(normalizedEmailsList);
    }



}
