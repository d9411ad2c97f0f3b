package com.branovia.core.ldap.entities;

import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;

public class DomainUser {
	private String user;
	private String domain;
	private String fullDomain;
	private String login;
	private AccountStyle accountStyle;

	public DomainUser(String login) {
		this.setLogin(login);
	}

	/**
	 * Returns false, with no parsed field set, when the login is blank or no form applies; a split
	 * must give exactly two parts, so a\b\c fails. A login holding both @ and a backslash is
	 * parsed as the @ form.
	 */
	public boolean build() {
		boolean isValid = false;
		if (!StringUtils.isBlank(login)) {
			if (setFromDn(login)) {
				isValid = true;
			} else if (login.contains("@")) {
				String[] els = login.trim().split("@");
				if (els.length == 2) {
					this.setUser(els[0]).setDomain(els[1]).setAccountStyle(AccountStyle.PRINCIPAL).setLogin(login).setFullDomain(els[1]);
					isValid = true;
				}
			} else if (login.contains("\\")) {
				String[] els = login.trim().split("\\\\");
				if (els.length == 2) {
					// In the backslash form the first part is the domain: fullDomain keeps it as
					// typed while domain keeps only its first label, so corp.example\jdoe gives
					// domain corp and user jdoe.
					this.setUser(els[1]).setDomain(getShortDomain(els[0])).setAccountStyle(AccountStyle.SAM).setLogin(login).setFullDomain(els[0]);
					isValid = true;
				}
			}
		}
		return isValid;
	}

	/**
	 * Returns the text before the first dot, or the whole string when it has none.
	 */
	private String getShortDomain(String domain) {
		if (domain.contains(".")) {
			return domain.split("\\.")[0];
		}
		return domain;
	}

	public String getLogin() {
		return this.login;
	}

	public DomainUser setLogin(String login) {
		this.login = login;
		return this;
	}

	public String getUser() {
		return this.user;
	}

	public String getDomain() {
		return this.domain;
	}

	public AccountStyle getAccountStyle() {
		return this.accountStyle;
	}

	public DomainUser setUser(String user) {
		this.user = user;
		return this;
	}

	public DomainUser setDomain(String domain) {
		this.domain = domain;
		return this;
	}

	public DomainUser setAccountStyle(AccountStyle oldStyle) {
		this.accountStyle = oldStyle;
		return this;
	}

	public String getFullDomain() {
		return this.fullDomain;
	}

	public DomainUser setFullDomain(String fullDomain) {
		this.fullDomain = fullDomain;
		return this;
	}

	/**
	 * Any parse, cast or index failure is caught and reported as false, so build goes on to the
	 * other formats.
	 */
	private boolean setFromDn(String login) {
		try {
			LdapName ln = new LdapName(login);
			StringBuilder domainBuilder = new StringBuilder();
			List<Rdn> rdns = ln.getRdns();
			if (rdns.isEmpty()) {
				return false;
			}
			// LdapName lists RDNs from right to left, so walking from the end visits them in
			// written order: CN=jdoe,OU=Staff,DC=corp,DC=example gives corp.example.
			for (int i = rdns.size(); i > 0;) {
				Rdn rdn = rdns.get(--i);
				if (rdn.getType().toLowerCase().equals("dc")) {
					domainBuilder.append(rdn.getValue()).append(".");
				}
			}
			// With no dc component the builder is empty, deleteCharAt(-1) throws, and the catch
			// returns false.
			String domain = domainBuilder.deleteCharAt(domainBuilder.length() - 1).toString();
			// The user is the value of the leftmost RDN, which is last in the list.
			this.setUser((String) rdns.get(rdns.size() - 1).getValue()).setLogin(login).setDomain(domain).setFullDomain(domain)
					.setAccountStyle(AccountStyle.DN);
			return true;
		} catch (Exception e) {

		}
		return false;
	}
}
