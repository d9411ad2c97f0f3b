/*
 * Serves read-only permission data over REST: the caller's own permissions, whether the caller's
 * own user record carries the admin flag, and every defined permission grouped into sections for
 * display. Both caller-specific endpoints resolve the signed-in user through the authorization
 * service, which throws when the session principal is not a recognised user type.
 */
package com.branovia.core.authorization.controllers;

import com.branovia.core.authorization.dto.PermissionBySectionDto;
import com.branovia.core.authorization.dto.PermissionDto;
import com.branovia.core.authorization.dto.PermissionSectionDto;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.authorization.services.PermissionService;
import com.branovia.model.shared.Permission;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/permissions")
public final class PermissionController {

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private PermissionService permissionService;


    @GetMapping("/own")
    public ResponseEntity<Collection<Permission>> getOwnPermissions() {
        final Collection<Permission> permissions =
                permissionService.readPermissions(authorizationService.readLoggedInUser());

        return new ResponseEntity<>(permissions, HttpStatus.OK);
    }

    /**
     * Reports only the user's own admin flag; admin rights that come from LDAP groups are not
     * considered here.
     */
    @GetMapping("/own/is-admin")
    public ResponseEntity<Boolean> isAdmin() {
        return new ResponseEntity<>(authorizationService.readLoggedInUser().isAdmin(),
            HttpStatus.OK);
    }


    @GetMapping
    public PermissionBySectionDto getAllBySections() {
        return getAllPermissionsBySections();
    }


    /**
     * Groups all permissions by their section name. Permissions with an empty
     * section name are listed separately.
     *
     * @return the permissions grouped by section.
     */
    private PermissionBySectionDto getAllPermissionsBySections() {
        final PermissionBySectionDto all = new PermissionBySectionDto();
        // Groups every constant of the Permission enum by its section name; the resulting map
        // promises no iteration order, so sections come back in no fixed order.
        final Map<String, List<Permission>> bySectionMap =
                Stream.of(Permission.values()).collect(Collectors.groupingBy(Permission::getSectionName));

        all.setNoSectionPermissions(bySectionMap.get("")
                                                .stream()
                                                .map(PermissionDto::new)
                                                .collect(Collectors.toList()));
        // Removing the empty key keeps those permissions from also appearing as a section.
        bySectionMap.remove("");

        final List<PermissionSectionDto> sections = bySectionMap.entrySet().stream().filter(entry ->
            !entry.getKey().isEmpty()).map(entry -> new PermissionSectionDto(entry.getKey(),
            entry.getValue().stream().map(PermissionDto::new).collect(Collectors.toList()))).collect(Collectors.toList());

        all.setSections(sections);

        return all;
    }
}
