/*
 * Runs LDAP searches through JNDI and turns each hit into a T with the given LdapSearch. init,
 * called by the public constructors or by the builder, builds a paged-results control from
 * pageSize, opens one LdapContext on a URL and base DN derived from the LdapServer, and installs
 * the controls on it. retrieveData calls readFoundObjects, which loops over runSearch and
 * readResultsPage and, when all pages are wanted, feeds the server's cookie into the next
 * request's controls.
 */
package com.branovia.core.ldap.utils;

import com.branovia.core.ldap.entities.LdapSearch;
import com.branovia.core.ldap.entities.TrustAllSSLSocketFactory;
import com.branovia.model.LdapServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.support.DefaultDirObjectFactory;

/**
 * LDAP Search Runner builds the context to be used by the LDAP search
 * Not thread safe
 *
 */
public class LdapSearchRunner<T> implements AutoCloseable{

	private static final Logger LOGGER = LoggerFactory.getLogger(LdapSearchRunner.class);

	private static final String FOLLOW_REFERRAL_ENV = "follow";
	private static final String IGNORE_REFERRAL_ENV = "ignore";
	// TODO - consider making default value TRUE
	private boolean followReferrals;
	
	/**
	 * Controls sent with searches on the context; init replaces them with a single paged-results
	 * control whenever pageSize is nonzero, so controls given through setRequestControls survive
	 * only with page size 0.
	 */
	private Control[] requestControls = null;
	
	private LdapContext ctx;
	
	/**
	 * When true, readFoundObjects runs one search and never reads or sends a cookie, so at most
	 * one page is returned; the public constructors set it to true.
	 */
	private boolean limitToOnePage;
	
	private int pageSize = 0;

	/**
	 * Base DN appended to the provider URL; when blank, getDcFor derives it from the domain and
	 * stores the result here.
	 */
	private String baseDn = null;
	
	/**
	 * Used by the builder, which sets fields through the setters and then calls init; until init
	 * runs, ctx is null.
	 */
	LdapSearchRunner(){}

	public LdapSearchRunner(LdapServer server, String password, int limit, boolean followReferrals) {
		this(server, password, limit, followReferrals, null);
	}

	/**
	 * Fields are set before init because init reads pageSize for the paged-results control and
	 * baseDn for the provider URL; limit becomes the page size.
	 */
	public LdapSearchRunner(LdapServer server, String password, int limit, boolean followReferrals, String baseDn) {
		this.followReferrals = followReferrals;
		this.limitToOnePage = true;
		this.pageSize = limit;
		this.baseDn = baseDn;
		init(server, password);
	}

	public void setFollowReferrals(boolean followReferrals) {
		this.followReferrals = followReferrals;
	}

	public void setRequestControls(Control[] requestControls) {
		this.requestControls = requestControls;
	}

