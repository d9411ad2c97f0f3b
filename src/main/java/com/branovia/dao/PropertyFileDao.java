/*
 * Stores property files attached to agent packages and finds them by package or by uuid. New files
 * take their create date from TimeService and are persisted through the base DAO.
 */
package com.branovia.dao;

import com.branovia.core.time.services.TimeService;
import com.branovia.model.AgentPackage;
import com.branovia.model.PropertyFile;

import java.util.List;

import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PropertyFileDao extends BaseEntityDao<PropertyFile, Long> {

  @Autowired
  private TimeService timeService;

  @Override
  public Class<PropertyFile> getBaseEntity() {
    return PropertyFile.class;
  }

  public List<PropertyFile> findByPackage(AgentPackage agentPackage) {
    CriteriaBuilder builder = em.getCriteriaBuilder();
    CriteriaQuery<PropertyFile> criteria = builder.createQuery(PropertyFile.class);
    Root<PropertyFile> root = criteria.from(PropertyFile.class);
    criteria.where(builder.equal(root.get("agentPackage"), agentPackage));
    TypedQuery<PropertyFile> query = em.createQuery(criteria);
    return query.getResultList();
  }

  /**
   * Returns a list, because the query does not assume a uuid belongs to a single file.
   */
  public List<PropertyFile> findByUuid(String uuid) {
    CriteriaBuilder builder = em.getCriteriaBuilder();
    CriteriaQuery<PropertyFile> criteria = builder.createQuery(PropertyFile.class);
    Root<PropertyFile> root = criteria.from(PropertyFile.class);
    criteria.where(builder.equal(root.get("uuid"), uuid));
    TypedQuery<PropertyFile> query = em.createQuery(criteria);
    return query.getResultList();
  }

  /**
   * Builds a file that starts with run set to false and createDate set to the current time. It is
   * persisted before return, and the same instance is handed back.
   */
  public PropertyFile create(String name, String uuid, String content, AgentPackage aPackage) {
    PropertyFile object = new PropertyFile();
    object.setName(name);
    object.setUuid(uuid);
    object.setContent(content);
    object.setAgentPackage(aPackage);
    object.setRun(false);
    object.setCreateDate(timeService.readCurrentDate());
    persist(object);
    return object;
  }

}
