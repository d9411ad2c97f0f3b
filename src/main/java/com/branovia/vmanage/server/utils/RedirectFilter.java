/*
 * Servlet filter that sends requests to the index page when the legacy agent flag is set and the
 * URI mentions "patch-governance". All other requests continue down the chain.
 */
package com.branovia.vmanage.server.utils;

import com.branovia.properties.BranoviaProperties;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.GenericFilterBean;

@Component
public class RedirectFilter extends GenericFilterBean {

	@Autowired
	private BranoviaProperties branoviaProperties;


	/**
	 * Replaces the injected field with the bean from the root web application context, so the
	 * properties are available when the container initializes the filter.
	 */
	@Override
	protected void initFilterBean() {
		WebApplicationContext webApplicationContext = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
		branoviaProperties = webApplicationContext.getBean(BranoviaProperties.class);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		if (branoviaProperties.isLegacyJetAgentEnabled()) {
			// The cast assumes an HTTP request; it runs only while the flag is on.
			String requestURI = ((HttpServletRequest) request).getRequestURI();
			// Plain substring match, so the text anywhere in the path, such as
			// "/api/patch-governance/x", triggers the redirect.
			if (requestURI.contains("patch-governance")) {
				((HttpServletResponse) response).sendRedirect("/vmanage-server/index.html");
				// Returning here keeps the chain from running after the redirect has been sent.
				return;
			}
		}
		chain.doFilter(request, response);
	}
}
