/*
 * Issues and checks password-change keys, one per user. createKey deletes the user's earlier key
 * before saving a new random one. findUserByKey returns the key's user only while the key is at
 * most one day old, and deletes the key once it has expired.
 */
package com.branovia.vmanage.server.service;

import com.branovia.core.time.services.TimeService;
import com.branovia.dao.ChangePasswordKeyDao;
import com.branovia.model.AppUser;
import com.branovia.model.ChangePasswordKey;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ChangePasswordKeyService {

	@Autowired
	private TimeService timeService;

	/**
	 * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
	 */
	private static final long KEY_MAX_AGE = 1 * 1000 * 60 * 60 * 24;

	@Autowired
	private ChangePasswordKeyDao dao;
	
	@Transactional(readOnly = true)
	public List<ChangePasswordKey> getAll() {
		return dao.getAll();
	}

	@Transactional(readOnly = true)
	public AppUser findUserByKey(String key) {
		
		ChangePasswordKey changePasswordKey = dao.findByKey(key);
		if (null == changePasswordKey) {
			return null;
		}
		
		// A key exactly KEY_MAX_AGE old is still accepted, because only a strictly larger age
		// expires it.
		long age = timeService.readCurrentTimeMs() - changePasswordKey.getKeyCreationDate().getTime();
		if (age > KEY_MAX_AGE) {
			dao.delete(changePasswordKey);
			
			return null;
		}
		
		return changePasswordKey.getUser();
	}
	
	@Transactional
	public String createKey(AppUser user) {
		ChangePasswordKey obsoleteKey = dao.findByUser(user);
		if (null != obsoleteKey) {
			dao.delete(obsoleteKey);
		}
		
		// The key is a random UUID string followed by a "-CK" suffix.
		String key = UUID.randomUUID().toString() + "-CK";
		
		ChangePasswordKey changePasswordKey = new ChangePasswordKey();
		changePasswordKey.setKey(key);
		changePasswordKey.setUser(user);
		changePasswordKey.setKeyCreationDate(timeService.readCurrentDate());
		
		dao.persist(changePasswordKey);
		
		return key;
	}
	
	@Transactional
	public void removeKey(String key) {
		ChangePasswordKey changePasswordKey = dao.findByKey(key);
		dao.delete(changePasswordKey);
	}
}
