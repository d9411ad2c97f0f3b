/*
 * Converts between the user models (AppUser, LdapUser, LdapGroup) and the DTOs that the user
 * endpoints read and return. API access keys coming from DTOs are passed through
 * SecureStringService before being set on a model. In table rows, admin users and groups show the
 * single role "Admin" and the full tool list in place of their stored roles and tools. Azure group
 * accounts are encoded into ordinary AppUser fields on the way in and decoded back by toDto.
 */
package com.branovia.core.users.controllers;

import com.branovia.core.filters.entities.Scope;
import com.branovia.core.users.dtos.LDapGroupDto;
import com.branovia.core.users.dtos.LdapUserDto;
import com.branovia.core.users.dtos.UserDto;
import com.branovia.core.users.dtos.UserTableDto;
import com.branovia.core.users.dtos.UserType;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.LdapUser;
import com.branovia.model.Role;
import com.branovia.model.shared.AppUserType;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class UserConverter {

    @Autowired
    private SecureStringService secureStringService;

    /**
     * The user's LDAP server must be set, because the domain is read through it; the same holds
     * for groups below.
     */
    public LdapUserDto toLDapUserDto(LdapUser user) {
        return new LdapUserDto()
                .setLdapUserId(user.getId())
                .setUserPrincipalName(user.getUserPrincipalName())
                .setSamAccountName(user.getSamAccountName())
                .setDisplayName(user.getDisplayName())
                .setDomain(user.getLdapServer().getDomain());
    }

    public LDapGroupDto toLDapGroupDto(LdapGroup group) {
        return new LDapGroupDto()
                .setEnabled(group.isEnabled())
                .setName(group.getName())
                .setDomain(group.getLdapServer().getDomain())
                .setLdapGroupId(group.getId());
    }

    public UserDto toDto(AppUser model) {
        UserDto dto = new UserDto();
        dto.setId(model.getId());
        dto.setFirstName(model.getFirstName());
        dto.setLastName(model.getLastName());
        dto.setUserName(model.getUsername());
        dto.setEmail(model.getEmail());
        dto.setLastLogin(model.getLastLogin());
        dto.setAdmin(model.isAdmin());
        dto.setEnabled(model.isEnabled());
        // A null apiAccessAllowed becomes false in the DTO.
        dto.setApiAccessAllowed(BooleanUtils.toBooleanDefaultIfNull(model.getApiAccessAllowed(), false));

        // A null role or tool collection leaves the DTO's matching list as it started.
        if (model.getRoles() != null) {
            for (final Role role : model.getRoles()) {
                dto.addRoleName(role.getName());
            }
        }

        if (model.getTools() != null ) {
            for (String toolName : model.getTools()) {
                dto.addToolName(toolName);
            }
        }

        // Azure group accounts keep the group id as username and the group name as first name (see
        // getAppUserForAzureADGroup), so those fields are mapped back here.
        if(model.getType() == AppUserType.AZURE_GROUP_OAUTH2){
            dto.setAzureGroupID(model.getUsername());
            dto.setAzureGroupName(model.getFirstName());
        }

        return dto;
    }

    /**
     * Fields are copied directly, including the raw password; the API key is secured only when
     * present, so a null key stays null.
     */
    public AppUser toModel(UserDto dto) {
        AppUser model = new AppUser();
        model.setId(dto.getId());
        model.setFirstName(dto.getFirstName());
        model.setLastName(dto.getLastName());
        model.setUsername(dto.getUserName());
        model.setEmail(dto.getEmail());
        model.setAdmin(dto.isAdmin());
        model.setPassword(dto.getPassword());
        model.setApiAccessAllowed(dto.getApiAccessAllowed());
        model.setApiAccessKey(dto.getApiAccessKey() == null ? null : secureStringService.secure(dto.getApiAccessKey()));
        model.setEnabled(dto.getEnabled());
        return model;
    }

    /**
     * Encodes an Azure AD group as an AppUser: the group id becomes the username and the start of
     * the email, the group name becomes the first name, and the last name is empty.
     */
    public AppUser getAppUserForAzureADGroup(UserDto userDto) {
        final AppUser appUser = new AppUser();
        appUser.setId(userDto.getId());
        appUser.setEmail(userDto.getAzureGroupID() + "fake_email@fake.com");
        appUser.setFirstName(userDto.getAzureGroupName());
        appUser.setLastName("");
        appUser.setUsername(userDto.getAzureGroupID());
        // random alphanumeric password with a fixed suffix covering case, digit and symbol classes
        appUser.setPassword(RandomStringUtils.random(20, 0, 0, true, true, null, new SecureRandom()) + "Aa1!");
        appUser.setApiAccessAllowed(userDto.getApiAccessAllowed());
        appUser.setApiAccessKey(userDto.getApiAccessKey() == null ? null : secureStringService.secure(userDto.getApiAccessKey()));
        appUser.setEnabled(userDto.getEnabled());
        // The non-LDAP flag and Azure type set here are what toDto and the table mapping use to
        // recognise the account.
        appUser.setLdapAuth(false);
        appUser.setType(AppUserType.AZURE_GROUP_OAUTH2);
        return appUser;
    }

    public UserTableDto toUserTableDto(AppUser appUser, Collection<Scope> scopes, List<String> allTools) {

        // For admins the roles column is just "Admin" and tools are allTools; otherwise getRoles
        // and getTools must be non-null, since there is no null check here as there is in toDto.
        return new UserTableDto()
                .setId(appUser.getId())
                .setUsername(appUser.getUsername())
                .setFullName(appUser.getFullName())
                .setRoles(appUser.isAdmin() ? Collections.singletonList("Admin") :
                        (appUser.getRoles().stream().map(Role::getName).collect(Collectors.toList())))
                .setTools(appUser.isAdmin() ? allTools :
                        new ArrayList<>(appUser.getTools()))
                .setServers(scopes.stream().map(Scope::getName).collect(Collectors.toList()))
                .setUserType(getRestrictionFromType(appUser.getType()))
                .setEnabled(appUser.isEnabled())
                .setApiAccessAllowed(appUser.getApiAccessAllowed())
                .setLastLogin(appUser.getLastLogin());
    }

    public UserTableDto toUserTableDto(LdapGroup ldapGroup, Collection<Scope> scopes, List<String> allTools) {
        // Shows the name with its domain, e.g. group "ops" on domain "dom" gives "ops (@dom)"; API
        // access and last login are left unset.
        return new UserTableDto()
                .setId(ldapGroup.getId())
                .setUsername(ldapGroup.getName() + " (@" + ldapGroup.getLdapServer().getDomain() + ")")
                .setRoles(ldapGroup.isAdmin() ? Collections.singletonList("Admin") :
                        (ldapGroup.getRoles().stream().map(Role::getName).collect(Collectors.toList())))
                .setTools(ldapGroup.isAdmin() ? allTools :
                        new ArrayList<>(ldapGroup.getTools()))
                .setServers(scopes.stream().map(Scope::getName).collect(Collectors.toList()))
                .setUserType(UserType.DOMAIN_GROUPS)
                .setEnabled(ldapGroup.isEnabled());

    }

    /**
     * Unlike the table row, roles here are the group's stored roles even for admins; only the
     * tools are replaced by allTools.
     */
    public UserDto toUserDto(LdapGroup ldapGroup, Collection<Scope> scopes, List<String> allTools) {
        final UserDto userDto = new UserDto();
        userDto.setId(ldapGroup.getId());
        userDto.setUserName(ldapGroup.getName() + " (@" + ldapGroup.getLdapServer().getDomain() + ")");
        userDto.setToolNames(ldapGroup.isAdmin() ? allTools :
                    new ArrayList<>(ldapGroup.getTools()));
        userDto.setRoleNames(ldapGroup.getRoles().stream().map(Role::getName).collect(Collectors.toList()));
        userDto.setScopeNames(scopes.stream().map(Scope::getName).collect(Collectors.toList()));
        userDto.setAdmin(ldapGroup.isAdmin());
        userDto.setEnabled(ldapGroup.isEnabled());
        return userDto;
    }

    /**
     * Null and any type not listed both map to LOCAL_USERS.
     */
    private UserType getRestrictionFromType(AppUserType appUserType) {
        if (appUserType == null) {
            return UserType.LOCAL_USERS;
        }
        UserType result;
        switch (appUserType) {
            case LOCAL_USER:
                result = UserType.LOCAL_USERS;
                break;
            case LDAP_AUTH:
                result = UserType.DOMAIN_USERS;
                break;
            case AZURE_GROUP_OAUTH2:
                result = UserType.AZURE_GROUPS;
                break;
            default:
                result = UserType.LOCAL_USERS;
        }
        return result;
    }
}
