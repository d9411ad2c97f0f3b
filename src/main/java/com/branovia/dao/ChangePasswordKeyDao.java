/*
 * Looks up password-change keys either by their key string or by the user they belong to,
 * returning null when none exists.
 */
package com.branovia.dao;

import com.branovia.model.AppUser;
import com.branovia.model.ChangePasswordKey;

import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.springframework.stereotype.Repository;

@Repository
public class ChangePasswordKeyDao extends BaseEntityDao<ChangePasswordKey, Long> {

	@Override
	public Class<ChangePasswordKey> getBaseEntity() {
		return ChangePasswordKey.class;
	}

	/**
	 * A key matching more than one row throws NonUniqueResultException; only the no-match case is
	 * turned into null.
	 */
	public ChangePasswordKey findByKey(String key) {
		
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<ChangePasswordKey> criteria = builder.createQuery(ChangePasswordKey.class);
		Root<ChangePasswordKey> root = criteria.from(ChangePasswordKey.class);
		criteria.where(builder.equal(root.get("key"), key));
		TypedQuery<ChangePasswordKey> query = em.createQuery(criteria);
		ChangePasswordKey result;
		try {
			result = query.getSingleResult();
		} catch (NoResultException e) {
			return null;
		}
		// Causing the user to be initialised
		result.getUser();
		return result;
	
	}

	/**
	 * At most one key per user is expected: a second key for the same user makes getSingleResult
	 * throw NonUniqueResultException, which is not caught.
	 */
	public ChangePasswordKey findByUser(AppUser user) {
		
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<ChangePasswordKey> criteria = builder.createQuery(ChangePasswordKey.class);
		Root<ChangePasswordKey> root = criteria.from(ChangePasswordKey.class);
		criteria.where(builder.equal(root.get("user"), user));
		TypedQuery<ChangePasswordKey> query = em.createQuery(criteria);
		try {
			return query.getSingleResult();
		} catch (NoResultException e) {
			return null;
		}
	
	}

}
