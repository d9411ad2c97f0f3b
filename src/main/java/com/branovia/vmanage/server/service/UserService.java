/*
 * Contract for user management: creating users, with a separate path for the first user and a
 * query for whether that path is allowed; updating local and LDAP users and their LDAP group
 * assignments; listing active users converted by a function the caller supplies; and enabling or
 * disabling a user by id. The checked exceptions name the rejections callers must handle, such as
 * a taken user name or e-mail and a weak password.
 */
package com.branovia.vmanage.server.service;

import com.branovia.core.users.dtos.UserDto;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.model.shared.exceptions.WeakPasswordException;
import com.branovia.vmanage.server.client.model.BadUserNameException;
import com.branovia.vmanage.server.client.model.EmailBusyException;
import com.branovia.vmanage.server.client.model.UsernameBusyException;

import java.util.List;
import java.util.function.Function;

public interface UserService {

	AppUser createUser(final AppUser user) 
			throws UsernameBusyException, EmailBusyException, WeakPasswordException;
	
	AppUser createFirstUser(final AppUser user)
            throws UsernameBusyException, EmailBusyException, WeakPasswordException;
	
	boolean isAllowedToCreateFirstUser();

	void updateUser(AppUser user) throws BadUserNameException, ElementNotFoundException,
		EmailBusyException, WeakPasswordException;
	
	void updateLocalUser(AppUser user) throws BadUserNameException, ElementNotFoundException,
	EmailBusyException, WeakPasswordException;
	
	void updateLdapUser(AppUser user) throws ElementNotFoundException;

	void updateUserLdapGroups(AppUser user, List<LdapGroup> assignedLdapGroups);
	
	public void updateUserEnableStatus(AppUser user, List<LdapGroup> assignedLdapGroups);

	List<UserDto> getActiveUsers(Function<AppUser, UserDto> userConverter);

	void changeUserEnable(Long id, boolean enable) throws ElementNotFoundException;
}
