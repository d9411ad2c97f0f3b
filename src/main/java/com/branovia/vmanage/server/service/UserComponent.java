/*
 * Persists AppUser entities through UserDetailsDao; MANDATORY propagation makes persist throw
 * unless a transaction is already active, so callers must open one first.
 */
package com.branovia.vmanage.server.service;

import com.branovia.dao.UserDetailsDao;
import com.branovia.model.AppUser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class UserComponent {
	@Autowired
	private UserDetailsDao userDao;
	
    @Transactional(propagation = Propagation.MANDATORY)
    public void persist(final AppUser entity) {
        this.userDao.persist(entity);
    }

}
