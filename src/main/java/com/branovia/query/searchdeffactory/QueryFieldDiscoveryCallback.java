package com.branovia.query.searchdeffactory;

import com.branovia.queryengine.EntitySearchDef;
import com.branovia.queryengine.annotations.QueryField;
import com.branovia.queryengine.searchdef.FieldSearchDef;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

/**
 * An implementation of field/method search scanner callback that will add applicable methods to
 * an entity search definition object based on the field query annotations.
 */
final class QueryFieldDiscoveryCallback implements ReflectionUtils.FieldCallback, ReflectionUtils.MethodCallback {
  private final EntitySearchDef entitySearchDef;

  /**
   * Construct an instance
   *
   * @param entitySearchDef entity search definition
   */
  QueryFieldDiscoveryCallback(EntitySearchDef entitySearchDef) {
    this.entitySearchDef = entitySearchDef;
  }

  /**
   * Process a field
   *
   * @param field field
   */
  public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
    QueryField queryFieldAnnotation = field.getAnnotation(QueryField.class);
    if (queryFieldAnnotation == null) {
      return;
    }

    // The declared type is used as is, with no unwrapping of collections or arrays.
    doWithMember(field.getName(), field.getType(), queryFieldAnnotation);
  }

  /**
   * Process a method
   *
   * @param method method
   */
  public void doWith(Method method) throws IllegalArgumentException, IllegalAccessException {
    QueryField queryFieldAnnotation = method.getAnnotation(QueryField.class);
    if (queryFieldAnnotation == null) {
      return;
    }

    // Spring returns null for methods that are not a bean getter or setter. Such methods fail the
    // scan instead of being ignored.
    PropertyDescriptor propertyDescriptor = BeanUtils.findPropertyForMethod(method);
    if (propertyDescriptor == null) {
      String className = method.getDeclaringClass().getName();
      String methodName = method.getName();
      throw new IllegalArgumentException("Query field declared for non-property method " +
        methodName + " in class " + className);
    }

    // Here the Java property name is also the JPA name. The annotation only supplies the search
    // key.
    String jpaFieldName = propertyDescriptor.getName();
    doWithMember(jpaFieldName, propertyDescriptor.getPropertyType(), queryFieldAnnotation);
  }

  /**
   * Processes a field or a method once field name and type have been determined.
   * Adds appropriate search field info to entity search definition based on the info in the
   * annotation.
   *
   * @param jpaFieldName field name in JPA entity to be populated by corresponding field of the request method
   * @param fieldClass type of the field being searched
   * @param queryFieldAnnotation query field annotation on the field/method
   */
  public void doWithMember(String jpaFieldName, Class<?> fieldClass, QueryField queryFieldAnnotation)
    throws IllegalArgumentException, IllegalAccessException {
    String searchFieldName = queryFieldAnnotation.name();

    // The search key has no default, so an empty name fails the scan.
    if ("".equals(searchFieldName)) {
      throw new IllegalArgumentException("Search name not specified for query field ");
    }

    // The definition is typed by the member's declared type, so an unsupported type fails here.
    FieldSearchDef fieldSearchDef = FieldSearchDefFactory.createFieldSearchDef(jpaFieldName, fieldClass, queryFieldAnnotation.nullValueStrategy());
    // Entries are keyed by the annotation's name, not by the JPA field name.
    entitySearchDef.addFieldSearchDef(searchFieldName, fieldSearchDef);
  }
}
