package com.branovia.core.ldap;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.core.ldap.entities.LdapUserDetails;
import com.branovia.core.ldap.utils.ActiveDirectoryUtils;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * A directory user logs in against an LDAP server on this machine (the in-memory stand-in) through
 * ActiveDirectoryUtils and the AD authentication provider: the principal carries the directory
 * names, DN and direct groups; a wrong password or an unknown user is refused.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ActiveDirectoryAuthenticationTest {

    private static InMemoryActiveDirectory directory;

    @Autowired
    private ActiveDirectoryUtils activeDirectoryUtils;

    @BeforeAll
    static void startDirectory() throws Exception {
        directory = new InMemoryActiveDirectory();
        directory.addUser("alice", "Secret-123", "Alice", "Admin", "Patch Admins");
    }

    @AfterAll
    static void stopDirectory() {
        directory.close();
    }

    @Test
    void directoryUserLogsInAndWrongCredentialsAreRefused() {
        List<String> hosts = List.of("127.0.0.1");
        Authentication result = activeDirectoryUtils.authenticate(hosts, InMemoryActiveDirectory.DOMAIN,
                "alice", "Secret-123", directory.getPort(), false, null);

        LdapUserDetails user = (LdapUserDetails) result.getPrincipal();
        assertThat(user.getFirstName()).isEqualTo("Alice");
        assertThat(user.getLastName()).isEqualTo("Admin");
        assertThat(user.getMail()).isEqualTo("alice@branovia.test");
        assertThat(user.getDistinguishedName()).isEqualTo("cn=alice,cn=Users," + InMemoryActiveDirectory.BASE_DN);
        assertThat(result.getAuthorities()).extracting(GrantedAuthority::getAuthority).containsExactly("Patch Admins");

        // trusting all certificates is an LDAPS setting: a plain ldap:// server is reached as it is
        assertThat(activeDirectoryUtils.authenticate(hosts, InMemoryActiveDirectory.DOMAIN,
                "alice", "Secret-123", directory.getPort(), false, true).getName()).isEqualTo(result.getName());
        assertThatThrownBy(() -> activeDirectoryUtils.authenticate(hosts, InMemoryActiveDirectory.DOMAIN,
                "alice", "wrong", directory.getPort(), false, null)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> activeDirectoryUtils.authenticate(hosts, InMemoryActiveDirectory.DOMAIN,
                "nobody", "Secret-123", directory.getPort(), false, null)).isInstanceOf(IllegalArgumentException.class);
    }
}
