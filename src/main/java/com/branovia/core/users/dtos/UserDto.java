package com.branovia.core.users.dtos;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * A user (or a domain / Azure group shown as a user) as the users screen reads and writes it.
 */
@Data
public class UserDto {
    private Long id;
    private String userName;
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private Date lastLogin;
    private boolean admin;
    private Boolean enabled;
    private Boolean apiAccessAllowed;
    private String apiAccessKey;
    private Long ldapId;
    private String azureGroupID;
    private String azureGroupName;
    private List<String> roleNames = new ArrayList<>();
    private List<String> toolNames = new ArrayList<>();
    private List<String> scopeNames = new ArrayList<>();

    public void addRoleName(String roleName) {
        roleNames.add(roleName);
    }

    public void addToolName(String toolName) {
        toolNames.add(toolName);
    }
}
