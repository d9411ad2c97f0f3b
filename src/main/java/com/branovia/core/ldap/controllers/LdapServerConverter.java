/*
 * Maps LdapServer entities to the full and simple response DTOs, and maps request DTOs back to
 * entities, using ActiveDirectoryUtils to normalise the bind user name. The stored password never
 * leaves through toDto: it becomes a fixed mask when one is set, or stays null.
 */
package com.branovia.core.ldap.controllers;

import com.branovia.core.ldap.dtos.ActiveDirectoryDto;
import com.branovia.core.ldap.dtos.ActiveDirectorySimpleDto;
import com.branovia.core.ldap.utils.ActiveDirectoryUtils;
import com.branovia.management.securestrings.services.SecureStringStatic;
import com.branovia.model.LdapServer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LdapServerConverter {

    @Autowired
    ActiveDirectoryUtils activeDirectoryUtils;

    public ActiveDirectoryDto toDto(LdapServer ldapServer) {
        ActiveDirectoryDto result = null;
        if (ldapServer != null) {
            // displayName is filled from the domain, since the entity has no separate name. The
            // password is replaced by a mask, so a client only learns whether one exists.
            result = new ActiveDirectoryDto()
                    .setId(ldapServer.getId())
                    .setDisplayName(ldapServer.getDomain())
                    .setPort(ldapServer.getPort())
                    .setHosts(ldapServer.getHosts())
                    .setDomain(ldapServer.getDomain())
                    .setPassword(ldapServer.getPassword() == null ? null : "********") // fake password
                    .setEnabled(ldapServer.getEnabled())
                    .setSsl(ldapServer.getSsl())
                    .setTrustAllCertificates(ldapServer.getSslTrustAll())
                    .setUser(ldapServer.getUserName())
                    .setUsersBaseDn(ldapServer.getUsersBaseDn())
                    .setGroupsBaseDn(ldapServer.getGroupsBaseDn());
        }
        return result;
    }

    /**
     * The DTO must not be null, because its getters are called straight away. Every field is
     * copied as given, including a null id or a null enabled flag.
     */
    public LdapServer toEntity(ActiveDirectoryDto dto) {
        return new LdapServer()
                .setId(dto.getId())
                .setEnabled(dto.getEnabled())
                .setDomain(dto.getDomain())
                .setHosts(dto.getHosts())
                .setPort(dto.getPort())
                .setSsl(dto.getSsl())
                .setSslTrustAll(dto.getTrustAllCertificates())
                .setUsersBaseDn(dto.getUsersBaseDn())
                .setGroupsBaseDn(dto.getGroupsBaseDn())
                .setUserName(activeDirectoryUtils.normalizeDomainUserName(dto.getUser()))
                .setPassword(
                        dto.getPassword() == null ? null : SecureStringStatic.secure(dto.getPassword())
                );
    }

    /**
     * Returns null for a null entity. Credentials, SSL settings and base DNs are left out.
     */
    public ActiveDirectorySimpleDto toSimpleDto(LdapServer ldapServer) {
        if (ldapServer == null) return null;
        return new ActiveDirectorySimpleDto()
                .setId(ldapServer.getId())
                .setDomain(ldapServer.getDomain())
                .setPort(ldapServer.getPort())
                .setEnabled(ldapServer.getEnabled())
                .setHosts(ldapServer.getHosts());
    }
}
