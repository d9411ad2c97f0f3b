/*
 * RedirectStrategy that sends users who have not accepted the license to an acceptance page,
 * carrying the intended target as a next query parameter. Users who have accepted are handed to
 * the fallback strategy. Both acceptLicenseUrl and fallbackStrategy come from setters and must be
 * set before the first redirect, and the logged-in user is read from AuthorizationService on every
 * call.
 */
package com.branovia.vmanage.server.security;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.model.AppUser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.RedirectStrategy;

public class RedirectStrategyWithLicenseAcceptanceCheck implements RedirectStrategy {
    private RedirectStrategy fallbackStrategy;

    @Autowired
    private AuthorizationService authService;
    private String acceptLicenseUrl;

    @Override
    public void sendRedirect(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
        AppUser user = authService.readLoggedInUser();
        if (user.isLicenseAccepted()) {
            fallbackStrategy.sendRedirect(request, response, url);
        } else {
            redirectToAcceptLicense(response, url);
        }
    }

    private void redirectToAcceptLicense(HttpServletResponse response, String nextUrl) throws IOException {
        String rawRedirectUrl = getAcceptLicenseUrlWithNext(nextUrl);
        // Per the servlet API, encodeRedirectURL may add the session id when the client does not
        // use cookies.
        String encodedRedirectUrl = response.encodeRedirectURL(rawRedirectUrl);
        response.sendRedirect(encodedRedirectUrl);
    }

    private String getAcceptLicenseUrlWithNext(String nextUrl) throws UnsupportedEncodingException {
        String rawRedirectUrl = acceptLicenseUrl;
        // A null or empty target leaves the acceptance URL unchanged.
        if (!StringUtils.isEmpty(nextUrl)) {
            rawRedirectUrl = appendUri(rawRedirectUrl, "next=" + nextUrl).toString();
        }
        return rawRedirectUrl;
    }

    public void setAcceptLicenseUrl(String acceptLicenseUrl) {
        this.acceptLicenseUrl = acceptLicenseUrl;
    }

    public void setFallbackStrategy(RedirectStrategy fallbackStrategy) {
        this.fallbackStrategy = fallbackStrategy;
    }

    /**
     * Example: appending next=/home to /license?lang=en gives /license?lang=en&next=/home, and
     * appending it to /license gives /license?next=/home. A malformed base URI surfaces as an
     * unchecked RuntimeException.
     */
    public static URI appendUri(String uri, String appendQuery) {
        try {
            return doAppendUri(uri, appendQuery);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    private static URI doAppendUri(String uri, String appendQuery) throws URISyntaxException {
        URI oldUri = new URI(uri);

        String newQuery = oldUri.getQuery();
        if (newQuery == null) {
            newQuery = appendQuery;
        } else {
            newQuery += "&" + appendQuery;
        }

        // The multi-argument URI constructor quotes characters that are illegal in each component,
        // and it keeps the original scheme, authority, path and fragment around the new query.
        URI newUri = new URI(oldUri.getScheme(), oldUri.getAuthority(),
                oldUri.getPath(), newQuery, oldUri.getFragment());

        return newUri;
    }
}
