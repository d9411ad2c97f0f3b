/*
 * Binds BaseEntityDao to LdapGroup and exposes the inherited id lookup under the interface-style
 * name get.
 */
package com.branovia.dao;

import com.branovia.model.LdapGroup;

import org.springframework.stereotype.Repository;

@SuppressWarnings("JpaQlInspection")
@Repository
public class LdapGroupDao extends BaseEntityDao<LdapGroup, Long> {

  @Override
  public Class<LdapGroup> getBaseEntity() {
    return LdapGroup.class;
  }

  @Override
  public LdapGroup get(Long id) {
    return getEntity(id);
  }

}
