package com.branovia.management.compliance.alert.services;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mail.SimpleMailMessage;

/**
 * Mail templates of the compliance alerts. The mail service sets the sender and the alert util the
 * recipients; in the exception templates %s takes the failure's details.
 */
@Configuration
public class ComplianceAlertMailConfiguration {

    @Bean
    public SimpleMailMessage complianceAlertEvalExceptMsg() {
        return message("Compliance evaluation failed", "The compliance policy evaluation failed: %s");
    }

    @Bean
    public SimpleMailMessage complianceAlertRemedExceptMsg() {
        return message("Compliance remediation failed", "The compliance policy remediation failed: %s");
    }

    @Bean
    public SimpleMailMessage complianceAlertTimeoutMsg() {
        return message("Compliance evaluation timeout", "Endpoints were not processed by the compliance policy evaluation in time.");
    }

    @Bean
    public SimpleMailMessage complianceAlertRestoredMsg() {
        return message("Compliance policy restored", "The compliance policy evaluation and remediation run without errors again.");
    }

    private static SimpleMailMessage message(String subject, String text) {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setSubject(subject);
        message.setText(text);
        return message;
    }
}
