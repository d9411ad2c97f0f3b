package com.branovia.vmanage.server.utils;

import com.branovia.config.SystemIsReadyFlag;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

/**
 * A servlet filter which verifies that the server finished startup initialization
 * routines and is ready to answer requests.
 * If the server is not ready yet, rejects all non-HTTP requests, but HTTP requests
 * are only rejected if they are vlink requests.
 */
@Component
public class SystemReadyServletFilter extends GenericFilterBean {

	private static final Logger logger = LoggerFactory.getLogger(SystemReadyServletFilter.class);

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// A non-vlink HTTP request always passes, even before the server is ready. Vlink HTTP
		// requests and non-HTTP requests pass only once the ready flag is set.
		if ((isHttp(request) && !vlink((HttpServletRequest) request))
				|| SystemIsReadyFlag.isReady()) {
			chain.doFilter(request, response);
		} else {
			handleSystemNotReady(request, response);
		}
	}

	/*
   A relaxed way to verify vlink relates to /vlink directory anywhere within the request.
	 */
	private boolean vlink(HttpServletRequest httpServletRequest) {
		// The full URL, including the host part, is searched. A path ending in "/vlink" with no
		// trailing slash does not match.
		String url = httpServletRequest.getRequestURL().toString();
		return url.contains("/vlink/");
	}

	private static void handleSystemNotReady(ServletRequest req, ServletResponse resp) throws IOException {
		if (isHttp(req)) {
			handleSystemNotReadyHttp(req, resp);
		} else {
			handleSystemNotReadyNonHttp();
		}
	}


	private static boolean isHttp(ServletRequest req) {
		return req instanceof HttpServletRequest;
	}

	/**
	 * Only a warning is logged. The chain is not called and the response is left untouched.
	 */
	private static void handleSystemNotReadyNonHttp() {
		logger.warn("Rejecting non-HTTP request as server is still not initialized");
	}

	/**
	 * Respond with SERVICE UNAVAILABLE to HTTP requests.
	 */
	private static void handleSystemNotReadyHttp(ServletRequest req, ServletResponse resp) throws IOException {
		HttpServletRequest httpRequest = (HttpServletRequest) req;
		HttpServletResponse httpResponse = (HttpServletResponse) resp;
		logger.warn("Rejecting request which arrived while server is still not initialized: {}", httpRequest.getRequestURI());
		httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
	}

}
