/*
 * Runs a caller's code as the system user, which is fetched from SystemUserService and passed with
 * the code to UserLoginTemplate.invokeSecured.
 */
package com.branovia.event;

import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.users.services.SystemUserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AsyncContext {

    private final UserLoginTemplate loginTemplate;
    private final SystemUserService systemUserService;

    @Autowired
    public AsyncContext(UserLoginTemplate loginTemplate, SystemUserService systemUserService) {
        this.loginTemplate = loginTemplate;
        this.systemUserService = systemUserService;
    }

    /**
     * Run code as system user
     */
    public void runAsSystemUser(Runnable runnable) {
        // The lambda returns null to fit invokeSecured's value-returning callback, and the system
        // user is looked up again on every call.
        loginTemplate.invokeSecured(() -> {runnable.run();return null;}, systemUserService.readSystemUser());
    }
}
