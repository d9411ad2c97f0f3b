/*
 * Fluent setup for LdapSearchRunner: the runner is created at once and each option setter writes
 * straight into it, while server and password are kept until build passes them to init, which
 * opens the connection. Unset options keep the runner's field defaults: referrals ignored, all
 * pages fetched, page size 0.
 */
package com.branovia.core.ldap.utils;

import com.branovia.model.LdapServer;

import javax.naming.ldap.Control;

public class LdapSearchRunnerBuilder<T> {

	private LdapSearchRunner<T> searchRunner;
	private LdapServer server;
	private String password;
	
	public LdapSearchRunnerBuilder() {
		this.searchRunner = new LdapSearchRunner<T>();
	}

	public LdapSearchRunnerBuilder<T> setLdapServer(LdapServer server) {
		this.server = server;
		return this;
	}
	
	public LdapSearchRunnerBuilder<T> setPassword(String password) {
		this.password = password;
		return this;
	}
	
	public LdapSearchRunnerBuilder<T> followReferrals() {
		searchRunner.setFollowReferrals(true);
		return this;
	}
	
	public LdapSearchRunnerBuilder<T> ignoreReferrals() {
		searchRunner.setFollowReferrals(false);
		return this;
	}

	@SuppressWarnings("unused")
	public LdapSearchRunnerBuilder<T> fetchFirstPageOnly() {
		searchRunner.setLimitToOnePage(true);
		return this;
	}

	@SuppressWarnings("unused")
	public LdapSearchRunnerBuilder<T> fetchAllPages() {
		searchRunner.setLimitToOnePage(false);
		return this;
	}

	@SuppressWarnings("unused")
	public LdapSearchRunnerBuilder<T> setPageSize(int pageSize) {
		searchRunner.setPageSize(pageSize);
		return this;
	}

	@SuppressWarnings("unused")
	public LdapSearchRunnerBuilder<T> setRequestControls(Control[] controls) {
		searchRunner.setRequestControls(controls);
		return this;
	}

	public LdapSearchRunnerBuilder<T> setBaseDn(String baseDn) {
		searchRunner.setBaseDn(baseDn);
		return this;
	}

	public LdapSearchRunnerBuilder<T> setFollowReferrals(boolean followReferrals) {
		searchRunner.setFollowReferrals(followReferrals);
		return this;
	}

	/**
	 * Each call runs init again on the same runner, opening a new context.
	 */
	public LdapSearchRunner<T> build() {
		return searchRunner.init(server, password);
	}
}
