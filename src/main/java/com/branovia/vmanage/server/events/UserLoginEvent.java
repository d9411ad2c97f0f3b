package com.branovia.vmanage.server.events;

/**
 * Published after a login attempt of a known user: its id and whether the login succeeded.
 */
public class UserLoginEvent extends BaseServerEvent {
    private static final long serialVersionUID = 1L;
    private final Long userId;
    private final Boolean success;

    public UserLoginEvent(Object source, Long userId, Boolean success) {
        super(source);
        this.userId = userId;
        this.success = success;
    }

    public Long getUserId() {
        return userId;
    }

    public Boolean getSuccess() {
        return success;
    }
}
