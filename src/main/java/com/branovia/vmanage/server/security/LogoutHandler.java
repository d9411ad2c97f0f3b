/*
 * Logout success handler that finishes the logout response and writes an AUDIT entry for the user
 * who logged out. Requests whose Referer contains /patch-governance/ get a plain 200 status
 * instead of the base class's redirect; all others are redirected as configured. The audit entry
 * is skipped when there is no authentication, the principal is not an AppUser, or the principal
 * equals the system user.
 */
package com.branovia.vmanage.server.security;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.model.AppUser;
import com.branovia.model.shared.LogLevel;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;

public class LogoutHandler extends SimpleUrlLogoutSuccessHandler {
    @Autowired
    private LogService logService;
    @Autowired
    private SystemUserService systemUserService;

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication)
            throws IOException, ServletException {
        String referer = request.getHeader("Referer");
        // A missing Referer header falls through to the normal redirect.
        if (referer != null && referer.contains("/patch-governance/")) {
            response.setStatus(200);
        } else {
            super.onLogoutSuccess(request, response, authentication);
        }
        // The instanceof check comes first, so the cast below cannot fail.
        if (authentication != null && authentication.getPrincipal() instanceof AppUser
                && !systemUserService.readSystemUser().equals(authentication.getPrincipal())) {
            AppUser user = (AppUser)authentication.getPrincipal();
            logService.log(LogLevel.AUDIT, Messages.message("logs_logged_out_message"), Messages.message("logs_logged_out_details"), user);
        }
    }
}
