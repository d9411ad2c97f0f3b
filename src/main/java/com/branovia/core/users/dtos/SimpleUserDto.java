/*
 * Carries a user's first name, last name and email through chainable Lombok accessors.
 */
package com.branovia.core.users.dtos;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class SimpleUserDto {
    private String firstName;
    private String lastName;
    private String email;
}
