package com.branovia.query.searchdeffactory;

import com.branovia.queryengine.EntitySearchDef;
import com.branovia.queryengine.searchdef.EntitySearchDefFactory;

import org.springframework.util.ReflectionUtils;

/**
 * Utility class that creates and returns an entity search definition object based
 * on QueryField query field annotations on entity class
 */
public class AnnotationBasedEntitySearchDefFactory implements EntitySearchDefFactory {
  /**
   * Return search definition for the specified entity class scanning it for fields
   * using QueryField annotation.
   *
   * @param entityClass entity class
   * @return entity search definition object
   */
  @Override
  public EntitySearchDef getEntitySearchDef(Class<?> entityClass) {
    // The callback fills this definition as the scan runs, so it is complete once both passes
    // return.
    EntitySearchDef result = new EntitySearchDef();

    QueryFieldDiscoveryCallback queryFieldDiscoveryCallback = new QueryFieldDiscoveryCallback(result);
    callDiscoveryForEachFieldAndMethod(entityClass, queryFieldDiscoveryCallback);

    return result;
  }

  private void callDiscoveryForEachFieldAndMethod(Class<?> entityClass, QueryFieldDiscoveryCallback queryFieldDiscoveryCallback) {
    // Spring's ReflectionUtils also walks superclasses, so annotated members inherited from base
    // entity classes are included. Fields are scanned before getters.
    ReflectionUtils.doWithFields(entityClass, queryFieldDiscoveryCallback);
    ReflectionUtils.doWithMethods(entityClass, queryFieldDiscoveryCallback);
  }
}
