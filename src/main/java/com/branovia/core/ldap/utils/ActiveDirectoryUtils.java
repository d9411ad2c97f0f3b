/*
 * Provides Active Directory connection helpers: probing hosts for reachability, authenticating a
 * principal against a server, building LDAP URLs, and reading SID and string attributes from JNDI
 * results. Authentication first runs the availability test to pick a reachable host. It then
 * builds an ldap or ldaps URL for that host and hands the token to
 * ModifiedActiveDirectoryLdapAuthenticationProvider, translating its main failures into localized
 * IllegalArgumentExceptions. Port defaults depend only on the SSL flag: 636 when it is true, 389
 * otherwise, including when it is null.
 */
package com.branovia.core.ldap.utils;

import com.branovia.core.ldap.entities.LdapUserDetailsContextMapper;
import com.branovia.core.ldap.entities.ModifiedActiveDirectoryLdapAuthenticationProvider;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.LdapServer;
import com.branovia.properties.BranoviaProperties;
import com.unboundid.ldap.sdk.FailoverServerSet;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;

import java.security.Principal;
import java.util.Arrays;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.ServiceUnavailableException;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

@Component
public class ActiveDirectoryUtils
{
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private static final int DEFAULT_NOT_SECURED_PORT = 389;
    private static final int DEFAULT_SECURED_PORT = 636;
    /**
     * Template options. Every availabilityTest call works on its own duplicate, so settings made
     * by one call do not carry over to another.
     */
    private final LDAPConnectionOptions failoverConnectionOptions = new LDAPConnectionOptions();
    /**
     * A JVM system property consulted only when the caller passes no explicit choice. It is read
     * with Boolean.parseBoolean, so any value other than a case-insensitive true means false.
     */
    public static final String USE_CONCURRENT_SOCKET_FACTORY_PROP = "jetPatch.ldap.useConcurrentSocketFactory";

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private SecureStringService secureStringService;

    /**
     * Checks if at least one of the provided LDAP servers is available and returns it
     *
     * @param hosts the hosts to check
     * @param port        the configured port
     * @return the address of the one that is available, or null if no hosts were provided
     */
    public String availabilityTest(List<String> hosts, int port)
    {
        return availabilityTest(hosts, port, null);
    }

    /**
     * Checks if at least one of the provided LDAP servers is available and returns it
     *
     * @param hosts the hosts to check
     * @param port the configured port
     * @param useConcurrentSocketFactory allow explicit override when possible
     * @return the address of the one that is available, or null if no hosts were provided
     */
    public String availabilityTest(List<String> hosts, int port, Boolean useConcurrentSocketFactory)
    {
        String result = null;
        // A null or empty host list skips the probe and returns null without contacting anything.
        if (CollectionUtils.isNotEmpty(hosts))
        {
            String[] hostsArray = hosts.toArray(new String[0]);
            // FailoverServerSet needs one port per host, so the single port is repeated; for
            // example, hosts dc1 and dc2 with port 636 get ports 636 and 636.
            int[] portsArray = new int[hosts.size()];
            Arrays.fill(portsArray, port);
            LDAPConnectionOptions connectionOptions = failoverConnectionOptions.duplicate();
            // Bounds how long each host is tried before moving on to the next.
            connectionOptions.setConnectTimeoutMillis(branoviaProperties.getLdapFailoverTimeoutMs());

            // Precedence is the explicit argument, then the system property, otherwise whatever
            // the duplicated options already hold.
            if (useConcurrentSocketFactory != null)
            {
                connectionOptions.setAllowConcurrentSocketFactoryUse(useConcurrentSocketFactory);
            }
            else
            {
                String propValue = System.getProperty(USE_CONCURRENT_SOCKET_FACTORY_PROP);
                if (propValue != null)
                {
                    connectionOptions.setAllowConcurrentSocketFactoryUse(Boolean.parseBoolean(propValue));
                }
            }
            FailoverServerSet failoverServerSet =
                    new FailoverServerSet(hostsArray, portsArray, connectionOptions);
            try
            {
                // FailoverServerSet tries the hosts in the given order and connects to the first
                // that accepts. Only the connected address is needed, so the connection is closed
                // at once.
                LDAPConnection ldapConnection = failoverServerSet.getConnection();
                result = ldapConnection.getConnectedAddress();
                ldapConnection.close();
                if (logger.isDebugEnabled())
                {
                    logger.debug("Availability test on " + hosts + " resulted with " + result);
                }
            }
            catch (LDAPException e)
            {
                if (logger.isInfoEnabled())
                {
                    logger.info(
                            "Availability test on hosts " + hosts + " on port " + port + " had failed since " +
                                    e.getMessage());
                }
                System.out.println(
                        "Availability test on hosts " + hosts + " on port " + port + " had failed since " +
                                e.getMessage());
                // Callers see only a localized IllegalArgumentException; the LDAPException text
                // goes to the log and standard output.
                throw new IllegalArgumentException(Messages.message("ldap_not_available", new String[0]));
            }

        }
        return result;
    }

    /**
     * Authenticates the server's own bind account with its decrypted stored password. The
     * principal name is read from the server through the method reference each time getName is
     * called.
     */
    public Authentication authenticate(final LdapServer server)
    {
        String password = secureStringService.read(server.getPassword());
        UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken((Principal) server::getUserName, password);

        return authenticate(server, authentication);
    }

