/*
 * Hooks into Spring Security's LDAP authentication, turning the authenticated user's directory
 * entry and granted authorities into an LdapUserDetails.
 */
package com.branovia.core.ldap.entities;

import java.util.Collection;

import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;

public class LdapUserDetailsContextMapper implements UserDetailsContextMapper {
 

	/**
	 * Copies given name, surname, mail and DN from the entry, and adds every granted authority in
	 * the order given; the username is the one passed in, not read from the entry.
	 */
	@Override
	public UserDetails mapUserFromContext(DirContextOperations ctx, String username, Collection<? extends GrantedAuthority> authorities) {
		LdapUserDetails user = new LdapUserDetails();
		user.setUsername(username);
		user.setFirstName(ctx.getStringAttribute("givenname"));
		user.setLastName(ctx.getStringAttribute("sn"));
		user.setMail(ctx.getStringAttribute("mail"));
		user.setDistinguishedName(ctx.getStringAttribute("distinguishedName"));
		for (GrantedAuthority authority : authorities) {
			user.addAuthority(authority);
		}
		return user;
	}
 
	/**
	 * Does nothing, so no user details are written back into the directory context.
	 */
	@Override
	public void mapUserToContext(UserDetails profile, DirContextAdapter ctx) {
	}

}
