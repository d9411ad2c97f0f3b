/*
 * REST endpoints to list, read, create, update and delete LDAP directory servers, switch them on
 * or off, and change their bind password. Request bodies become LdapServer entities through
 * LdapServerConverter, LdapServerService stores them, and results go back through the same
 * converter, so a stored password is never returned. Create, update, delete and the enable switch
 * then publish a PERMISSION refresh event through ModelChangeInformer. The /experimental endpoints
 * require the MANAGE_USERS authority on the method itself, while the /v1 methods carry no such
 * annotation here.
 */
package com.branovia.core.ldap.controllers;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.ldap.dtos.ActiveDirectoryDto;
import com.branovia.core.ldap.dtos.ActiveDirectorySimpleDto;
import com.branovia.core.ldap.dtos.EnableDto;
import com.branovia.core.ldap.services.LdapServerService;
import com.branovia.core.users.services.NewUserService;
import com.branovia.dtos.PageDto;
import com.branovia.model.LdapServer;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;
import com.branovia.rest.dtos.PasswordDto;
import com.branovia.service.ModelChangeInformer;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class LdapServerController {
	/**
	 * Sort applied when the page request has none, written as field:direction, so this sorts
	 * ascending by domain.
	 */
	private static final String DEFAULT_LDAP_SORT = "domain:asc";
	
	@Autowired
	private JsonQueryConverter jsonQueryConverter;
	@Autowired
	private PageConverter pageConverter;
	@Autowired
	private LdapServerService ldapServerService;
    @Autowired
    private LdapServerConverter converter;
    @Autowired
    private ModelChangeInformer modelChangeInformer;
    @Autowired
    private NewUserService userService;
    @Autowired
    private AuthorizationService authorizationService;

	
	
    /**
     * The query parameter defaults to the empty JSON object "{}". With that default, only paging
     * and sorting narrow the result.
     */
    @RequestMapping(value = "/v1/ldaps", method = RequestMethod.GET)
    public ResponseEntity<PageDto<ActiveDirectoryDto>> read(PageRequestDto pageRequest,
    		@RequestParam(defaultValue = "{}", required = false) String query) {
    	
    	// The page request is changed before toJsonQuery runs, so the default sort becomes part of
    	// the converted query.
    	if (pageRequest.getSort() == null) {
    		pageRequest.setSort(DEFAULT_LDAP_SORT);
    	}
    	
    	SearchResult<LdapServer> searchResult = ldapServerService.search(
    			jsonQueryConverter.toJsonQuery(pageRequest, query));
    	
    	// Each row goes through converter.toDto, so every listed server has its password masked.
    	PageDto<ActiveDirectoryDto> pageDto = pageConverter.toDto(searchResult, e->converter.toDto(e));
    	return new ResponseEntity<>(pageDto, HttpStatus.OK);
    }

    @GetMapping("/experimental/users-directory")
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public List<ActiveDirectorySimpleDto> getAll() {
		// The simple DTO leaves out the bind user, password, SSL flags and base DNs, so none of
		// them appear in this list.
		List<LdapServer> servers = ldapServerService.read();
		return servers.stream().map(converter::toSimpleDto).collect(Collectors.toList());
    }

    @GetMapping("/experimental/users-directory/{id}")
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public ActiveDirectoryDto getById(@PathVariable Long id) {
        // A null entity would give a null DTO, but the verifying read is used so that an unknown
        // id does not pass through unnoticed.
        return converter.toDto(ldapServerService.readByIdAndVerifyExistence(id));
    }

    @PostMapping("/experimental/users-directory")
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public void createActiveDirectory(@RequestBody ActiveDirectoryDto activeDirectoryDto) {
        // toEntity wraps the password with SecureStringStatic and normalises the user name. A null
        // password stays null.
        LdapServer directory = converter.toEntity(activeDirectoryDto);
        ldapServerService.create(directory);
        // The event is published only after create returns. An exception from create skips it.
        modelChangeInformer.modelChanged(RefreshEventType.PERMISSION);
    }

    @PutMapping("/experimental/users-directory")
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public void updateActiveDirectory(@RequestBody ActiveDirectoryDto activeDirectoryDto) {
        LdapServer directory = converter.toEntity(activeDirectoryDto);
        ldapServerService.update(directory);
        modelChangeInformer.modelChanged(RefreshEventType.PERMISSION);
    }

    @DeleteMapping("/experimental/users-directory/{id}")
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    public void deleteActiveDirectory(@PathVariable Long id) {
        // Here a missing server gives null rather than an error. An unknown id deletes nothing,
        // but the refresh event below is still sent.
        LdapServer ldapServer = ldapServerService.readById(id);

        if (ldapServer != null) {
        	// Users linked to this directory are deleted first, on behalf of the logged-in user,
        	// and only then is the server itself deleted.
        	userService.deleteByLdap(ldapServer, authorizationService.readLoggedInUser());
            ldapServerService.delete(ldapServer);
        }
        modelChangeInformer.modelChanged(RefreshEventType.PERMISSION, 1);
    }
    
    
    @RequestMapping(value = "/v1/ldaps/{id}/password", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updatePassword(@PathVariable Long id, @RequestBody PasswordDto passwordDto) {
    	// Unlike the other changes, this one sends no refresh event. It replies 204 with no body.
    	ldapServerService.updatePassword(id, passwordDto.getPassword());
    }
    
    @RequestMapping(value = "/v1/ldaps/{id}/enabled", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateEnableStatus(@PathVariable Long id, @RequestBody EnableDto enableDto) {
    	// The flag is a primitive boolean, so a body without it reads as false and disables the
    	// server.
    	if (enableDto.isEnabled()) {
    		ldapServerService.enable(id);
    	} else {
    		ldapServerService.disable(id);
    	}
    	modelChangeInformer.modelChanged(RefreshEventType.PERMISSION);
    }

}
