/*
 * Binds BaseEntityDao to PolicyRule and exposes the inherited id lookup as get.
 */
package com.branovia.dao;

import com.branovia.model.PolicyRule;

import org.springframework.stereotype.Repository;

@Repository
public class PolicyRuleDao extends BaseEntityDao<PolicyRule, Long> {

  @Override
  public Class<PolicyRule> getBaseEntity() {
    return PolicyRule.class;
  }


  @Override
  public PolicyRule get(Long id) {
    return super.getEntity(id);
  }
}
