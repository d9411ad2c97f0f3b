/*
 * Tracks failed logins per user and locks the user after too many within a window. A failure
 * either creates a record or goes through updateExistedLock, which restarts a stale window or
 * counts down and, once the count is below 1, publishes a LOCK event and stamps lockedAt. The
 * scheduled unlock publishes UNLOCK and deletes records locked longer than the configured
 * duration. Successful logins and re-enabling delete the record whatever its state.
 */
package com.branovia.userlock.service;

import com.branovia.core.users.events.UserLockEvent;
import com.branovia.properties.BranoviaProperties;
import com.branovia.userlock.entity.UserLock;
import com.branovia.userlock.repository.UserLockRepository;

import java.util.Date;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class UserLockService {

  private final UserLockRepository repository;
  private final BranoviaProperties branoviaProperties;
  private final ApplicationEventPublisher eventPublisher;

  @Transactional
  public void handleSuccessLogin(final Long userId) {
    // remove lock record if exists
    deleteByUserId(userId);
  }

  @Transactional
  public void handleFailedLogin(final Long userId) {
    final var existed = repository.findByUserId(userId);
    if (existed == null) {
      final var lock =
          UserLock.builder()
              .userId(userId)
              .attemptsLeft(branoviaProperties.getLoginLockAttemtpsNum() - 1)
              .createdAt(new Date())
              .build();
      repository.save(lock);
    } else if (existed.getLockedAt() == null) {
      updateExistedLock(existed);
    }
  }

  @Transactional
  public void unlockUsers() {
    final Date unlockBefore =
        new Date(
            System.currentTimeMillis()
                - 60000L * (branoviaProperties.getLoginLockDuration()));
    // The cutoff is now minus the lock duration in minutes. Matching -1 picks the records that
    // were locked from a count of 0.
    final var toUnlock = repository.findByLockedAtBeforeAndAttemptsLeft(unlockBefore, -1);
    toUnlock.forEach(
        lock -> {
          eventPublisher.publishEvent(
              new UserLockEvent(this, lock.getUserId(), UserLockEvent.Action.UNLOCK));
          repository.delete(lock);
        });
  }

  @Transactional
  public void deleteLockRecord(final Long userId) {
    deleteByUserId(userId);
  }

  private void updateExistedLock(final UserLock lock) {
    final long failureCheckDurationInMillis =
        branoviaProperties.getLoginLockFailureCheckDuration() * 60 * 1000;
    // A window older than the check duration, in minutes, restarts the count as if this were the
    // first failure.
    if (lock.getCreatedAt()
        .before(new Date(System.currentTimeMillis() - failureCheckDurationInMillis))) {
      lock.setCreatedAt(new Date());
      lock.setAttemptsLeft(branoviaProperties.getLoginLockAttemtpsNum() - 1);
      repository.save(lock);
      return;
    }

    // The lock comes on the failure after the count reaches 0. With 3 attempts, failures leave 2,
    // 1 and 0, and the fourth locks the user, leaving -1.
    if (lock.getAttemptsLeft() < 1) {
      eventPublisher.publishEvent(
          new UserLockEvent(this, lock.getUserId(), UserLockEvent.Action.LOCK));
      lock.setLockedAt(new Date());
    }
    lock.setAttemptsLeft(lock.getAttemptsLeft() - 1);
    repository.save(lock);
  }

  private void deleteByUserId(final Long userId) {
    Optional.ofNullable(repository.findByUserId(userId)).ifPresent(repository::delete);
  }
}
