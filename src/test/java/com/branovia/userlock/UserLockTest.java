/*
 * Publishes login events straight to the application context and checks the UserLock rows that the
 * listeners keep. The first test uses only an id that no user owns and goes through the whole
 * cycle: failures lock, the scheduled unlock skips a young lock and removes an old one, and a
 * success deletes the record. The second test uses a real saved admin and checks that the enable
 * endpoint removes the lock, after which six failures lock the user again.
 */
package com.branovia.userlock;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.userlock.entity.UserLock;
import com.branovia.userlock.repository.UserLockRepository;
import com.branovia.userlock.service.UserLockHandler;
import com.branovia.vmanage.server.events.UserLoginEvent;

import java.util.Date;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Failed logins (as LoginFailureHandler publishes them) lock the user after the allowed attempts
 * (5 by default); a successful login clears the count; UserLockHandler's schedule releases locks
 * older than the lock duration; enabling a locked user by PATCH removes the lock, so failures lock
 * it again.
 */
@SpringBootTest
@AutoConfigureMockMvc
class UserLockTest {

    @Autowired
    private ApplicationEventPublisher eventPublisher;
    @Autowired
    private UserLockRepository repository;
    @Autowired
    private UserLockHandler userLockHandler;
    @Autowired
    private MockMvc mvc;
    @Autowired
    private TransactionTemplate tx;
    @Autowired
    private EntityManager em;

    @Test
    void locksAfterRepeatedFailuresAndReleasesOnSuccessOrSchedule() {
        // An id between 900000 and 999999 derived from the clock, so rows left by earlier runs are
        // unlikely to collide; the events need only the id, not a user row.
        long userId = 900_000L + (System.nanoTime() % 100_000L);

        // Five failures use up the five allowed attempts but do not yet set lockedAt.
        for (int i = 0; i < 5; i++) {
            eventPublisher.publishEvent(new UserLoginEvent(this, userId, false));
        }
        assertThat(repository.findByUserId(userId).getLockedAt()).isNull();
        // The sixth failure sets lockedAt and takes the attempts left from 0 to -1.
        eventPublisher.publishEvent(new UserLoginEvent(this, userId, false));
        UserLock lock = repository.findByUserId(userId);
        assertThat(lock.getLockedAt()).isNotNull();
        assertThat(lock.getAttemptsLeft()).isEqualTo(-1);

        // a lock younger than the lock duration stays
        userLockHandler.unlockUsers();
        assertThat(repository.findByUserId(userId)).isNotNull();
        // Moves lockedAt 601 * 60000 ms, that is 601 minutes, into the past, so the next
        // unlockUsers call removes the row.
        lock.setLockedAt(new Date(System.currentTimeMillis() - 601 * 60_000L));
        repository.save(lock);
        userLockHandler.unlockUsers();
        assertThat(repository.findByUserId(userId)).isNull();

        // After the release, a new failure creates a fresh record, and the success that follows
        // deletes it.
        eventPublisher.publishEvent(new UserLoginEvent(this, userId, false));
        assertThat(repository.findByUserId(userId)).isNotNull();
        eventPublisher.publishEvent(new UserLoginEvent(this, userId, true));
        assertThat(repository.findByUserId(userId)).isNull();
    }

    @Test
    void enablingByPatchRemovesTheLock() throws Exception {
        // A real saved admin is needed because the enable endpoint works on an existing user.
        long userId = SignedInUsers.savedAdmin(tx, em).getId();
        failSixTimesAndSeeLocked(userId);
        mvc.perform(patch("/experimental/users/" + userId + "/enable").with(SignedInUsers.admin(tx, em)).with(csrf()))
                .andExpect(status().isOk());
        assertThat(repository.findByUserId(userId)).isNull();
        // Locking again after six more failures shows the enable call restarted the attempt count.
        failSixTimesAndSeeLocked(userId);
    }

    /**
     * Six failures, one more than the allowed five, is the least that locks the user.
     */
    private void failSixTimesAndSeeLocked(long userId) {
        for (int i = 0; i < 6; i++) {
            eventPublisher.publishEvent(new UserLoginEvent(this, userId, false));
        }
        assertThat(repository.findByUserId(userId).getLockedAt()).isNotNull();
    }
}
