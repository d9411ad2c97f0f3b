/*
 * Exercises the credentials, account-rule and policy-engine services together inside one running
 * application context. The first test signs in a persisted admin, creates a Windows and a Linux
 * public account, and checks the refusals and the stored column. It then updates both accounts,
 * ties them to a name-prefix saved filter through a rule, and runs the engine over four servers.
 * The second test switches the security context between two plain users to show that one cannot
 * attach a key to the other's personal account. Names carry the random suffix in `s`, and all
 * persistence goes through `tx`.
 */
package com.branovia.management.policies.accounts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.SignedInUsers;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.management.credentials.services.CredentialsService;
import com.branovia.management.policies.accounts.engine.AccountPolicyEngineService;
import com.branovia.management.policies.accounts.rules.services.AccountPolicyRuleService;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AccountPolicyRule;
import com.branovia.model.AccountScope;
import com.branovia.model.AppUser;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.model.shared.PushAccountType;
import com.branovia.os.OsFamily;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Public accounts are stored with encrypted secrets and merged on update; account policy rules tie
 * them to a global smart group (neither can be deleted while a rule uses it), and the engine hands each matching endpoint without an account the
 * rule's account of its OS family.
 */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class AccountPoliciesAndCredentialsTest {

    @Autowired
    private CredentialsService credentialsService;
    @Autowired
    private AccountPolicyRuleService ruleService;
    @Autowired
    private AccountPolicyEngineService engine;
    @Autowired
    private SecureStringService secureStrings;
    @Autowired
    private SavedFilterService savedFilterService;
    /**
     * The test methods carry no transaction of their own, so every persist, find and engine run
     * below is wrapped in this template.
     */
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    /** What the screens send for a password left unchanged. */
    private static final String UNCHANGED = "          ";

    /**
     * An eight-character random suffix is added to every account, group and server name so that
     * reruns against the same database don't collide on names. JUnit 5 makes a new instance per
     * test method by default, so each test gets its own value.
     */
    private final String s = UUID.randomUUID().toString().substring(0, 8);

    @Test
    void accountsAreStoredEncryptedMergedAndAssignedByPolicy() {
        AppUser admin = SignedInUsers.savedAdmin(tx, em);
        // Puts the saved admin, with its own authorities, in place of the `@WithMockUser`
        // principal for every service call that follows in this thread.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(admin, null, admin.getAuthorities()));

        Credentials windows = credentialsService.create(account("win-" + s, PushAccountType.WINDOWS, "w1n-secret"));
        Credentials linux = credentialsService.create(account("lin-" + s, PushAccountType.LINUX, "l1n-secret"));
        // A second account with the same name and type is expected to be refused, even with a
        // different password.
        assertThatThrownBy(() -> credentialsService.create(account("win-" + s, PushAccountType.WINDOWS, "other")))
                .isInstanceOf(IllegalArgumentException.class);
        // A null password reaches the service as a null `SecureString`, because `account()` skips
        // securing it, and is expected to be refused.
        assertThatThrownBy(() -> credentialsService.create(account("nopass-" + s, PushAccountType.WINDOWS, null)))
                .isInstanceOf(IllegalArgumentException.class);
        // Native SQL reads the column straight from the table, past the entity mapping, so the
        // check sees what is really stored.
        Object stored = em.createNativeQuery("select user_password from credentials where id = ?1").setParameter(1, windows.getId()).getSingleResult();
        assertThat(stored.toString()).isNotBlank().doesNotContain("w1n-secret");

        // Because the password is `UNCHANGED`, `account()` looks up the existing id by name, so
        // this is an update of the stored record. Only the user name changes, and reading the
        // password back must still give the original text.
        credentialsService.update(account("win-" + s, PushAccountType.WINDOWS, UNCHANGED).setUserName("renamed"));
        assertThat(credentialsService.readPublicByName("win-" + s)).satisfies(c -> {
            assertThat(c.getUserName()).isEqualTo("renamed");
            assertThat(secureStrings.read(c.getPassword())).isEqualTo("w1n-secret");
        });
        // Here a new password is sent, with the id copied by hand, and it must replace the old
        // one.
        Credentials linuxUpdate = account("lin-" + s, PushAccountType.LINUX, "l1n-new");
        linuxUpdate.setId(linux.getId());
        credentialsService.update(linuxUpdate);
        assertThat(secureStrings.read(credentialsService.readPublicByName("lin-" + s).getPassword())).isEqualTo("l1n-new");

        String prefix = "acct-" + s + "-";
        String group = "accounts-group-" + s;
        tx.execute(t -> {
            // The filter matches endpoint names that start with `prefix`. Of the four servers made
            // below, only the three named prefix+w, prefix+l and prefix+s fall in the group.
            em.persist(new SavedFilter().setName(group).setFilter("{\"name\":{\"$starts_with\":\"" + prefix + "\"}}").setType(SavedFilterType.GLOBAL).setCreator(admin));
            return null;
        });
        // A rule with no account at all is refused.
        assertThatThrownBy(() -> ruleService.create(group, null, null, null, null, null, null, null)).isInstanceOf(IllegalArgumentException.class);
        // Giving only the Windows account's name, in the slot where the next call passes the Linux
        // account, is refused as well.
        assertThatThrownBy(() -> ruleService.create(group, "win-" + s, null, null, null, null, null, null)).isInstanceOf(IllegalArgumentException.class);
        AccountPolicyRule rule = ruleService.create(group, "lin-" + s, "win-" + s, null, null, null, null, "both");
        assertThat(ruleService.readByWindowsAndLinuxCredentials(credentialsService.readPublicByName("win-" + s),
                credentialsService.readPublicByName("lin-" + s)).getId()).isEqualTo(rule.getId());
        // The lookup needs both accounts to match, so the same Windows account paired with no
        // Linux account finds no rule.
        assertThat(ruleService.readByWindowsAndLinuxCredentials(credentialsService.readPublicByName("win-" + s), null)).isNull();
        // These refusals surface as Spring Security's `AccessDeniedException`, not the
        // `IllegalArgumentException` the checks above raise.
        assertThatThrownBy(() -> credentialsService.delete(windows.getId())).isInstanceOf(AccessDeniedException.class);
        assertThatThrownBy(() -> savedFilterService.deleteByNames(group)).isInstanceOf(AccessDeniedException.class);

        // The servers are created in one transaction, and only their ids are kept. Each later
        // transaction reloads them by id, so it works on managed entities.
        Long[] ids = tx.execute(t -> new Long[] {server(prefix + "w", OsFamily.WINDOWS), server(prefix + "l", OsFamily.LINUX),
                server(prefix + "s", OsFamily.SOLARIS), server("elsewhere-" + s, OsFamily.WINDOWS)});
        tx.execute(t -> {
            // The engine runs on entities loaded in this same transaction, so any credentials it
            // assigns are written at commit.
            engine.applyRule(Arrays.stream(ids).map(id -> em.find(EndpointServer.class, id)).toArray(EndpointServer[]::new));
            return null;
        });
        tx.execute(t -> {
            // Expected outcome: the Windows server gets the Windows account and the Linux server
            // the Linux account. The Solaris server gets none, since the rule holds accounts only
            // for those two families. The Windows server outside the prefix gets none, since the
            // filter does not match it.
            assertThat(em.find(EndpointServer.class, ids[0]).getCredentials().getId()).isEqualTo(windows.getId());
            assertThat(em.find(EndpointServer.class, ids[1]).getCredentials().getId()).isEqualTo(linux.getId());
            assertThat(em.find(EndpointServer.class, ids[2]).getCredentials()).isNull();
            assertThat(em.find(EndpointServer.class, ids[3]).getCredentials()).isNull();
            return null;
        });
    }

    @Test
    void aKeyCantBeUploadedForAnotherUsersAccount() throws Exception {
        AppUser owner = user("owner-");
        AppUser other = user("other-");
        // The personal account below is created while the owner is signed in.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(owner, null, owner.getAuthorities()));
        // A PERSONAL account, which is why it is read back later with `readPersonalByName` rather
        // than `readPublicByName`.
        Credentials mine = credentialsService.create(new Credentials().setAccountName("own-" + s).setUserName("user").setAccountType(PushAccountType.LINUX)
                .setScope(AccountScope.PERSONAL).setPassword(secureStrings.secure("0wn-secret")));

        // From here on, calls run as the other user.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(other, null, other.getAuthorities()));
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        // Writes a freshly generated 2048-bit RSA private key as ASCII text, the form `addKey`
        // takes as its third argument.
        KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePrivateKey(key);
        assertThatThrownBy(() -> credentialsService.addKey(mine.getId(), null, key.toString(StandardCharsets.US_ASCII)))
                .isInstanceOf(IllegalArgumentException.class);

        // the owner's next update keeps the password and takes no key
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(owner, null, owner.getAuthorities()));
        Credentials update = new Credentials().setAccountName("own-" + s).setUserName("renamed").setAccountType(PushAccountType.LINUX)
                .setScope(AccountScope.PERSONAL).setPassword(secureStrings.secure(UNCHANGED));
        // The id is set by hand because `account()` only looks up public accounts.
        update.setId(mine.getId());
        credentialsService.update(update);
        assertThat(credentialsService.readPersonalByName("own-" + s)).satisfies(c -> {
            assertThat(c.getUserName()).isEqualTo("renamed");
            assertThat(secureStrings.read(c.getPassword())).isEqualTo("0wn-secret");
            // Neither the other user's refused upload nor this update left a key on the account.
            assertThat(c.getSshKey()).isNull();
        });
    }

    /**
     * Persists an enabled user named with the prefix plus a full random UUID, in its own
     * transaction, and returns it.
     */
    private AppUser user(String prefix) {
        return tx.execute(t -> {
            AppUser u = new AppUser();
            u.setUsername(prefix + UUID.randomUUID());
            u.setFirstName("Test");
            u.setLastName("User");
            u.setEnabled(true);
            em.persist(u);
            return u;
        });
    }

    /**
     * Builds a public account whose user name is "user". A null password stays null, and the
     * `UNCHANGED` marker also gives the entity the id of the existing account with that name, so
     * it can be passed to `update()`.
     */
    private Credentials account(String name, PushAccountType type, String password) {
        Credentials credentials = new Credentials().setAccountName(name).setUserName("user").setAccountType(type)
                .setScope(AccountScope.PUBLIC).setPassword(password == null ? null : secureStrings.secure(password));
        if (UNCHANGED.equals(password)) {
            credentials.setId(credentialsService.readPublicByName(name).getId());
        }
        return credentials;
    }

    /**
     * Persists a server with OK status and UNKNOWN power state and returns the id read right after
     * persisting. It must be called inside a transaction, as every caller here does.
     */
    private Long server(String name, OsFamily family) {
        EndpointServer server = new EndpointServer();
        server.setName(name);
        server.setOsFamily(family);
        server.setStatus(EndpointServerStatus.OK);
        server.setPowerState(EndpointServerPowerState.UNKNOWN);
        em.persist(server);
        return server.getId();
    }
}
