/*
 * Takes a username and password token, binds to the directory as that user with that password,
 * then searches the user's entry over the same connection and returns it. Spring's base class then
 * passes that entry to loadUserAuthorities. The bind principal and search root follow from the
 * domain and base DN fixed at construction. The two setters decide how bind rejections are
 * reported and whether the socket trusts every certificate. Connection failures are retried in the
 * bind loop. Rejected binds are parsed for a sub-error code, logged, and optionally turned into
 * specific account exceptions.
 */
package com.branovia.core.ldap.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;

import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.ldap.ServiceUnavailableException;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.support.DefaultDirObjectFactory;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;
import org.springframework.security.ldap.authentication.AbstractLdapAuthenticationProvider;
import org.springframework.util.StringUtils;

/**
 * Authenticates against Active Directory by binding as {@code user@domain} (or the down-level DOMAIN-backslash-user)
 * and reading the user's entry (found by userPrincipalName, or by sAMAccountName for the down-level name) under the
 * configured base DN or, without one, under the domain's root DN. Unlike Spring Security's final ActiveDirectoryLdapAuthenticationProvider it
 * retries a bind that fails on the connection, can trust all server certificates, and reports an
 * unknown user as {@link UsernameNotFoundException} and an unreachable server as
 * {@link ServiceUnavailableException}.
 */
public class ModifiedActiveDirectoryLdapAuthenticationProvider extends AbstractLdapAuthenticationProvider {

    /**
     * Pulls the hex code after "data " from a bind error message; matches() needs the whole
     * message, which the leading and trailing .* allow. For a message containing "data 52e," group
     * 1 is 52e, which parses to INVALID_PASSWORD.
     */
    private static final Pattern SUB_ERROR_CODE = Pattern.compile(".*data\\s([0-9a-f]{3,4}).*");

    /**
     * Only five of these codes map to their own exception in raiseExceptionForErrorCode; the other
     * three, like unknown codes, end as bad credentials.
     */
    private static final int USERNAME_NOT_FOUND = 0x525;
    private static final int INVALID_PASSWORD = 0x52e;
    private static final int NOT_PERMITTED = 0x530;
    private static final int PASSWORD_EXPIRED = 0x532;
    private static final int ACCOUNT_DISABLED = 0x533;
    private static final int ACCOUNT_EXPIRED = 0x701;
    private static final int PASSWORD_NEEDS_RESET = 0x773;
    private static final int ACCOUNT_LOCKED = 0x775;

    /**
     * searchForUser fills {0}: user@domain names use the userPrincipalName filter, while
     * down-level names use the sAMAccountName filter with the part after the backslash.
     */
    private static final String SEARCH_FILTER = "(&(objectClass=user)(userPrincipalName={0}))";
    private static final String SAM_SEARCH_FILTER = "(&(objectClass=user)(sAMAccountName={0}))";

    /**
     * Lowercased so createBindPrincipal can compare it with a lowercased username; null when
     * blank, and usernames are then bound as typed.
     */
    private final String domain;
    /**
     * Base DN of every search. It is null only when both base DN and domain are blank, and the
     * root is then derived from each principal at search time.
     */
    private final String rootDn;
    private final String url;
    /**
     * Extra bind attempts after the first, never negative, so 2 means at most three connects.
     */
    private final int retries;
    /**
     * False until set; sub-error codes are then only logged and every rejected bind becomes bad
     * credentials.
     */
    private boolean convertSubErrorCodesToExceptions;
    private boolean sslTrustAll;

    /**
     * @param domain  the AD domain, appended to user names without one
     * @param url     the LDAP URL of the server
     * @param retries how many times a bind that failed on the connection is tried again
     * @param baseDn  where users are searched; blank means the domain's root DN
     */
    public ModifiedActiveDirectoryLdapAuthenticationProvider(String domain, String url, int retries, String baseDn) {
        // A blank domain becomes null, so the null checks in createBindPrincipal and the rootDn
        // line below cover both missing and blank domains.
        this.domain = StringUtils.hasText(domain) ? domain.toLowerCase() : null;
        this.url = url;
        // Negative counts are raised to zero, which means a single attempt.
        this.retries = Math.max(0, retries);
        // A non-blank base DN wins; otherwise domain corp.local gives dc=corp,dc=local.
        this.rootDn = StringUtils.hasText(baseDn) ? baseDn : (this.domain == null ? null : rootDnFromDomain(this.domain));
    }

    public void setConvertSubErrorCodesToExceptions(boolean convertSubErrorCodesToExceptions) {
        this.convertSubErrorCodesToExceptions = convertSubErrorCodesToExceptions;
    }

    public void setSslTrustAll(Boolean sslTrustAll) {
        // Boolean.TRUE.equals turns null into false instead of failing on unboxing.
        this.sslTrustAll = Boolean.TRUE.equals(sslTrustAll);
    }

