/*
 * Searches stored directory users: a substring search over three name attributes, plus per-server
 * lookups by principal name or account name. Matching is case-insensitive. getAll uppercases both
 * the query and the columns, and the private finder lowercases both sides. The single-user lookups
 * return null when no user matches.
 */
package com.branovia.dao;

import com.branovia.model.LdapServer;
import com.branovia.model.LdapUser;

import java.util.List;

import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.stereotype.Repository;

@SuppressWarnings("JpaQlInspection")
@Repository
public class LdapUserDao extends BaseEntityDao<LdapUser, Long> {

  @Override
  public Class<LdapUser> getBaseEntity() {
    return LdapUser.class;
  }

  /**
   * Return up to {@code limit} users whose principal name, account name or display name
   * contains the query string (case-insensitive); a blank query matches all users.
   */
  public List<LdapUser> getAll(String queryString, int limit) {
    // queryString must be non-null. It is uppercased before the patterns are built so that they
    // compare against upper(column). For example, "smi" becomes "%SMI%" and "SMI%", which match
    // "John Smith".
    queryString = queryString.toUpperCase();
    CriteriaBuilder cb = em.getCriteriaBuilder();
    CriteriaQuery<LdapUser> cq = cb.createQuery(LdapUser.class);
    Root<LdapUser> user = cq.from(LdapUser.class);

    String qs = "%" + queryString + "%";
    String qsStart = queryString + "%";

    final Path<String> upnPath = user.<String>get("userPrincipalName");
    final Predicate mPrincipalName = cb.like(cb.upper(upnPath), qs);
    final Predicate mPrincipalNameStart = cb.like(cb.upper(upnPath), qsStart);

    final Path<String> sanPath = user.<String>get("samAccountName");
    final Predicate mSamAccountName = cb.like(cb.upper(sanPath), qs);
    final Predicate mSamAccountNameStart = cb.like(cb.upper(sanPath), qsStart);

    final Path<String> dnPath = user.<String>get("displayName");
    final Predicate mDisplayName = cb.like(cb.upper(dnPath), qs);
    final Predicate mDisplayNameStart = cb.like(cb.upper(dnPath), qsStart);

    Predicate matched = cb.or(
            mPrincipalName, mPrincipalNameStart,
            mSamAccountName, mSamAccountNameStart,
            mDisplayName, mDisplayNameStart);

    // A blank or whitespace-only query adds no WHERE clause, so any users up to limit are
    // returned. The trim applies only to this check; a non-blank query keeps its spaces inside the
    // patterns.
    if (queryString.trim().length() != 0) {
      cq.where(matched);
    }

    TypedQuery<LdapUser> query = em.createQuery(cq);
    // Caps the number of rows; with no ORDER BY, which users fill the limit is not defined.
    query.setMaxResults(limit);
    return query.getResultList();
  }

  /**
   * Lists every user whose ldapServer association equals the given server.
   */
  @Deprecated
  public List<LdapUser> get(LdapServer ldapServer) {
    CriteriaBuilder cb = em.getCriteriaBuilder();
    CriteriaQuery<LdapUser> cq = cb.createQuery(LdapUser.class);
    Root<LdapUser> user = cq.from(LdapUser.class);

    cq.where(cb.equal(user.get("ldapServer"), ldapServer));
    TypedQuery<LdapUser> query = em.createQuery(cq);
    return query.getResultList();
  }

  /*
   * Find an ActiveDirectory user by his or her two unique identifiers.
   */
  @Deprecated
  public LdapUser findUserByUserPrincipalName(LdapServer ldapServer, String userPrincipalName) {
    String attributeName = "userPrincipalName";
    return findUserByCaseInsensitiveAttribute(ldapServer, attributeName, userPrincipalName);
  }

  @Deprecated
  public LdapUser findUserBySamAccountName(LdapServer ldapServer, String samAccountName) {
    String attributeName = "samAccountName";
    return findUserByCaseInsensitiveAttribute(ldapServer, attributeName, samAccountName);
  }

  /**
   * Requires the server to match and compares lower(column) with the lowercased value.
   * valueToFindCaseInsensitive must be non-null. The method returns null when absent, and
   * getSingleResult throws NonUniqueResultException on several matches.
   */
  private LdapUser findUserByCaseInsensitiveAttribute(LdapServer server, String attribute,
      String valueToFindCaseInsensitive) {
    CriteriaBuilder cb = em.getCriteriaBuilder();
    CriteriaQuery<LdapUser> cq = cb.createQuery(LdapUser.class);
    Root<LdapUser> user = cq.from(LdapUser.class);

    // attribute is an entity field name, supplied only by the two finders above.
    Path<String> pathToCompareTo = user.<String>get(attribute);

    cq.where(cb.and(
        cb.equal(user.get("ldapServer"), server),
        cb.equal(cb.lower(pathToCompareTo), valueToFindCaseInsensitive.toLowerCase())
    ));

    TypedQuery<LdapUser> query = em.createQuery(cq);
    LdapUser result = null;
    try {
      result = query.getSingleResult();
    } catch (NoResultException ignored) {
    }
    return result;
  }

}
