package com.branovia.rest.dtos;

import lombok.Data;

/**
 * Request body carrying a new password.
 */
@Data
public class PasswordDto {
    private String password;
}
