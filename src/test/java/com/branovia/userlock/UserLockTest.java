package com.branovia.userlock;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.userlock.entity.UserLock;
import com.branovia.userlock.repository.UserLockRepository;
import com.branovia.userlock.service.UserLockHandler;
import com.branovia.vmanage.server.events.UserLoginEvent;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Failed logins (as LoginFailureHandler publishes them) lock the user after the allowed attempts
 * (5 by default); a successful login clears the count; UserLockHandler's schedule releases locks
 * older than the lock duration.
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

    @Test
    void locksAfterRepeatedFailuresAndReleasesOnSuccessOrSchedule() {
        long userId = 900_000L + (System.nanoTime() % 100_000L);

        for (int i = 0; i < 5; i++) {
            eventPublisher.publishEvent(new UserLoginEvent(this, userId, false));
        }
        assertThat(repository.findByUserId(userId).getLockedAt()).isNull();
        eventPublisher.publishEvent(new UserLoginEvent(this, userId, false));
        UserLock lock = repository.findByUserId(userId);
        assertThat(lock.getLockedAt()).isNotNull();
        assertThat(lock.getAttemptsLeft()).isEqualTo(-1);

        // a lock younger than the lock duration stays
        userLockHandler.unlockUsers();
        assertThat(repository.findByUserId(userId)).isNotNull();
        lock.setLockedAt(new Date(System.currentTimeMillis() - 601 * 60_000L));
        repository.save(lock);
        userLockHandler.unlockUsers();
        assertThat(repository.findByUserId(userId)).isNull();

        eventPublisher.publishEvent(new UserLoginEvent(this, userId, false));
        assertThat(repository.findByUserId(userId)).isNotNull();
        eventPublisher.publishEvent(new UserLoginEvent(this, userId, true));
        assertThat(repository.findByUserId(userId)).isNull();
    }
}
