/*
 * Carries a user's id, user name, first and last name through chainable Lombok accessors.
 */
package com.branovia.core.users.dtos;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class MinimalUserDto {
    private Long id;
    private String userName;
    private String firstName;
    private String lastName;
}
