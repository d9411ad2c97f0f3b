/*
 * Implements HealthTestScriptDao on BaseEntityDao. Plain get, create, update and delete pass
 * through to the inherited helpers. The two filtered lookups build Criteria queries against the
 * same entity manager.
 */
package com.branovia.dao;

import com.branovia.model.HealthScript;

import java.util.List;

import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.springframework.stereotype.Repository;

@SuppressWarnings("JpaQueryApiInspection")
@Repository
public class HealthTestScriptDaoImpl extends BaseEntityDao<HealthScript, Long> implements HealthTestScriptDao {

  @Override
  public Class<HealthScript> getBaseEntity() {
    return HealthScript.class;
  }

  @Override
  public List<HealthScript> getAll() {
    return super.getAll();
  }

  @Override
  public HealthScript get(Long id) {
    return super.getEntity(id);
  }

  /**
   * Persists the caller's instance and hands that same object back, not a copy.
   */
  @Override
  public HealthScript create(HealthScript healthTestScript) {
    persist(healthTestScript);
    return healthTestScript;
  }

  /**
   * Both the agent name and the agent version must be equal. The method returns an empty list when
   * no script matches.
   */
  @Override
  public List<HealthScript> getHealthTestScriptsByAgentNameAndVersion(String agentName, String agentVersion) {
    CriteriaBuilder cb = em.getCriteriaBuilder();
    CriteriaQuery<HealthScript> cq = cb.createQuery(HealthScript.class);
    Root<HealthScript> healthTestScript = cq.from(HealthScript.class);
    cq.where(
        cb.and(
            cb.equal(healthTestScript.get("agent").<String>get("name"), agentName),
            cb.equal(healthTestScript.get("agent").<String>get("version"), agentVersion)));
    TypedQuery<HealthScript> query = em.createQuery(cq);
    return query.getResultList();
  }

  @Override
  public List<HealthScript> getHealthTestScriptsByScriptName(String scriptName) {
    CriteriaBuilder cb = em.getCriteriaBuilder();
    CriteriaQuery<HealthScript> cq = cb.createQuery(HealthScript.class);
    Root<HealthScript> healthTestScript = cq.from(HealthScript.class);
    // Uses equality on the name, so every script sharing that name is returned, not just one.
    cq.where(
        cb.equal(healthTestScript.<String>get("name"), scriptName));
    TypedQuery<HealthScript> query = em.createQuery(cq);
    return query.getResultList();
  }

  @Override
  public void deleteHealthTestScript(HealthScript healthTestScript) {
      delete(healthTestScript);
  }

  /**
   * Delegates to the inherited refresh and returns the same instance it received.
   */
  @Override
  public HealthScript update(HealthScript healthTestScript) {
    refresh(healthTestScript);
    return healthTestScript;
  }
}
