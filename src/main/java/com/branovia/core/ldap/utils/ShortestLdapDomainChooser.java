package com.branovia.core.ldap.utils;

import ch.lambdaj.function.aggregate.Chooser;

import com.branovia.model.LdapServer;

/**
 * A chooser that compares two {@link LdapServer} POJOs and returns the one with the shortest domain name.
 */
public class ShortestLdapDomainChooser extends Chooser<LdapServer> {
	@Override
	protected LdapServer choose(LdapServer first, LdapServer second) {
		// Return the server with the shortest domain name, the first one on a tie
		LdapServer result = first;

		// Strict comparison keeps the earlier server on equal lengths, so ties follow repository
		// order.
		if (second.getDomain().length() < first.getDomain().length()) {
			result = second;
		}

		return result;
	}
}
