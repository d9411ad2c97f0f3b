/*
 * Exercises agent discovery through direct service calls rather than HTTP, setting the security
 * context by hand so that access checks see a chosen persisted user. The first test uploads two
 * discovery files and expects the stored version of the newest to be the Base64 SHA-256 of its
 * content. A malformed upload is refused without replacing that version, and a non-admin upload is
 * refused. The second test builds a tool, a saved filter scoped to one user, and two servers with
 * one native agent each. It then checks that reading both servers as that user returns only the
 * server the filter matches.
 */
package com.branovia.management.agents.discovery.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.Tool;
import com.branovia.management.agents.discovery.repositories.projection.EpNativeAgentProjection;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointNativeAgent;
import com.branovia.model.EndpointServer;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.VLinkState;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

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

/** Agent discovery files: each upload becomes the newest version; malformed JSON and non-admins are refused. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class AgentDiscoveryComponentTest {

    @Autowired
    private AgentDiscoveryComponent component;

    @Autowired
    private AgentDiscoveryFileService service;

    @Autowired
    private EndpointNativeAgentService nativeAgentService;

    @Autowired
    private TransactionTemplate tx;

    @PersistenceContext
    private EntityManager em;

    @Test
    void keepsTheNewestUploadAndRefusesBadFilesAndNonAdmins() throws Exception {
        // as() puts a persisted admin into the security context for the calls that follow on this
        // thread, replacing the annotation's mock user.
        as(user(true));
        String first = "{\"agents\":[\"one-" + UUID.randomUUID() + "\"]}";
        String second = "{\"agents\":[\"two-" + UUID.randomUUID() + "\"]}";
        component.updateDiscoveryFile(first, "first.json", first.length());
        // The pause keeps the two uploads from getting the same time, so readMostUpdated has a
        // single newest entry to return.
        Thread.sleep(5);
        component.updateDiscoveryFile(second, "second.json", second.length());

        // The version is the Base64 SHA-256 of the uploaded text, so a match identifies the second
        // file.
        assertThat(service.readMostUpdated().getVersion()).isEqualTo(sha256(second));
        // The length argument, 9, is the length of the malformed text. The parse failure surfaces
        // as IllegalArgumentException, and the newest version is still that of the second file.
        assertThatThrownBy(() -> component.updateDiscoveryFile("{not json", "bad.json", 9))
                .isInstanceOf(IllegalArgumentException.class);
        assertThat(service.readMostUpdated().getVersion()).isEqualTo(sha256(second));

        // The plain user is denied even for content the admin uploaded successfully.
        as(user(false));
        assertThatThrownBy(() -> component.updateDiscoveryFile(first, "first.json", first.length()))
                .isInstanceOf(AccessDeniedException.class);
    }

    @Test
    void aScopedUserGetsTheNativeAgentsOfTheServersInTheirScopeOnly() {
        String s = "native-" + UUID.randomUUID();
        AppUser user = user(false);
        long[] servers = tx.execute(t -> {
            Tool tool = new Tool();
            tool.setName(s);
            tool.setIcon(new byte[] {1});
            em.persist(tool);
            // The user is re-read inside this transaction so that the change to its tools is a
            // managed-entity change and is written on commit.
            AppUser u = em.find(AppUser.class, user.getId());
            u.setTools(s);
            // The filter matches servers by the name of the -mine server only, and this user is
            // its scoped user.
            em.persist(new SavedFilter().setName(s).setFilter("{\"name\":\"" + s + "-mine\"}").setType(SavedFilterType.GLOBAL)
                    .setCreator(u).addScopedUser(u));
            long[] ids = new long[2];
            int i = 0;
            // Two servers, one inside the user's scope and one outside, each get a running native
            // agent of the same tool.
            for (String name : new String[] {s + "-mine", s + "-other"}) {
                EndpointServer server = new EndpointServer();
                server.setName(name);
                server.setHostName(name);
                server.setStatus(EndpointServerStatus.OK);
                server.setPowerState(EndpointServerPowerState.ON);
                server.setVlinkState(VLinkState.CONNECTED);
                em.persist(server);
                EndpointNativeAgent agent = new EndpointNativeAgent();
                agent.setEndpointServer(server);
                agent.setAgent(new Agent(s, "1"));
                agent.setStatus(EndpointVagentStatus.RUNNING);
                em.persist(agent);
                ids[i++] = server.getId();
            }
            return ids;
        });
        // The user is loaded again after the commit, so the security context holds the account
        // with its updated tools.
        as(tx.execute(t -> em.find(AppUser.class, user.getId())));

        // Both server ids are requested, yet only the first comes back, so the result is narrowed
        // by the caller's scope and not only by the ids given.
        List<EpNativeAgentProjection> agents = nativeAgentService.read(List.of(servers[0], servers[1]));
        assertThat(agents.stream().map(a -> a.getEndpointServer().getId()).collect(Collectors.toList())).containsExactly(servers[0]);
    }

    /**
     * Base64 rather than hex, matching the form of the version compared above.
     */
    private static String sha256(String content) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Persists a user in its own transaction under a random name. The admin flag is the only
     * difference between the two callers the tests use.
     */
    private AppUser user(boolean admin) {
        return tx.execute(t -> {
            AppUser u = new AppUser();
            u.setUsername("discovery-" + UUID.randomUUID());
            u.setFirstName("Discovery");
            u.setLastName("User");
            u.setAdmin(admin);
            u.setEnabled(true);
            em.persist(u);
            return u;
        });
    }

    /**
     * The token has no authorities, so whatever grants or denies access here depends on the user
     * object itself.
     */
    private static void as(AppUser user) {
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, List.of()));
    }
}
