/*
 * Binds BaseEntityDao to Script entities with no extra queries.
 */
package com.branovia.dao;

import com.branovia.model.Script;

import org.springframework.stereotype.Repository;

@Repository
public class ScriptDao extends BaseEntityDao<Script, Long> {

  @Override
  public Class<Script> getBaseEntity() {
    return Script.class;
  }

}
