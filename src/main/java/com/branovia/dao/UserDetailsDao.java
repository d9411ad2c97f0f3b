/*
 * Counts AppUser rows whose status is NON_DELETABLE, excluding any user whose email equals the
 * fixed literal address, using the entity manager inherited from BaseEntityDao.
 */
package com.branovia.dao;

import com.branovia.model.AppUser;
import com.branovia.model.shared.UserStatus;

import org.springframework.stereotype.Repository;

@Repository
public class UserDetailsDao extends BaseEntityDao<AppUser, Long> {
    @Override
    public Class<AppUser> getBaseEntity() {return AppUser.class;}

    /**
     * A JPQL count always returns one row, so an empty match gives 0 rather than null.
     */
    public Long getNonDeletableUsersCountExceptPolicyManager() {
        return em.createQuery("SELECT count(user.id) " +
                "FROM AppUser user WHERE user.status = ?1 " +
                "AND user.email <> ?2", Long.class)
                .setParameter(1, UserStatus.NON_DELETABLE)
                .setParameter(2, "policy@policy.com")
                .getSingleResult();
    }
}
