package com.branovia.core.users.dtos;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One row of the users table: a user or a domain group.
 */
@Data
@Accessors(chain = true)
public class UserTableDto {
    private Long id;
    private String username;
    private String fullName;
    private List<String> roles;
    private List<String> tools;
    private List<String> servers;
    private UserType userType;
    private boolean enabled;
    private Boolean apiAccessAllowed;
    private Date lastLogin;
}
