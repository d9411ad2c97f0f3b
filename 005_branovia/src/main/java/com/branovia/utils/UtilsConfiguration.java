package com.branovia.utils;

import org.apache.commons.validator.routines.EmailValidator;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Beans of the utilities that the old container declared: the e-mail validator EmailValidatorUtils uses and the
 * address validator TagImporterHelper uses.
 */
@Configuration
public class UtilsConfiguration {

    @Bean
    public EmailValidator emailValidator() {
        return EmailValidator.getInstance();
    }

    @Bean
    public InetAddressValidator inetAddressValidator() {
        return InetAddressValidator.getInstance();
    }
}
