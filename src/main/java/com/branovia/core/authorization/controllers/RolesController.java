/*
 * Exposes create, read, update and delete of roles over REST, converting stored roles to DTOs on
 * the way out. Every change goes through the role service and then publishes two refresh events,
 * ROLES_UPDATED and PERMISSION, so both role and permission change notifications go out.
 */
package com.branovia.core.authorization.controllers;

import com.branovia.core.authorization.converter.RolesConverter;
import com.branovia.core.authorization.dto.RoleDto;
import com.branovia.core.authorization.services.RoleService;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/roles")
public class RolesController {

    @Autowired
    RoleService roleService;

    @Autowired
    RolesConverter converter;

    @Autowired
    private ModelChangeInformer modelChangeInformer;

    @GetMapping
    public List<RoleDto> getAllRoles() {
        return roleService.read().stream().map(converter::toDto).collect(Collectors.toList());
    }

    @GetMapping(value = "/{id}")
    public RoleDto getRole(@PathVariable Long id) {
        return converter.toDto(roleService.readById(id));
    }

    @PostMapping
    public void createRole(@RequestBody RoleDto roleDto) {
        // Only the name and permissions are taken from the body; any id it carries is not used.
        roleService.create(roleDto.getName(), roleDto.getPermissions());
        modelChangeInformer.modelChanged(RefreshEventType.ROLES_UPDATED);
        modelChangeInformer.modelChanged(RefreshEventType.PERMISSION);
    }

    @PutMapping
    public void updateRole(@RequestBody RoleDto role) {
        // The role id comes from the body, not the path, and the name and permissions are written
        // by two separate service calls.
        roleService.updateName(role.getId(), role.getName());
        roleService.updatePermissions(role.getId(), role.getPermissions());
        // Events are sent only after both writes return; a throw from either service call sends
        // none.
        modelChangeInformer.modelChanged(RefreshEventType.ROLES_UPDATED);
        modelChangeInformer.modelChanged(RefreshEventType.PERMISSION);
    }

    @DeleteMapping("/{id}")
    public void deleteRole(@PathVariable Long id) {
        // The service takes an array of ids, so the single path id is wrapped.
        roleService.delete(new long[]{id});
        modelChangeInformer.modelChanged(RefreshEventType.ROLES_UPDATED);
        modelChangeInformer.modelChanged(RefreshEventType.PERMISSION);
    }
}
