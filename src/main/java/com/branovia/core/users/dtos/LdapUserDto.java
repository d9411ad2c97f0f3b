/*
 * Holds an LDAP user's id, account names, display name and domain, with chainable Lombok setters.
 */
package com.branovia.core.users.dtos;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class LdapUserDto {
    private Long ldapUserId;
    private String userPrincipalName;
    private String samAccountName;
    private String displayName;
    private String domain;
}
