package com.branovia;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;

import com.branovia.model.AppUser;

import java.util.UUID;

import javax.persistence.EntityManager;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/** Saved users that tests sign in as, carrying their own authorities as the services read them. */
public final class SignedInUsers {

    private SignedInUsers() {
    }

    /** A new administrator of the application, saved and signed in. */
    public static RequestPostProcessor admin(TransactionTemplate tx, EntityManager em) {
        AppUser user = savedAdmin(tx, em);
        return authentication(new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
    }

    /** A new administrator of the application, saved. */
    public static AppUser savedAdmin(TransactionTemplate tx, EntityManager em) {
        return tx.execute(t -> {
            AppUser u = new AppUser();
            u.setUsername("admin-" + UUID.randomUUID());
            u.setFirstName("Test");
            u.setLastName("Admin");
            u.setAdmin(true);
            u.setEnabled(true);
            em.persist(u);
            return u;
        });
    }
}
