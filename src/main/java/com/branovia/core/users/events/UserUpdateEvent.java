/*
 * A Spring application event that carries an updated user's info together with the list of fields
 * that changed, both exposed through Lombok getters.
 */
package com.branovia.core.users.events;

import com.branovia.core.users.dtos.UpdatedUserInfoDto;

import java.util.List;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class UserUpdateEvent extends ApplicationEvent {

    private UpdatedUserInfoDto updatedUser;
    private List<FIELD> fieldsChanged;

    public UserUpdateEvent(Object source, UpdatedUserInfoDto updatedUser, List<FIELD> fieldsChanged) {
        super(source);
        this.updatedUser = updatedUser;
        this.fieldsChanged = fieldsChanged;
    }

    /**
     * ENABLED is the only field kind the changed-fields list can name.
     */
    public static enum FIELD {
        ENABLED
    }
}
