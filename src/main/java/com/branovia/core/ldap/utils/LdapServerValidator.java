package com.branovia.core.ldap.utils;

import com.branovia.core.ldap.entities.DomainUser;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.LdapServer;

import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Component;

/**
 * A Utility class used to validate POJOs of {@link LdapServer}. The user name has to be a domain user. Some checks only
 * apply to new servers and some only to updates.
 */
@Component
public class LdapServerValidator {

	/**
	 * Validate a new {@link LdapServer} POJO before inserting to the database. These checks are executed before a new
	 * {@link LdapServer} POJO is inserted in the database.
	 *
	 * @param ldapServer
	 *            The {@link LdapServer} POJO to save in the database.
	 * @throws IllegalArgumentException
	 *             If validation fails.
	 */
	public void validateNew(LdapServer ldapServer) {

		// The checks shared with updates run first, so their messages take precedence over the
		// missing-password message.
		commonValidation(ldapServer);
		// check also that the password is set
		Validate.notNull(ldapServer.getPassword(), Messages.message("ldap_empty_password"));
	}

	/**
	 * Validate a {@link LdapServer} POJO that should be updated in the database. These checks are executed before any
	 * {@link LdapServer} POJO is updated in the database.
	 *
	 * @param ldapServer
	 *            The {@link LdapServer} POJO to update in the database.
	 * @throws IllegalArgumentException
	 *             If validation fails.
	 */
	public void validateUpdate(LdapServer ldapServer) {
		// check also the Id, since Id is needed only on update
		Validate.notNull(ldapServer.getId(), Messages.message("ldap_not_exist"));
		// The id check runs before the shared checks, so an update without an id fails with
		// "ldap_not_exist" first.
		commonValidation(ldapServer);
	}

	private void commonValidation(LdapServer ldapServer) {

		// validate that it is a valid Active Directory username
		if (!new DomainUser(ldapServer.getUserName()).build()) {
			// The username is checked here before the emptiness check below, so a null or empty
			// name reaches DomainUser first.
			throw new IllegalArgumentException(Messages.message("ldap_not_domain_user", ldapServer.getUserName()));
		}

		Validate.notEmpty(ldapServer.getHosts(), Messages.message("ldap_empty_hosts"));
		Validate.notEmpty(ldapServer.getDomain(), Messages.message("ldap_empty_domain"));
		// This must precede the range check, which unboxes the port and would throw
		// NullPointerException on null.
		Validate.notNull(ldapServer.getPort(), Messages.message("ldap_empty_port"));

		// Both bounds are inclusive, so 0 and 65535 are accepted.
		Validate.isTrue((ldapServer.getPort() >= 0) && (ldapServer.getPort() <= 65535),
				Messages.message("ldap_port_out_of_range"));

		Validate.notNull(ldapServer.getEnabled(), Messages.message("ldap_enabled"));
		Validate.notNull(ldapServer.getSsl());
		Validate.notNull(ldapServer.getSslTrustAll(), "ldap_trust_all");
		Validate.notEmpty(ldapServer.getUserName(), "ldap_empty_username");
	}
}
