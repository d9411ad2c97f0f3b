/*
 * Exercises PolicyRuleService against the database with a Spring Security context set by hand. The
 * test persists a package and two rules under a fresh admin and checks that the listing follows
 * priority order. It then signs in users with differing permissions and expects read and delete to
 * be refused until the admin signs in; the admin's delete removes only one rule. The signed-in
 * user lives in the thread's SecurityContextHolder, which is why it is cleared after each test.
 */
package com.branovia.core.policy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.policy.services.PolicyRuleService;
import com.branovia.model.AgentPackage;
import com.branovia.model.AppUser;
import com.branovia.model.PolicyRule;
import com.branovia.model.shared.Permission;
import com.branovia.model.shared.PolicyRuleStatus;
import com.branovia.model.shared.PolicyRuleType;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.support.TransactionTemplate;

/** Policy rules are read in priority order; only a user who may manage the rule's tool reads or deletes it. */
@SpringBootTest
@AutoConfigureMockMvc
class PolicyRuleServiceTest {

    @Autowired
    private PolicyRuleService policyRules;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    /**
     * Persists an enabled user with a random username in its own transaction and returns it once
     * committed. The permissions passed become the user's list, which is empty when none are
     * passed.
     */
    private AppUser user(boolean admin, Permission... permissions) {
        return tx.execute(t -> {
            AppUser u = new AppUser();
            u.setUsername("policy-" + UUID.randomUUID());
            u.setFirstName("Policy");
            u.setLastName("User");
            u.setAdmin(admin);
            u.setEnabled(true);
            u.setPermissions(Arrays.asList(permissions));
            em.persist(u);
            return u;
        });
    }

    private void signIn(AppUser user) {
        // Service calls made on the test thread see this principal. The credentials are null
        // because no password check takes place, and the authorities come from the user itself.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void rulesComeInPriorityOrderAndOnlyATrustedUserDeletesThem() {
        AppUser admin = user(true);
        // A random base keeps the priorities and the agent version string apart from rules left by
        // other runs.
        long base = ThreadLocalRandom.current().nextLong(1_000_000, 1_000_000_000);
        List<Long> ids = tx.execute(t -> {
            AgentPackage vai = new AgentPackage().setName("vlink " + base).setRevision("1").setAgent(new Agent("vlink", "9.9." + base))
                    .setCreateUser(admin).setCreateDate(new Date()).setUpdateDate(new Date());
            em.persist(vai);
            // Rules are stored with priorities base+2 and then base+1, so storage order is the
            // reverse of priority order. With base 5000000, ids.get(0) gets priority 5000002 and
            // ids.get(1) gets 5000001.
            return Arrays.asList(base + 2, base + 1).stream().map(priority -> {
                PolicyRule rule = new PolicyRule();
                rule.setAgentPackage(vai);
                rule.setStatus(PolicyRuleStatus.ENABLED);
                rule.setType(PolicyRuleType.PASSIVE);
                rule.setPriority(priority);
                rule.setCreateDate(new Date());
                rule.setModifyDate(new Date());
                rule.setCreateUser(admin);
                rule.setModifyUser(admin);
                em.persist(rule);
                return rule.getId();
            }).collect(Collectors.toList());
        });

        // Only this test's ids are kept, since other rules may be present. Lower priority comes
        // first, so the expected order is ids.get(1) and then ids.get(0).
        assertThat(policyRules.readAllBranoviaRules().stream().map(PolicyRule::getId).filter(ids::contains))
                .containsExactly(ids.get(1), ids.get(0));

        // a user who may edit rules but not manage the vlink tool neither reads nor deletes the rule
        signIn(user(false, Permission.CREATE_EDIT_RULES));
        assertThatThrownBy(() -> policyRules.read(ids.get(0))).isInstanceOf(AccessDeniedException.class);
        assertThatThrownBy(() -> policyRules.delete(ids.get(0))).isInstanceOf(AccessDeniedException.class);
        // A user with no permissions at all is refused as well.
        signIn(user(false));
        assertThatThrownBy(() -> policyRules.delete(ids.get(0))).isInstanceOf(AccessDeniedException.class);

        signIn(admin);
        // ids.get(0) was stored with priority base+2.
        assertThat(policyRules.read(ids.get(0)).getPriority()).isEqualTo(base + 2);
        policyRules.delete(ids.get(0));
        // The deleted rule is gone, while its sibling under the same package remains.
        assertThat(policyRules.readNotSecured(ids.get(0))).isNull();
        assertThat(policyRules.readNotSecured(ids.get(1))).isNotNull();
    }
}