    @Override
    protected DirContextOperations doAuthentication(UsernamePasswordAuthenticationToken auth) {
        String username = auth.getName();
        // The credentials must be a String; any other type fails this cast with
        // ClassCastException.
        String password = (String) auth.getCredentials();
        DirContext ctx = null;
        try {
            // bindAsUser already turns connection failures into ServiceUnavailableException and
            // rejected binds into account exceptions, so the catches below see only failures of
            // the search.
            ctx = bindAsUser(username, password);
            return searchForUser(ctx, username);
        } catch (CommunicationException e) {
            throw serviceUnavailable(e);
        } catch (NamingException e) {
            logger.error("Failed to locate directory entry for authenticated user: " + username, e);
            throw badCredentials(e);
        } finally {
            // Closes the user's bound context on every path, success included.
            LdapUtils.closeContext(ctx);
        }
    }

    /**
     * The groups the user is a direct member of (memberOf), by their common names.
     */
    @Override
    protected Collection<? extends GrantedAuthority> loadUserAuthorities(DirContextOperations userData, String username,
                                                                         String password) {
        // memberOf holds full group DNs; an entry without the attribute yields null here and ends
        // with no authorities.
        String[] groups = userData.getStringAttributes("memberOf");
        if (groups == null) {
            return AuthorityUtils.NO_AUTHORITIES;
        }
        ArrayList<GrantedAuthority> authorities = new ArrayList<>(groups.length);
        for (String group : groups) {
            // removeLast takes off the most specific RDN and getValue keeps its value:
            // CN=Admins,OU=Groups,DC=corp,DC=local becomes Admins.
            authorities.add(new SimpleGrantedAuthority(new DistinguishedName(group).removeLast().getValue()));
        }
        return authorities;
    }

    private DirContext bindAsUser(String username, String password) {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        // Uses the same principal rules as searchForUser, so bind and search agree on the name.
        String bindPrincipal = createBindPrincipal(username);
        env.put(Context.SECURITY_PRINCIPAL, bindPrincipal);
        env.put(Context.PROVIDER_URL, url);
        // Hashtable rejects null values, so a missing password is sent as an empty string.
        env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // Makes lookups return DirContextAdapter objects, which searchForSingleEntryInternal hands
        // back as DirContextOperations.
        env.put(Context.OBJECT_FACTORIES, DefaultDirObjectFactory.class.getName());
        // Returns these two attributes as byte arrays instead of decoded strings.
        env.put("java.naming.ldap.attributes.binary", "objectSID objectGUID");
        // The trusting socket factory is installed only for ldaps URLs and only once the setter
        // enabled it; plain ldap URLs keep the default factory.
        if (sslTrustAll && url.startsWith("ldaps://")) {
            env.put("java.naming.ldap.factory.socket", TrustAllSSLSocketFactory.class.getName());
        }
        int attempt = 0;
        while (true) {
            try {
                return new InitialLdapContext(env, null);
            } catch (CommunicationException e) {
                // The post-increment compares the old count: with retries 2 the first and second
                // failures retry, logged 1/2 and 2/2, and the third throws.
                if (attempt++ >= retries) {
                    throw serviceUnavailable(e);
                }
                // The loop connects again at once, with no pause between attempts.
                logger.debug("Bind to " + url + " failed on the connection, retrying (" + attempt + "/" + retries + ")");
            } catch (NamingException e) {
                // Rejected credentials and an unsupported bind go through sub-code handling, which
                // may throw a more specific exception first; otherwise bad credentials is thrown.
                if (e instanceof AuthenticationException || e instanceof OperationNotSupportedException) {
                    handleBindException(bindPrincipal, e);
                    throw badCredentials(e);
                }
                // Other naming errors become Spring LDAP runtime exceptions and leave the loop.
                throw LdapUtils.convertLdapException(e);
            }
        }
    }

    private DirContextOperations searchForUser(DirContext context, String username) throws NamingException {
        SearchControls searchControls = new SearchControls();
        // Subtree scope searches the whole tree under the root, not just its direct children.
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String bindPrincipal = createBindPrincipal(username);
        // Without a root DN the principal's domain decides the root, so a name without "@" fails
        // there with bad credentials.
        String searchRoot = rootDn != null ? rootDn : searchRootFromPrincipal(bindPrincipal);
        // -1 for user@domain, so substring(backslash + 1) below passes the whole principal; for
        // CORP-backslash-jdoe it is 4, and the sAMAccountName filter gets jdoe.
        int backslash = bindPrincipal.indexOf('\\');
        try {
            // The array's first value fills {0}; neither filter has another placeholder.
            return SpringSecurityLdapTemplate.searchForSingleEntryInternal(context, searchControls, searchRoot,
                    backslash < 0 ? SEARCH_FILTER : SAM_SEARCH_FILTER,
                    new Object[]{bindPrincipal.substring(backslash + 1), username});
        } catch (IncorrectResultSizeDataAccessException e) {
            // More than one match is rethrown unchanged; only zero matches is reported as an
            // unknown user.
            if (e.getActualSize() != 0) {
                throw e;
            }
            throw new UsernameNotFoundException("User " + username + " not found in directory.", e);
        }
    }

