/*
 * Spring Security failure handler for login attempts. It first lets the base class send the
 * configured failure response, then looks up the submitted user name and writes a WARN log entry.
 * An unknown name gets an entry naming it; an existing user gets a different entry plus a
 * published UserLoginEvent with success false for that user's id.
 */
package com.branovia.vmanage.server.security;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.users.services.NewUserService;
import com.branovia.model.AppUser;
import com.branovia.model.shared.LogLevel;
import com.branovia.vmanage.server.events.UserLoginEvent;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

public class LoginFailureHandler extends SimpleUrlAuthenticationFailureHandler {

    private static final String USERNAME = "username";
    @Autowired
    private LogService logService;
    @Autowired
    private NewUserService userService;
    @Autowired
    ApplicationEventPublisher eventPublisher;

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
                                        AuthenticationException exception) throws IOException, ServletException {
        // Runs first, so the failure response is produced before the lookup and logging below.
        super.onAuthenticationFailure(request, response, exception);
        String userName = request.getParameter(USERNAME);
        AppUser user = userService.readByUserName(userName);
        // An unknown name gets no event because there is no user id to attach; the submitted name
        // and the exception message go into the log details.
        if (user == null) {
            logService.log(LogLevel.WARN, Messages.message("logs_unsucessful_login_unknown_user_message", userName),
                    Messages.message("logs_unsucessful_login_unknown_user_details", userName, exception.getMessage()), null);
        } else {
            logService.log(LogLevel.WARN, Messages.message("logs_unsucessful_login_message"),
                    Messages.message("logs_unsucessful_login_details", userName, exception.getMessage()), null);
            eventPublisher.publishEvent(new UserLoginEvent(this, user.getId(), false));
        }
    }

}
