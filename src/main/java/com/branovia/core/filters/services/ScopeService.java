/*
 * Manages saved filters used as visibility scopes for users and groups: adds or removes a filter's
 * scope on named users or groups, clears it from all of them, and reads the scopes or scope ids
 * that apply to a user, a user id or a group id.
 */
package com.branovia.core.filters.services;

import com.branovia.core.filters.entities.Scope;
import com.branovia.model.AppUser;

import java.util.Collection;

public interface ScopeService {
	
	void addOnUser(long savedFilterId, String... names);
	
	void addOnGroup(long savedFilterId, String... names);
	
	void deleteFromUser(long savedFilterId, String... names);
	
	void deleteFromGroup(long savedFilterId, String... names);
	
	void deleteAllFromUser(long savedFilterId);
	
	void deleteAllFromGroup(long savedFilterId);
	
	Collection<Scope> read(AppUser user);
	
	Collection<Long> readIds(AppUser user);
	
	Collection<Scope> readByUserId(long userId);
	
	Collection<Scope> readByGroupId(long groupId);
}
