/*
 * Periodically runs automatic compliance remediation as the system user, when the settings enable
 * it and the system reports itself ready. The work is delegated to the remediation helper, whose
 * returned count is only logged. The outcome is sent as an alert: a restored alert after each
 * successful run, and after a failure an exception alert carrying the error message.
 */
package com.branovia.management.compliance.remediation.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.config.SystemIsReadyFlag;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.management.compliance.alert.services.AlertType;
import com.branovia.management.compliance.alert.services.ComplianceAlertEmailUtil;
import com.branovia.management.compliance.remediation.utils.ComplianceRemediationHelper;
import com.branovia.management.settings.services.SettingsService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
class ComplianceRemediationJob {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private static final long DEFAULT_DELAY = 10000L;

    @Autowired
    private UserLoginTemplate loginTemplate;
    @Autowired
    private SystemUserService systemUserService;

    @Autowired
    private ComplianceRemediationHelper complianceRemediationHelper;

    @Autowired
    private SettingsService settingsService;


    @Autowired
    private ComplianceAlertEmailUtil alertEmailUtil;


    @Measure
    @Scheduled(fixedDelayString = "${compliance.remediation.delay:" + DEFAULT_DELAY + "}")
    public void run() {
        // Both guards return silently, so a disabled or not-yet-ready system sends no alert of
        // either kind.
        if (!settingsService.getSProperties().isEnablePolicyAutomaticRemediation()) {
            return;
        }

        if (!SystemIsReadyFlag.isReady()) {
            return;
        }

        logger.debug("Triggering compliance remediation");
        try {
            long numberOfExceptionsToBeRemediated = loginTemplate.invokeSecured(new UserLoginTemplate.SecurityTemplateCallback<Long>() {
                @Override
                public Long doSecured() {
                    return complianceRemediationHelper.remediate();
                }
            }, systemUserService.readSystemUser());

            if (logger.isDebugEnabled()) {
                logger.debug("Compliance remediation completed.  " + (numberOfExceptionsToBeRemediated == 0 ? "No" : numberOfExceptionsToBeRemediated + " exceptions will be remediated."));
            }
            alertEmailUtil.reportAlert(AlertType.REMEDIATION_RESTORED, "Compliance remediation is OK");
        } catch (Exception ex) {
            logger.error("Compliance remediation failed", ex);
            alertEmailUtil.reportAlert(AlertType.REMEDIATION_EXCEPTION, ex.getMessage());
        }
    }

}
