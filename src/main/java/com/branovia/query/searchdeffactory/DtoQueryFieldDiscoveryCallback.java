package com.branovia.query.searchdeffactory;

import com.branovia.queryengine.EntitySearchDef;
import com.branovia.queryengine.annotations.DtoQueryField;
import com.branovia.queryengine.searchdef.SimpleFieldSearchDef;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

/**
 * An implementation of field/method search scanner callback that will add applicable methods to
 * an entity search definition object based on the DtoQueryField query annotations found on the DTO.
 */
final class DtoQueryFieldDiscoveryCallback implements ReflectionUtils.FieldCallback, ReflectionUtils.MethodCallback {
  /**
   * Keys added here are DTO property names. Each value holds the mapped JPA name and the JPA field
   * type.
   */
  private final EntitySearchDef entitySearchDef;

  private final Class<?> entityClass;

  /**
   * Construct an instance
   *
   * @param entityClass entity class
   * @param entitySearchDef entity search definition
   */
  DtoQueryFieldDiscoveryCallback(Class<?> entityClass, EntitySearchDef entitySearchDef) {
    this.entityClass = entityClass;
    this.entitySearchDef = entitySearchDef;
  }

  /**
   * Process a field
   *
   * @param field field
   */
  public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
    DtoQueryField dtoQueryFieldAnnotation = field.getAnnotation(DtoQueryField.class);
    if (dtoQueryFieldAnnotation == null) {
      return;
    }

    // Collections and arrays are unwrapped, so a List<String> DTO field is checked against the JPA
    // type as String.
    doWithMember(field.getName(), QueryAnnotationScanReflectionUtils.resolveFieldType(field), dtoQueryFieldAnnotation);
  }

  /**
   * Process a method
   *
   * @param method method
   */
  public void doWith(Method method) throws IllegalArgumentException, IllegalAccessException {
    DtoQueryField dtoQueryFieldAnnotation = method.getAnnotation(DtoQueryField.class);
    if (dtoQueryFieldAnnotation == null) {
      return;
    }

    // Spring returns null when the method is not a bean getter or setter. Annotated non-property
    // methods fail the scan rather than being skipped.
    PropertyDescriptor propertyDescriptor = BeanUtils.findPropertyForMethod(method);
    if (propertyDescriptor == null) {
      String className = method.getDeclaringClass().getName();
      String methodName = method.getName();
      throw new IllegalArgumentException("Query field declared for non-property method " +
        methodName + " in class " + className);
    }

    // The search key is the property name, e.g. getHostName gives "hostName".
    String dtoFieldName = propertyDescriptor.getName();
    doWithMember(dtoFieldName, propertyDescriptor.getPropertyType(), dtoQueryFieldAnnotation);
  }

  /**
   * Processes a field or a method once field name and type have been determined.
   * Adds appropriate search field info to entity search definition based on the info in the
   * annotation.
   *
   * @param dtoFieldName field name to set search definition for
   * @param dtoFieldClass type of the field being searched
   * @param dtoQueryFieldAnnotation query field annotation on the field/method
   */
  private void doWithMember(String dtoFieldName, Class<?> dtoFieldClass, DtoQueryField dtoQueryFieldAnnotation)
    throws IllegalArgumentException, IllegalAccessException {

    String jpaFieldName = dtoQueryFieldAnnotation.jpaFieldName();
    // There is no fallback to the DTO name, so an empty jpaFieldName fails the scan.
    if ("".equals(jpaFieldName)) {
      throw new IllegalArgumentException("JPA name not specified for DTO field search definition");
    }

    Class<?> jpaFieldClass = getAndValidateJpaFieldType(dtoFieldClass, jpaFieldName);
    // The definition is typed by the JPA field, not the DTO field.
    SimpleFieldSearchDef<?> fieldSearchDef = FieldSearchDefFactory.createFieldSearchDef(jpaFieldName, jpaFieldClass, dtoQueryFieldAnnotation.nullValueStrategy());
    entitySearchDef.addFieldSearchDef(dtoFieldName, fieldSearchDef);
  }

  private Class<?> getAndValidateJpaFieldType(Class<?> dtoFieldClass, String jpaFieldName) {
    String fullJpaFieldName = entityClass.getName() + "." + jpaFieldName;

    // A dotted name such as "host.name" is followed through the entity's declared fields.
    Class<?> jpaFieldClass = QueryAnnotationScanReflectionUtils.getPropertyClass(entityClass, jpaFieldName);
    if (jpaFieldClass == null) {
      throw new IllegalArgumentException("JPA field " + fullJpaFieldName + " not found");
    }

    // A String DTO field accepts any JPA type. Otherwise the JPA type must equal the DTO type or
    // be a subtype: a Number DTO field accepts a Long JPA field. Primitives and wrappers do not
    // match, so an int DTO field fails against an Integer JPA field.
    if (!dtoFieldClass.isAssignableFrom(jpaFieldClass) &&
      !dtoFieldClass.equals(String.class)) {
      String jpaFieldClassName = jpaFieldClass.getName();
      String dtoFieldClassName = dtoFieldClass.getName();
      throw new IllegalArgumentException(fullJpaFieldName + " is of type " + jpaFieldClassName + " and cannot be assigned to DTO field of type " + dtoFieldClassName);
    }

    return jpaFieldClass;
  }
}
