/*
 * Credentials built from a user and password, passing null and true.
 */
package com.branovia.es.data;

import com.branovia.management.securestrings.entities.SecureString;

public class HostCredentials extends Credentials {	
	public HostCredentials(String user, SecureString pwd) {
		super(user, pwd, null,true);
	}
}
