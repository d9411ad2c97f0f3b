/*
 * Starts licence key issuing whenever the Spring application context is refreshed, handing all the
 * work to the injected initializer service.
 */
package com.branovia.licence.management.init;

import com.branovia.licence.management.service.LicenceKeyInitializerService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class LicenceKeyInitializer {
    @Autowired
    private LicenceKeyInitializerService licenceKeyInitializerService;

    @EventListener(classes = {ContextRefreshedEvent.class})
    public void initializeLicence() {
        // A refresh can fire more than once, so a repeat call is fine: the service only writes
        // when the key file is missing or empty.
        licenceKeyInitializerService.issueLicenceKey();
    }
}
