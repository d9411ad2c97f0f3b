package com.branovia.core.users.dtos;

import lombok.Builder;
import lombok.Getter;

/**
 * The state of a user after an update, as UserUpdateEvent hands it to its listeners.
 */
@Getter
@Builder
public class UpdatedUserInfoDto {
    private Long id;
    private boolean enabled;
}