    /**
     * Unlike the explicit-credentials overload, this path passes the server's users base DN to the
     * provider.
     */
    public Authentication authenticate(LdapServer server, Authentication authentication)
    {
        String domain = server.getDomain();

        if (logger.isDebugEnabled())
        {
            logger.debug("Trying to authenticate user on ldap server '{}'", domain);
        }

        List<String> hosts = server.getHosts();
        Integer port = server.getPort();
        Boolean ssl = server.getSsl();
        Boolean sslTrustAll = server.getSslTrustAll();

        return authenticate(hosts, domain, port, ssl, sslTrustAll, authentication, server.getUsersBaseDn());
    }

    /**
     * For credentials not stored on any server; the provider receives a null base DN.
     */
    public Authentication authenticate(List<String> hosts,
            String domain, String username, String password, Integer port, Boolean ssl, Boolean sslTrustAll)
    {
        UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken((Principal) () -> username, password);
        return authenticate(hosts, domain, port, ssl, sslTrustAll, authentication, null);
    }

    private Authentication authenticate(List<String> hosts,
            String domain, Integer port, Boolean ssl, Boolean sslTrustAll, Authentication authentication, String baseDn)
    {
        // The probe gets the defaulted port, while buildLdapUrl gets the raw port and applies the
        // same scheme default itself. With no hosts the probe returns null and the URL falls back
        // to the domain name. For example, domain corp.local, no port and ssl true give an ldaps
        // URL on corp.local with port 636.
        String availableHost = availabilityTest(hosts, portOrDefault(port, ssl));
        ModifiedActiveDirectoryLdapAuthenticationProvider authenticationProvider =
                new ModifiedActiveDirectoryLdapAuthenticationProvider(domain,
                        buildLdapUrl(availableHost, domain, port, ssl), branoviaProperties.getLdapAuthRetries(), baseDn);

        authenticationProvider.setUserDetailsContextMapper(new LdapUserDetailsContextMapper());

        // A null flag leaves the provider's own trust setting unchanged.
        if (sslTrustAll != null)
        {
            authenticationProvider.setSslTrustAll(sslTrustAll);
        }

        authenticationProvider.setUseAuthenticationRequestCredentials(true);
        authenticationProvider.setConvertSubErrorCodesToExceptions(true);
        // Only these three failure types are translated; any other exception from the provider
        // propagates unchanged.
        try
        {
            return authenticationProvider.authenticate(authentication);
        }
        catch (BadCredentialsException e)
        {
            throw new IllegalArgumentException(Messages.message("ldap_invalid_credentials", new String[0]));
        }
        catch (UsernameNotFoundException e)
        {
            throw new IllegalArgumentException(Messages.message("ldap_user_not_found", new String[0]));
        }
        catch (ServiceUnavailableException e)
        {
            throw new IllegalArgumentException(Messages.message("ldap_service_is_unavailable", new String[0]));
        }
    }

    public String normalizeDomainUserName(String userName)
    {
        if (!userName.endsWith("\\") && userName.contains("\\"))
        {
            String[] els = userName.trim().split("\\\\");
            return getShortDomain(els[0]) + "\\" + els[1];
        }
        return userName;
    }

    /**
     * Returns the SID in textual form via Spring's LdapUtils, or null when the attribute or its
     * value is absent. The value must arrive as a byte array; any other type makes the cast throw
     * ClassCastException.
     */
    public String getObjectSid(Attributes attributes) throws NamingException
    {
        Attribute attribute = attributes.get("objectSid");
        if (attribute != null)
        {
            Object value = attribute.get();
            if (value != null)
            {
                return LdapUtils.convertBinarySidToString((byte[]) value);
            }
        }
        return null;
    }

    /**
     * Reads one value of the attribute and returns it only if it is a String. An absent attribute,
     * a null value and a binary value all give null.
     */
    public String getStringAttribute(Attributes attributes, String attName) throws NamingException
    {
        Attribute attribute = attributes.get(attName);
        if (attribute != null)
        {
            Object value = attribute.get();
            if (value instanceof String)
            {
                return (String) value;
            }
        }
        return null;
    }

    /**
     * The port, or the scheme's default port (636 with SSL, else 389) when none is set.
     */
    static int portOrDefault(Integer port, Boolean isSecured)
    {
        return port != null ? port : Boolean.TRUE.equals(isSecured) ? DEFAULT_SECURED_PORT : DEFAULT_NOT_SECURED_PORT;
    }

    /**
     * A supplied host takes precedence, and the domain is used only when the host is empty; having
     * neither throws. For example, host dc1, no port and isSecured true yield the ldaps scheme,
     * host dc1, port 636 and a trailing slash.
     */
    public String buildLdapUrl(String host, String domain, Integer port, Boolean isSecured)
    {
        if (StringUtils.isEmpty(domain) && StringUtils.isEmpty(host))
        {
            throw new IllegalArgumentException(
                    Messages.message("ldap_domain_and_host_were_not_provided", new String[0]));
        }

        int defaultPort;
        StringBuilder builder = new StringBuilder();
        if (Boolean.TRUE.equals(isSecured))
        {
            defaultPort = DEFAULT_SECURED_PORT;
            builder.append("ldaps://");
        }
        else
        {
            defaultPort = DEFAULT_NOT_SECURED_PORT;
            builder.append("ldap://");
        }
        if (StringUtils.isEmpty(host))
        {
            builder.append(domain);
        }
        else
        {
            builder.append(host);
        }
        builder.append(":");
        builder.append(port != null ? port : defaultPort);
        builder.append("/");
        return builder.toString();
    }

    /**
     * Keeps the text before the first dot; a name without dots is returned as is.
     */
    private String getShortDomain(String domain)
    {
        if (domain.contains("."))
        {
            return domain.split("\\.")[0];
        }
        return domain;
    }

}
