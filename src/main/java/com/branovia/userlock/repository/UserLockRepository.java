/*
 * Spring Data derives queries from the method names to fetch a user's lock record and locked
 * records due for release.
 */
package com.branovia.userlock.repository;

import com.branovia.userlock.entity.UserLock;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserLockRepository extends JpaRepository<UserLock, Long> {

  UserLock findByUserId(final Long userId);

  List<UserLock> findByLockedAtBeforeAndAttemptsLeft(Date lockedAt, Integer attemptsLeft);
}
