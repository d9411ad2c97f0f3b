package com.branovia.query.searchdeffactory;

import com.branovia.queryengine.EntitySearchDef;
import com.branovia.queryengine.searchdef.EntityDtoSearchDefFactory;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * An entity search definition factory that will discover an entity's search fields by scanning a DTO
 * for DtoQueryField field annotations.
 *
 * @param <D> DTO type
 */
@Component("dtoAnnotationBasedEntitySearchDefFactory")
@Scope(value= ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class DtoAnnotationBasedEntitySearchDefFactory<D>  implements EntityDtoSearchDefFactory<D> {
  /**
   * Must be set through the constructor or setter before getEntitySearchDef; the no-argument
   * constructor leaves it null. Prototype scope gives each injection point its own instance, so
   * one setDtoClass call does not change another's DTO.
   */
  private Class<D> dtoClass;

  /**
   * Constructor: default constructor for Spring reflection
   */
  public DtoAnnotationBasedEntitySearchDefFactory() {
  }

  /**
   * Constructor with DTO class
   *
   * @param dtoClass DTO class with field search annotations
   */
  public DtoAnnotationBasedEntitySearchDefFactory(Class<D> dtoClass) {
    this.dtoClass = dtoClass;
  }

  /**
   * Set the DTO class
   *
   * @param dtoClass DTO class with field search annotations
   */
  public void setDtoClass(Class<D> dtoClass) {
    this.dtoClass = dtoClass;
  }

  /**
   * Scan the DTO for field search annotations and return a search defininition containing
   * the applicable search fields. The definition will contain search definitions for all
   * fields annotated with DtoQueryField annotation in the DTO along with all their supertypes.
   * The search keys will be the field names in the DTO and the field definitions will include
   * the mapping from the DTO field names to JPA field names as well as the JPA field type.
   *
   * @param entityClass entity class the DTO fields are mapped to
   * @return search definition
   */
  @Override
  public EntitySearchDef getEntitySearchDef(Class<?> entityClass) {
    EntitySearchDef result = new EntitySearchDef();

    // The entity class goes only to the callback, which resolves each jpaFieldName on it and
    // checks its type.
    DtoQueryFieldDiscoveryCallback queryFieldDiscoveryCallback = new DtoQueryFieldDiscoveryCallback(entityClass, result);
    callDiscoveryForEachFieldAndMethod(entityClass, queryFieldDiscoveryCallback);

    return result;
  }

  private void callDiscoveryForEachFieldAndMethod(Class<?> entityClass, DtoQueryFieldDiscoveryCallback queryFieldDiscoveryCallback) {
    // The scan walks the DTO class and its superclasses, not the entity class, so annotated fields
    // in DTO base classes are included.
    ReflectionUtils.doWithFields(dtoClass, queryFieldDiscoveryCallback);
    ReflectionUtils.doWithMethods(dtoClass, queryFieldDiscoveryCallback);
  }
}
