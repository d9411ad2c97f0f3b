/*
 * Spring Security user-details source, registered as restUserDetailsService. It loads an AppUser
 * by user name and wraps it so that the stored API access key, read through SecureStringService,
 * serves as the password. An unknown name raises UsernameNotFoundException with a localized
 * message.
 */
package com.branovia.vmanage.server.service;

import com.branovia.core.localization.services.Messages;
import com.branovia.core.users.services.NewUserService;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AppUser;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("restUserDetailsService")
public final class UserDetailsWithApiKeyAsPasswordService implements UserDetailsService {
	
    @Autowired
    private NewUserService userService;
    
    @Autowired
    private SecureStringService secureStringService;
    
    /**
     * Adapter that passes the account flags, name and authorities through to the wrapped AppUser.
     */
    public static class ApiAccessUserDetails implements UserDetails {
    	private final AppUser user;
    	private final SecureStringService secureStringService;
    	
    	public ApiAccessUserDetails(AppUser appUser, SecureStringService secureStringService) {
    		this.user = appUser;
    		this.secureStringService = secureStringService;
    	}
    	
		@Override
		public boolean isEnabled() {
			return user.isEnabled();
		}
		
		@Override
		public boolean isCredentialsNonExpired() {
			// A user without API access is reported as having expired credentials, so a standard
			// authentication provider rejects the login even when the key matches.
			return user.getApiAccessAllowed();
		}
		
		@Override
		public boolean isAccountNonLocked() {
			return user.isAccountNonLocked();
		}
		
		@Override
		public boolean isAccountNonExpired() {
			return user.isAccountNonExpired();
		}
		
		@Override
		public String getUsername() {
			return user.getUsername();
		}
		
		@Override
		public String getPassword() {
			// The key is read through SecureStringService on each call and is not kept in this
			// object.
			return secureStringService.read(user.getApiAccessKey());
		}
		
		@Override
		public Collection<? extends GrantedAuthority> getAuthorities() {
			return user.getAuthorities();
		}
		
		@Override
		public String toString() {
			return getUsername();
		}
		
		public AppUser getUser() {
			return user;
		}
    }
    
	@Override
	@Transactional(readOnly = true)
	public UserDetails loadUserByUsername(String username) {
		AppUser user = userService.readByUserName(username);
		if (user == null) {
			throw new UsernameNotFoundException(Messages.message("service_username_not_found", username));
		}
		
		return new ApiAccessUserDetails(user, secureStringService);
	}
}
