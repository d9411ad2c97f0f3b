/*
 * Bridges application events and a timer to the lock service. Login results advance or clear a
 * user's failure count, re-enabling a user drops the lock record, and a periodic job releases
 * expired locks.
 */
package com.branovia.userlock.service;

import com.branovia.core.users.events.UserUpdateEvent;
import com.branovia.vmanage.server.events.UserLoginEvent;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class UserLockHandler {

  private final UserLockService userLockService;

  @EventListener
  public void onUserLoginEvent(final UserLoginEvent event) {
    if (event.getSuccess()) {
      userLockService.handleSuccessLogin(event.getUserId());
    } else {
      userLockService.handleFailedLogin(event.getUserId());
    }
  }

  @EventListener
  public void onUserUpdateEvent(final UserUpdateEvent userUpdateEvent) {
    // when a user is enabled again - remove from lock entity
    if (userUpdateEvent.getFieldsChanged().contains(UserUpdateEvent.FIELD.ENABLED)
        && userUpdateEvent.getUpdatedUser().isEnabled()) {
      userLockService.deleteLockRecord(userUpdateEvent.getUpdatedUser().getId());
    }
  }

  /**
   * fixedDelay counts from the end of the previous run, so runs never overlap, and an expired lock
   * may be released up to about a minute late.
   */
  @Scheduled(fixedDelay = 60000) // every minute
  public void unlockUsers() {
    userLockService.unlockUsers();
  }
}
