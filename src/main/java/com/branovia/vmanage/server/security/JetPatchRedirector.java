/*
 * Redirects to the patch governance endpoint management page whenever the response is still
 * uncommitted, using the RedirectStrategy supplied by the caller.
 */
package com.branovia.vmanage.server.security;

import com.branovia.model.AppUser;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.RedirectStrategy;
import org.springframework.stereotype.Component;

@Component
public class JetPatchRedirector {
    private static final String JET_PATCH_URL_PATH = "/patch-governance/#/endpoints/management";

    public void redirectToJetPatchIfNeeded(HttpServletRequest request, HttpServletResponse response, RedirectStrategy redirectStrategy, AppUser loggedInUser) throws IOException {
        if (shouldRedirect(response)) {
            redirect(request, response, redirectStrategy);
        }
    }

    private boolean shouldRedirect(HttpServletResponse response) {
        // This is the only guard: any uncommitted response is redirected.
        if (response.isCommitted()) {
            return false;
        }

        return true;
    }

    private void redirect(HttpServletRequest request, HttpServletResponse response, RedirectStrategy redirectStrategy) throws IOException {
        redirectStrategy.sendRedirect(request, response, JET_PATCH_URL_PATH);
    }

}
