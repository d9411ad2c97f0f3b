/*
 * Spring Security user record filled through plain setters, with group authorities appended one at
 * a time via addAuthority. Only the username and the authority list serve the UserDetails
 * contract; first name, last name, mail and DN are extra data. All four account status checks
 * return true, so Spring's account state checks never reject an instance.
 */
package com.branovia.core.ldap.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The directory user an LDAP bind authenticated: its name, mail, DN and the groups it is a direct
 * member of (as authorities). The password is never kept.
 */
public class LdapUserDetails implements UserDetails {

    private static final long serialVersionUID = 1L;

    private String username;
    private String firstName;
    private String lastName;
    private String mail;
    private String distinguishedName;
    /**
     * Final but mutable: getAuthorities hands out this same list, so authorities added later are
     * visible to anyone who already read it.
     */
    private final List<GrantedAuthority> authorities = new ArrayList<>();

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return authorities;
    }

    /**
     * No duplicate check; adding the same authority twice lists it twice.
     */
    public void addAuthority(GrantedAuthority authority) {
        authorities.add(authority);
    }

    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String toString() {
        // Only the username and DN appear, so names and mail stay out of log output.
        return "LdapUserDetails{username='" + username + "', distinguishedName='" + distinguishedName + "'}";
    }
}
