package com.branovia.vmanage.server.security;

import com.branovia.core.authorization.services.LdapAuthenticationProvider;
import com.branovia.core.authorization.services.LdapAuthenticationProviderImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * The password encoder of local users, the LDAP login provider and the @PreAuthorize checks of
 * service methods, used by the user services as well as by the web security configuration. Methods
 * marked only @PermitAll stay unchecked: start-up work calls them before anyone is logged in (the
 * system user is read that way).
 */
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityBeansConfiguration {

    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    @Bean
    public LdapAuthenticationProvider ldapAuthenticationProvider() {
        return new LdapAuthenticationProviderImpl();
    }
}
