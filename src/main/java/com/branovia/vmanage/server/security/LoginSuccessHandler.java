/*
 * Spring Security success handler that runs the post-login steps in a fixed order. It first offers
 * the Azure migration redirect, then the patch governance redirect, then the base class's
 * target-URL handling; each later step sees a response an earlier step may have committed.
 * Afterwards it writes an AUDIT log entry unless the user is the system user, updates the user's
 * last login date and publishes a successful UserLoginEvent.
 */
package com.branovia.vmanage.server.security;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.users.services.NewUserService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.model.AppUser;
import com.branovia.model.shared.LogLevel;
import com.branovia.vmanage.server.events.UserLoginEvent;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;

public class LoginSuccessHandler extends SimpleUrlAuthenticationSuccessHandler {
    @Autowired
    private LogService logService;
    @Autowired
    private SystemUserService systemUserService;
    @Autowired
    private NewUserService userService;

    @Autowired
    AzureMigrateRedirector azureMigrateRedirector;

    @Autowired
    JetPatchRedirector jetPatchRedirector;

    @Autowired
    ApplicationEventPublisher eventPublisher;

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                        Authentication authentication) throws IOException, ServletException {

        makeCookiesSecureIfHttps(request);
        AppUser loggedInUser = getLoggedInUser(authentication);
        // Order matters: once the Azure redirect commits the response, the committed check in
        // JetPatchRedirector stops a second redirect.
        azureMigrateRedirector.redirectToAzureWorkflowIfNeeded(request, response, getRedirectStrategy(), loggedInUser);
        jetPatchRedirector.redirectToJetPatchIfNeeded(request, response, getRedirectStrategy(), loggedInUser);
        // Called after the custom redirectors. JetPatchRedirector redirects any uncommitted
        // response, so by this point the base class finds the response committed and skips its own
        // redirect, but it still clears the session's authentication attributes.
        super.onAuthenticationSuccess(request, response, authentication);
        AppUser systemUser = systemUserService.readSystemUser();
        // Compared with equals, so logins by the system user leave no audit entry.
        if (!systemUser.equals(loggedInUser)) {
            logService.log(LogLevel.AUDIT, Messages.message("logs_logged_in_message"), Messages.message("logs_logged_in_details"), loggedInUser);
        }
        userService.updateLastLoginDate(loggedInUser.getId());
        // The event carries the user id and true for a successful login, the counterpart of the
        // false sent by LoginFailureHandler.
        eventPublisher.publishEvent(new UserLoginEvent(this, loggedInUser.getId(), true));
    }

    private AppUser getLoggedInUser(Authentication authentication) {
        if (authentication == null) {
            return null;
        }
        // Principals of any other type yield null.
        if (!(authentication.getPrincipal() instanceof AppUser)) {
            return null;
        }
        return (AppUser)authentication.getPrincipal();
    }

    private void makeCookiesSecureIfHttps(HttpServletRequest request) {
        if (isHttps(request)) {

        }
    }

    private boolean isHttps(HttpServletRequest request) {
        // Direct TLS shows up as the request scheme.
        if ("https".equals(request.getScheme())) {
            return true;
        }

        // Behind a proxy that terminates TLS, the original scheme arrives in this header instead.
        String forwardedProto = request.getHeader("X-Forwarded-Proto");
        if ("https".equals(forwardedProto)) {
            return true;
        }

        return false;
    }
}
