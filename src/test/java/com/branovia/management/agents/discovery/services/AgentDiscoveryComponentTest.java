package com.branovia.management.agents.discovery.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.model.AppUser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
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
    private TransactionTemplate tx;

    @PersistenceContext
    private EntityManager em;

    @Test
    void keepsTheNewestUploadAndRefusesBadFilesAndNonAdmins() throws Exception {
        as(user(true));
        String first = "{\"agents\":[\"one-" + UUID.randomUUID() + "\"]}";
        String second = "{\"agents\":[\"two-" + UUID.randomUUID() + "\"]}";
        component.updateDiscoveryFile(first, "first.json", first.length());
        Thread.sleep(5);
        component.updateDiscoveryFile(second, "second.json", second.length());

        assertThat(service.readMostUpdated().getVersion()).isEqualTo(sha256(second));
        assertThatThrownBy(() -> component.updateDiscoveryFile("{not json", "bad.json", 9))
                .isInstanceOf(IllegalArgumentException.class);
        assertThat(service.readMostUpdated().getVersion()).isEqualTo(sha256(second));

        as(user(false));
        assertThatThrownBy(() -> component.updateDiscoveryFile(first, "first.json", first.length()))
                .isInstanceOf(AccessDeniedException.class);
    }

    private static String sha256(String content) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8)));
    }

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

    private static void as(AppUser user) {
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, List.of()));
    }
}