	public void setLimitToOnePage(boolean limitToOnePage) {
		this.limitToOnePage = limitToOnePage;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setBaseDn(String baseDn) {
		this.baseDn = baseDn;
	}

	/**
	 * The controls are built, then the context is opened, then the controls are installed on it. A
	 * NamingException while connecting becomes an IllegalArgumentException naming the server.
	 */
	LdapSearchRunner<T> init(LdapServer server, String password) {
		initPageSizeRequestControl();
		try {
			Hashtable<String, String> ldapContextEnv = prepareContextVariables(server, password);
			ctx = new InitialLdapContext(ldapContextEnv, null);
		} catch (NamingException e) {
			throw new IllegalArgumentException("Could not access " + server + ".  Reason: " + e.getMessage(), e);
		}
		// Set request controls
		prepareSearchContext();
		return this;
	}

	public List<T> retrieveData(LdapSearch<T> search) {
		return readFoundObjects(search, ctx, null);
	}

	/**
	 * The overload without attributes passes null, so runSearch uses a subtree search that returns
	 * all attributes.
	 */
	public List<T> retrieveData(LdapSearch<T> search, String[] attributes) {
		SearchControls sc = new SearchControls();
		// Get attribute
		sc.setReturningAttributes(attributes);
		// Search the whole subtree
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		return readFoundObjects(search, ctx, sc);
	}

	@Override
	public void close() {
		try {
			ctx.close();
		} catch (NamingException e) {
			LOGGER.error("Failed to close LDAP search context", e);
		}
	}

	private void initPageSizeRequestControl() {
		if (pageSize == 0) {
			return;
		}
		// Request the paged results control
		try {
			// Non-critical paged results control
			PagedResultsControl pagedResultsControl = new PagedResultsControl(pageSize, false);
			requestControls = new Control[] {pagedResultsControl};
		} catch (IOException e) {
			throw new RuntimeException("Failed to establish LDAP context", e);
		}
	}

	private void prepareSearchContext() {
		try {
			if (requestControls != null) {
				ctx.setRequestControls(requestControls);
			}
		} catch (NamingException e) {
			throw new RuntimeException("Failed to establish LDAP context", e);
		}
	}

	private Hashtable<String, String> prepareContextVariables(LdapServer server, String password) {
		// Picks a host from the server's host list through ActiveDirectoryUtils, fetched from the
		// Spring bean container.
		String availableHost = LdapSpringBeansContainer.getInstance().getActiveDirectoryUtils()
				.availabilityTest(server.getHosts(), ActiveDirectoryUtils.portOrDefault(server.getPort(), server.getSsl()));

		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
	    env.put(Context.OBJECT_FACTORIES, DefaultDirObjectFactory.class.getName());

	    String dc = getDcFor(server);

		// Because the base DN from getDcFor is appended here, searches with the empty name in
		// runSearch start at that DN.
		env.put(Context.PROVIDER_URL, LdapSpringBeansContainer.getInstance().getActiveDirectoryUtils()
		        .buildLdapUrl(availableHost, server.getDomain(), server.getPort(), server.getSsl())+dc);

		env.put(Context.SECURITY_PRINCIPAL, server.getUserName());
		env.put(Context.SECURITY_CREDENTIALS,password);
		
		// readFoundObjects tolerates a PartialResultException only when this is set to ignore.
		env.put(Context.REFERRAL, toFollowReferralEnvValue(followReferrals));
		
		env.put("java.naming.ldap.attributes.binary", "objectSID objectGUID");
		
		// When SSL is used and the server is configured to trust all certificates,
		// set the trusting socket factory
		if(Boolean.TRUE.equals(server.getSsl()) && Boolean.TRUE.equals(server.getSslTrustAll())){
		    // Boolean.TRUE.equals treats a null ssl or sslTrustAll flag as false, so this factory
		    // is set only when both are true.
		    env.put("java.naming.ldap.factory.socket", TrustAllSSLSocketFactory.class.getName());
		}

		return env;
	}

	private static String toFollowReferralEnvValue(boolean followReferrals) {
		return followReferrals ? FOLLOW_REFERRAL_ENV : IGNORE_REFERRAL_ENV; 
	}
	
	/**
	 * A set baseDn is URL-encoded with spaces as %20 instead of +, so OU=Sales Team becomes
	 * OU%3DSales%20Team. Otherwise the domain is split on dots, so corp.example.com gives
	 * dc=corp,dc=example,dc=com, which is also stored in baseDn unencoded.
	 */
	private String getDcFor(LdapServer server){

		if (!StringUtils.isBlank(baseDn)) {
			try {
				return URLEncoder.encode(baseDn, StandardCharsets.UTF_8.toString()).replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				return baseDn;
			}
		}

		StringBuilder dc = new StringBuilder();
		String[] domainParts =  server.getDomain().split("\\.");

		for (String element : domainParts) {
			 if (dc.length() > 0) {
		      	dc.append(",");
		     }
            dc.append("dc=").append(element);
		}
		baseDn = dc.toString();
		return baseDn;
	}

	/**
	 * With limitToOnePage the cookie stays null and the loop runs once. Otherwise each pass reads
	 * the response cookie and reinstalls the paged control with it, until extractCookie returns
	 * null. NamingException and IOException become RuntimeException.
	 */
	private List<T> readFoundObjects(LdapSearch<T> search, LdapContext searchContext,
			SearchControls searchControls) {
		// Holds the retrieved objects
		final List<T> retrievedObjects = new ArrayList<T>();
		byte[] cookie = null;
		NamingEnumeration<SearchResult> resultsPage = null;
		try {
			do {				
				resultsPage = runSearch(search, searchContext, searchControls);
				try {
					readResultsPage(search, retrievedObjects, resultsPage);
				} catch (PartialResultException e) {
					// A partial result is only an error when referrals are followed
					if(followReferrals){
						throw new RuntimeException(
								"Failed to read all LDAP search results", e);
					}
				}
				// Also reached after a tolerated partial result, so objects read before the
				// exception are kept and paging continues.
				if (!limitToOnePage) {
					cookie = extractCookie();
					resetPageResultsControls(cookie);
				}
			} while (cookie != null);

		} catch (NamingException e) {
			throw new RuntimeException("Failed to read all LDAP search results", e);
		} catch (IOException e) {
			throw new RuntimeException("Failed to set page request control", e);
		}
		finally {
			close(resultsPage);
		}
		return retrievedObjects;
	}

	/**
	 * Keeps the array's order and every other control, swapping each PagedResultsControl for a
	 * critical one carrying the cookie; with no request controls nothing changes.
	 */
	private void resetPageResultsControls(byte[] cookie) throws IOException, NamingException {
		// Re-activate paged results
		Control[] oldControls = ctx.getRequestControls();
		if (oldControls == null) {
			return;
		}
		Control[] newControls = new Control[oldControls.length];
		for (int i = 0; i < oldControls.length; i++) {
			if (oldControls[i] instanceof PagedResultsControl) {
				newControls[i] = new PagedResultsControl(pageSize, cookie, Control.CRITICAL);
			} else {
				newControls[i] = oldControls[i];
			}
		}
		ctx.setRequestControls(newControls);
	}

	/**
	 * Searches below the context's base DN using the filter from the LdapSearch; a NamingException
	 * becomes a RuntimeException.
	 */
	private NamingEnumeration<SearchResult> runSearch(LdapSearch<T> search, LdapContext ctx,
			SearchControls searchControls) {
		if(searchControls == null){
			// Create the search controls
			searchControls = new SearchControls();
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		}

		// Specify the attribute to search upon
		String searchFilter = search.getSearchFilter();
		NamingEnumeration<SearchResult> resultsPage;
		try {
			LOGGER.debug("Searching for: " + searchFilter);
			resultsPage = ctx.search("", searchFilter, searchControls);
		} catch (NamingException e) {
			throw new RuntimeException("Failed to establish LDAP context", e);
		}
		return resultsPage;
	}

	/**
	 * A null from toResult drops that entry and is not counted; a PartialResultException thrown
	 * while iterating reaches readFoundObjects.
	 */
	private int readResultsPage(LdapSearch<T> search, List<T> retrievedObjects,
			NamingEnumeration<SearchResult> resultsPage) throws NamingException {
		if (resultsPage == null) {
			return 0;
		}
		int resultCount = 0;
		// Loop through the search results
		while (resultsPage.hasMore()) {
			SearchResult searchResult = resultsPage.next();
			Attributes attributes = searchResult.getAttributes();

			T resultObject = search.toResult(attributes);
			if (resultObject != null) {
				retrievedObjects.add(resultObject);
				resultCount++;
			}
		}
		return resultCount;
	}

	/**
	 * If several paged-results responses appear, the last one's cookie wins; none gives null,
	 * which ends paging.
	 */
	private byte[] extractCookie() throws NamingException {
		byte[] ckie = null;
		Control[] controls = ctx.getResponseControls();
		if (controls != null) {
			for (int i = 0; i < controls.length; i++) {
				if (controls[i] instanceof PagedResultsResponseControl) {
					PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
					ckie = prrc.getCookie();
				}
			}
		}
		return ckie;
	}

	/**
	 * Does nothing for a null enumeration or when all pages were fetched; a NamingException on
	 * close is only logged.
	 */
	private void close(NamingEnumeration<SearchResult> resultsPage) {
		if (resultsPage == null) {
			return;
		}
		if (!limitToOnePage) {
			return;
		}
		try {
			resultsPage.close();
		} catch (NamingException e) {
			LOGGER.error("Failed to close LDAP search results", e);
		}
	}
}
