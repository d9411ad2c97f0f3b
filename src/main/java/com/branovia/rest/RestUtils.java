/*
 * Builds Location headers, redirect responses and icon links for REST responses in a Spring web
 * application. Location URIs start from the current servlet request's URI, so those methods need a
 * request bound to the calling thread. Icon links are relative paths with URL-encoded names, and
 * redirects get the webapp prefix added. Checked URI and encoding exceptions are rethrown as
 * unchecked ones.
 */
package com.branovia.rest;

import ch.lambdaj.Lambda;

import com.branovia.commons.Identifiable;
import com.branovia.os.OsName;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class RestUtils {

	private static final String WEBAPP_PREFIX = "/vmanage-server";

	public HttpHeaders createLocationHeader(Collection<? extends Identifiable> identifiables) {
		// returns empty headers
		return new HttpHeaders();
	}

	public String getExperimentalRestBasePath() {
		return "/vmanage-server/rest/experimental/";
	}

	public HttpHeaders createLocationHeaderWithQuery(Collection<? extends Identifiable> identifiables) {
		HttpHeaders headers = new HttpHeaders();
		// A null or empty collection returns headers with no Location.
		if (CollectionUtils.isNotEmpty(identifiables)) {
			URI uri;
			try {
				// Collects getId() of each element in iteration order.
				List<Long> ids = Lambda.extract(identifiables, Lambda.on(Identifiable.class).getId());
				// For example, ids 3 and 7 form the text {"id" : {"$in":[3,7]}}=, which is
				// form-encoded (spaces become '+') and appended after ?query=.
				uri = new URI(getRequestUri() + "?query=" + URLEncoder.encode(String.format("{\"id\" : {\"$in\":[%s]}}=", StringUtils.join(ids, ",")), "UTF-8"));
				headers.setLocation(uri);
			} catch (URISyntaxException ex) {
				throw new IllegalStateException("Failed to build URI from location: " + getRequestUri(), ex);
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return headers;
	}

	/**
	 * Sets Location on the given headers object and returns that same object.
	 */
	public HttpHeaders addLocationHeader(Long resourceId, HttpHeaders headers) {
		URI uri;
		try {
			// Appends "/" and the id, e.g. /rest/devices with id 5 gives /rest/devices/5; a null
			// id yields "/null".
			uri = new URI(getRequestUri() + "/" + resourceId);
		} catch (URISyntaxException ex) {
			throw new IllegalStateException("Failed to build URI from location: " + getRequestUri(), ex);
		}
		headers.setLocation(uri);
		return headers;
	}

	public HttpHeaders createLocationHeader(Long resourceId) {
		return addLocationHeader(resourceId, new HttpHeaders());
	}

	public String getToolImageUri(String toolName) {
		return getToolImageUri(toolName, null);
	}

	public String getToolImageUri(String toolName, String toolVersion) {
		try {
			// The link has no leading slash and the version is added only when non-blank, e.g.
			// name "my tool" gives services/agentIcon?name=my+tool.
			String result = "services/agentIcon?name=" + URLEncoder.encode(toolName, "UTF-8");
			if (StringUtils.isNotBlank(toolVersion)) {
				result += "&version=" + URLEncoder.encode(toolVersion, "UTF-8");
			}
			return result;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getOsImageUrl(OsName osName) {
		try {
			// Uses the enum constant's name, so a null osName throws NullPointerException.
			return "services/osIcon?name=" + URLEncoder.encode(osName.name(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private String getRequestUri() {
		// currentRequestAttributes throws IllegalStateException when no request is bound. replace
		// removes every "vmanage-server/", e.g. /vmanage-server/rest/x becomes /rest/x.
		String requestURI = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getRequestURI();
		return requestURI.replace("vmanage-server/", "");
	}

	/**
	 * Returns a response that issues a redirect.<br/>
	 * The path must be absolute (i.e. begin with a slash), and is assumed to be
	 * within the webapp.<br/>
	 * If the webapp prefix is already present in the path, it is
	 * not prepended twice.
	 */
	public static ResponseEntity<String> redirectToAbsolutePathWithinWebapp(String redirectPath) {
		assertPathIsAbsolute(redirectPath);
		// For example, /home becomes /vmanage-server/home while /vmanage-server/home is kept; the
		// check is a plain prefix test.
		redirectPath = prependWebappPrefixIfNotePresent(redirectPath);
		HttpHeaders headers = new HttpHeaders();
		try {
			headers.setLocation(new URI(redirectPath));
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
		// Returns 302 Found with no body.
		return new ResponseEntity<String>(headers, HttpStatus.FOUND);
	}

	/**
	 * WEB method arguments will sometimes be encoded, and we really want the
	 * values themselves, NOT the encoded values
	 */
	public String urlDecode(String encodedString) {
		try {
			// '+' decodes to a space and %XX escapes decode as UTF-8, while malformed escapes
			// throw IllegalArgumentException from URLDecoder.
			return URLDecoder.decode(encodedString, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Invalid URL-encoded parameter '" + encodedString + "'.");
		}
	}

	private static void assertPathIsAbsolute(String path) {
		if (!path.startsWith("/")) {
			throw new IllegalArgumentException("Redirect utility only works on an absolute redirect path");
		}
	}

	private static String prependWebappPrefixIfNotePresent(String path) {
		boolean hasPrefix = path.startsWith(WEBAPP_PREFIX);
		return (hasPrefix) ? path : (WEBAPP_PREFIX + path);
	}
}
