/*
 * Reads one LDAP server by id for callers holding MANAGE_USERS, inside a read-only transaction. A
 * missing row is turned into an exception instead of a null.
 */
package com.branovia.core.ldap.services;

import com.branovia.core.ldap.repositories.LdapServerRepository;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.LdapServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LdapServerReadServiceImpl implements LdapServerReadService {

    private static final Logger log = LoggerFactory.getLogger(LdapServerReadServiceImpl.class);

	private LdapServerRepository repository;
	
    /**
     * Injected through a setter rather than a field, so the repository can also be set by hand.
     */
    @Autowired
    public void setRepository(LdapServerRepository repository) {
        this.repository = repository;
    }

    @PreAuthorize("hasAuthority('MANAGE_USERS')")
    @Transactional(readOnly = true)
	@Override
	public LdapServer readByIdAndVerifyExistence(long id) {
    	// An empty Optional becomes null here, which selects the failure branch below.
    	LdapServer result = repository.findById(id).orElse(null);
    	if (result == null) {
    		if (log.isWarnEnabled()) {
    			// The raw id is logged for diagnosis, while the caller only receives the localised
    			// message.
    			log.warn("Couldn't retrieve LDAP with ID " + id);
    		}
    		// Callers therefore never receive null: an id that is not found always throws
    		// IllegalArgumentException with the ldap_not_exist message.
    		throw new IllegalArgumentException(Messages.message("ldap_not_exist"));
    	}
    	return result;
	}

}