    private void handleBindException(String bindPrincipal, NamingException exception) {
        logger.debug("Authentication for " + bindPrincipal + " failed:" + exception);
        // A message without a recognisable code gives -1, so the method only logs and the caller
        // throws bad credentials.
        int subErrorCode = parseSubErrorCode(exception.getMessage());
        if (subErrorCode <= 0) {
            logger.debug("Failed to locate AD-specific sub-error code in message");
            return;
        }
        logger.info("Active Directory authentication failed: " + subCodeToLogMessage(subErrorCode));
        // With conversion on, raiseExceptionForErrorCode throws on every branch, so control never
        // returns to the caller's bad-credentials throw.
        if (convertSubErrorCodesToExceptions) {
            raiseExceptionForErrorCode(subErrorCode, exception);
        }
    }

    private int parseSubErrorCode(String message) {
        // A NamingException may carry no message; -1 then stands for no code.
        if (message == null) {
            return -1;
        }
        Matcher matcher = SUB_ERROR_CODE.matcher(message);
        if (matcher.matches()) {
            // Parsed as base 16 because the code is written in hex: 775 gives ACCOUNT_LOCKED.
            return Integer.parseInt(matcher.group(1), 16);
        }
        return -1;
    }

    private void raiseExceptionForErrorCode(int code, NamingException exception) {
        String message = subCodeToLogMessage(code);
        // INVALID_PASSWORD, NOT_PERMITTED, PASSWORD_NEEDS_RESET and unknown codes all reach the
        // default branch.
        switch (code) {
            case USERNAME_NOT_FOUND:
                throw new UsernameNotFoundException(message, exception);
            case PASSWORD_EXPIRED:
                throw new CredentialsExpiredException(message, exception);
            case ACCOUNT_DISABLED:
                throw new DisabledException(message, exception);
            case ACCOUNT_EXPIRED:
                throw new AccountExpiredException(message, exception);
            case ACCOUNT_LOCKED:
                throw new LockedException(message, exception);
            default:
                throw badCredentials(exception);
        }
    }

    private String subCodeToLogMessage(int code) {
        switch (code) {
            case USERNAME_NOT_FOUND:
                return "User was not found in directory";
            case INVALID_PASSWORD:
                return "Supplied password was invalid";
            case NOT_PERMITTED:
                return "User not permitted to logon at this time";
            case PASSWORD_EXPIRED:
                return "Password has expired";
            case ACCOUNT_DISABLED:
                return "Account is disabled";
            case ACCOUNT_EXPIRED:
                return "Account expired";
            case PASSWORD_NEEDS_RESET:
                return "User must reset password";
            case ACCOUNT_LOCKED:
                return "Account locked";
            default:
                // Unlisted codes are shown in hex, as they appeared in the message.
                return "Unknown (error code " + Integer.toHexString(code) + ")";
        }
    }

    private BadCredentialsException badCredentials(Throwable cause) {
        // Keeps the naming exception as the cause while the message stays the generic one.
        return (BadCredentialsException) badCredentials().initCause(cause);
    }

    private BadCredentialsException badCredentials() {
        // The message comes from the base class's message source under this key, with the literal
        // as fallback.
        return new BadCredentialsException(
                messages.getMessage("LdapAuthenticationProvider.badCredentials", "Bad credentials"));
    }

    private ServiceUnavailableException serviceUnavailable(CommunicationException cause) {
        // The JNDI exception carries the URL and the cause's text; Spring's unchecked
        // ServiceUnavailableException then wraps it.
        javax.naming.ServiceUnavailableException e = new javax.naming.ServiceUnavailableException(
                "LDAP server " + url + " is not reachable: " + cause.getMessage());
        e.setRootCause(cause);
        return new ServiceUnavailableException(e);
    }

    private String searchRootFromPrincipal(String bindPrincipal) {
        // lastIndexOf picks the part after the last "@" when a name contains more than one.
        int atChar = bindPrincipal.lastIndexOf('@');
        if (atChar < 0) {
            throw badCredentials();
        }
        return rootDnFromDomain(bindPrincipal.substring(atChar + 1));
    }

    private String rootDnFromDomain(String domain) {
        // Splits on dots and drops empty tokens, so each label becomes one dc= component in the
        // same order.
        String[] tokens = StringUtils.tokenizeToStringArray(domain, ".");
        StringBuilder root = new StringBuilder();
        for (String token : tokens) {
            if (root.length() > 0) {
                root.append(',');
            }
            root.append("dc=").append(token);
        }
        return root.toString();
    }

    private String createBindPrincipal(String username) {
        if (domain == null || username.contains("\\") || username.toLowerCase().endsWith(domain)) {
            return username;
        }
        return username + "@" + domain;
    }
}
