/*
 * A Spring application event that pairs a user id with a lock or unlock action, exposed to
 * listeners through Lombok getters.
 */
package com.branovia.core.users.events;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class UserLockEvent extends ApplicationEvent {

    private Long userId;

    private Action action;

    public UserLockEvent(Object source, Long userId, Action action) {
        super(source);
        this.action = action;
        this.userId = userId;
    }

    public enum Action {
        LOCK, UNLOCK
    }
}
