package com.branovia.management.discovery.ldap.services;

import com.branovia.core.ldap.utils.LdapSpringBeansContainer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the LDAP searches' static bean holder, so it is handed the application context it reads
 * the Active Directory utilities from.
 */
@Configuration
public class ActiveDirectoryDiscoveryConfiguration {

    @Bean
    public LdapSpringBeansContainer ldapSpringBeansContainer() {
        return LdapSpringBeansContainer.getInstance();
    }
}
