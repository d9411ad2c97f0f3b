/*
 * The Active Directory source service's testConnection is called directly against an UnboundID
 * in-memory directory on loopback, under a mock user holding the discovery-source authority. Three
 * calls share one server: the right password on the Computers OU passes, a wrong password throws a
 * RuntimeException, and a base DN whose OU holds no computers throws an IllegalArgumentException.
 */
package com.branovia.management.discovery.ldap;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.management.discovery.ldap.services.ActiveDirectoryDiscoverySourceService;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithMockUser;

/**
 * The connection test of an Active Directory discovery source searches a directory on loopback
 * (UnboundID in-memory) for computers with the source's query; a wrong password and a base DN
 * without computers fail.
 */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser(authorities = "MANAGE_DISCOVERY_SOURCE")
class ActiveDirectoryDiscoveryConnectionTest {

    private static final String BASE_DN = "dc=discovery,dc=test";
    private static final String ADMIN = "cn=admin," + BASE_DN;
    private static final String QUERY = "(objectClass=computer)";

    @Autowired
    private ActiveDirectoryDiscoverySourceService service;

    @Test
    void connectionTestFindsComputers() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        // A null schema turns off UnboundID's schema checking, so the directory accepts the
        // computer object class and attributes such as dNSHostName without any schema defining
        // them.
        config.setSchema(null);
        config.addAdditionalBindCredentials(ADMIN, "s3cret");
        // Port 0 lets the listener take a free port. The actual port is read back with
        // getListenPort only after startListening.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        try {
            server.add("dn: " + BASE_DN, "objectClass: domain", "dc: discovery");
            server.add("dn: ou=Computers," + BASE_DN, "objectClass: organizationalUnit", "ou: Computers");
            // The Empty OU exists but holds no computer entries, which gives the third call a
            // valid base DN whose search finds nothing.
            server.add("dn: ou=Empty," + BASE_DN, "objectClass: organizationalUnit", "ou: Empty");
            for (String name : new String[] {"ws-01", "ws-02"}) {
                server.add("dn: cn=" + name + ",ou=Computers," + BASE_DN, "objectClass: computer", "cn: " + name, "name: " + name,
                        "dNSHostName: " + name + ".discovery.test", "operatingSystem: Windows Server 2019");
            }
            server.startListening();
            int port = server.getListenPort();

            assertThatCode(() -> service.testConnection("discovery.test", "127.0.0.1", ADMIN, "s3cret", port, false, false,
                    "ou=Computers," + BASE_DN, QUERY)).doesNotThrowAnyException();
            // Only the password differs from the passing call, so the failure comes from the bind.
            // The last call keeps the good password and changes only the base DN to the empty OU.
            assertThatThrownBy(() -> service.testConnection("discovery.test", "127.0.0.1", ADMIN, "wrong", port, false, false,
                    "ou=Computers," + BASE_DN, QUERY)).isInstanceOf(RuntimeException.class);
            assertThatThrownBy(() -> service.testConnection("discovery.test", "127.0.0.1", ADMIN, "s3cret", port, false, false,
                    "ou=Empty," + BASE_DN, QUERY)).isInstanceOf(IllegalArgumentException.class);
        } finally {
            // shutDown(true) also closes open client connections, and it runs even when an
            // assertion fails.
            server.shutDown(true);
        }
    }
}
