/*
 * Builds a directory server from scratch in the constructor. The constructor creates the base
 * entry and the Users container and starts listening on a port the system picks. Callers add users
 * and groups with addUser, read the port with getPort, and close the server when done. The
 * AdBindNames interceptor shares the server reference so that it can look up accounts during
 * binds. lastRid gives each user and group a different objectSid.
 */
package com.branovia.core.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.net.InetAddress;

/**
 * Stands in for an Active Directory domain controller in tests: UnboundID's in-memory directory
 * server on loopback, without schema checks, holding AD-style users and groups (name, userPrincipalName,
 * sAMAccountName, memberOf, objectSid). Like AD it accepts binds by userPrincipalName or DOMAIN-backslash-sAMAccountName
 * as well as by DN, and answers an unknown account with AD's sub-code 525.
 */
public final class InMemoryActiveDirectory implements AutoCloseable {

    public static final String DOMAIN = "branovia.test";
    public static final String BASE_DN = "dc=branovia,dc=test";

    private final InMemoryDirectoryServer server;
    /**
     * This is the last relative id handed out; addSid increments it before use, so the first entry
     * gets 1101.
     */
    private int lastRid = 1100;

    public InMemoryActiveDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        // A null schema turns off schema checks, so AD attributes such as sAMAccountName, memberOf
        // and objectSid can be stored.
        config.setSchema(null);
        // Port 0 lets the system choose a free port, which getPort reports; the null socket
        // factory gives plain, unencrypted LDAP.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default",
                InetAddress.getLoopbackAddress(), 0, null));
        // The interceptor has to be in the config before the server exists, but it needs the
        // server to search, so the reference is set just after construction.
        AdBindNames bindNames = new AdBindNames();
        config.addInMemoryOperationInterceptor(bindNames);
        server = new InMemoryDirectoryServer(config);
        bindNames.server = server;
        // The base entry and the Users container must exist before addUser creates anything under
        // cn=Users.
        server.add("dn: " + BASE_DN, "objectClass: top", "objectClass: domain", "dc: branovia");
        server.add("dn: cn=Users," + BASE_DN, "objectClass: top", "objectClass: container", "cn: Users");
        server.startListening();
    }

    public void addUser(String samAccountName, String password, String givenName, String surname, String... groupCns)
            throws Exception {
        // The user's DN is cn=<sAMAccountName>,cn=Users,dc=branovia,dc=test; the password is
        // stored as userPassword and checked by the server itself on bind.
        String dn = "cn=" + samAccountName + ",cn=Users," + BASE_DN;
        server.add("dn: " + dn, "objectClass: top", "objectClass: person", "objectClass: user",
                "cn: " + samAccountName, "name: " + samAccountName, "sAMAccountName: " + samAccountName,
                "userPrincipalName: " + samAccountName + "@" + DOMAIN, "givenName: " + givenName, "sn: " + surname,
                "displayName: " + givenName + " " + surname, "mail: " + samAccountName + "@" + DOMAIN,
                "distinguishedName: " + dn, "userPassword: " + password);
        addSid(dn);
        // Both sides of each membership are written: member on the group and memberOf on the user.
        for (String groupCn : groupCns) {
            String groupDn = "cn=" + groupCn + ",cn=Users," + BASE_DN;
            // A group is created only the first time a cn is used; later users with the same group
            // cn are only added as members.
            if (server.getEntry(groupDn) == null) {
                server.add("dn: " + groupDn, "objectClass: top", "objectClass: group", "cn: " + groupCn, "name: " + groupCn,
                        "sAMAccountName: " + groupCn, "distinguishedName: " + groupDn);
                addSid(groupDn);
            }
            server.modify("dn: " + groupDn, "changetype: modify", "add: member", "member: " + dn);
            server.modify("dn: " + dn, "changetype: modify", "add: memberOf", "memberOf: " + groupDn);
        }
    }

    /** AD's binary objectSid (S-1-5-21-1-2-3-rid), which the directory reads users and groups by. */
    private void addSid(String dn) throws LDAPException {
        // On the first call lastRid goes from 1100 to 1101, which is 0x044D, so the last four
        // bytes are 77, 4, 0, 0, least significant byte first.
        int rid = ++lastRid;
        byte[] sid = {1, 5, 0, 0, 0, 0, 0, 5, 21, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0,
                (byte) rid, (byte) (rid >> 8), (byte) (rid >> 16), (byte) (rid >> 24)};
        server.modify(dn, new Modification(ModificationType.ADD, "objectSid", sid));
    }

    /** Adds one entry, given as LDIF lines. */
    public void add(String... ldifLines) throws Exception {
        server.add(ldifLines);
    }

    public int getPort() {
        return server.getListenPort();
    }

    @Override
    public void close() {
        // Passing true also closes client connections that are still open.
        server.shutDown(true);
    }

    /** Rewrites AD-style bind names (user@domain, DOMAIN-backslash-user) to the entry's DN. */
    private static final class AdBindNames extends InMemoryOperationInterceptor {
        /**
         * Volatile because it is set on the constructing thread and read on the listener threads
         * that handle binds.
         */
        private volatile InMemoryDirectoryServer server;

        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
            SimpleBindRequest bind = request.getRequest();
            String name = bind.getBindDN();
            Filter filter = null;
            // A name containing "@" is looked up as a userPrincipalName. A name containing a
            // backslash is looked up by the sAMAccountName after it. Any other non-empty text that
            // is not a DN is looked up as a sAMAccountName. A DN or an empty name passes through
            // unchanged.
            if (name.contains("@")) {
                filter = Filter.createEqualityFilter("userPrincipalName", name);
            } else if (name.contains("\\")) {
                filter = Filter.createEqualityFilter("sAMAccountName", name.substring(name.indexOf('\\') + 1));
            } else if (!name.isEmpty() && !DN.isValidDN(name)) {
                filter = Filter.createEqualityFilter("sAMAccountName", name);
            }
            if (filter != null) {
                // The search covers the whole subtree under the base, so it finds both users and
                // groups in cn=Users.
                SearchResultEntry entry = server.searchForEntry(BASE_DN, SearchScope.SUB, filter);
                if (entry == null) {
                    // AD's answer for an unknown account: invalid credentials with sub-code 525
                    throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "AcceptSecurityContext error, data 525, v3839");
                }
                // The request is replaced with a bind to the found DN with the same password, so
                // the server's normal password check decides the result.
                request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue()));
            }
        }
    }
}
