package com.branovia.query.searchdeffactory;

import com.branovia.queryengine.annotations.EnumValueQueryField;
import com.branovia.queryengine.annotations.QueryField;
import com.branovia.queryengine.entities.NullValueStrategy;
import com.branovia.queryengine.searchdef.EnumFieldSearchDef;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;

/**
 * Various reflection utitilties used for annotation scanning
 */
public abstract class QueryAnnotationScanReflectionUtils {
  /**
   * Construct an instance of a enum search definition fragment for the specified parameters.
   *
   * @param fieldClass enum class
   * @param jpaFieldName name of field in JPA
   * @param nullValueStrategy strategy for handling null values
   * @return instance of enum field search definition
   */
  static <E extends Enum<E>> EnumFieldSearchDef<?> getEnumFieldSearchDef(Class<?> fieldClass, String jpaFieldName, NullValueStrategy nullValueStrategy) {
    // Callers must pass an enum class. The unchecked cast only gives the type a name so E can be
    // bound.
    @SuppressWarnings("unchecked") Class<E> enumClass = (Class<E>) fieldClass;      // just to make next statement work

    EnumFieldSearchDef<E> enumSearchDef = new EnumFieldSearchDef<E>(jpaFieldName, nullValueStrategy);
    for (E value : enumClass.getEnumConstants()) {
      String valueName = value.name();

      // A name is chosen per constant: the QueryField name first, then the EnumValueQueryField
      // name, then the constant name. For example, RUNNING annotated with EnumValueQueryField name
      // "up" is searched as "up".
      QueryField annotation = getEnumFieldQueryAnnotation(enumClass, valueName);

      String name;
      if (annotation != null) {
        name = annotation.name();
      } else {
        EnumValueQueryField enumValueQueryField = getEnumValueQueryFieldAnnotation(enumClass, valueName);
        if (enumValueQueryField != null) {
          name = enumValueQueryField.name();
        } else {
          name = valueName;
        }
      }
      enumSearchDef.addNameToValueMapping(name, value);
    }
    return enumSearchDef;
  }

  /**
   * Retrieve the query field annotation for the enum value.
   *
   * @param enumClass class of enum value containing field
   * @param valueName enum value
   * @return query field annotation or null
   */
  private static <E extends Enum<E>> EnumValueQueryField getEnumValueQueryFieldAnnotation(Class<E> enumClass, String valueName) {
    // Enum constants are public static fields, so a lookup by constant name finds them.
    Field field = getField(enumClass, valueName);
    return field.getAnnotation(EnumValueQueryField.class);
  }

  /**
   * Retrieve the QueryField annotation for the enum value.
   *
   * @param enumClass enum class to search
   * @param valueName name of the value or constant to search
   * @return query field annotation or null
   */
  private static <E extends Enum<E>> QueryField getEnumFieldQueryAnnotation(Class<E> enumClass, String valueName) {
    Field field = getField(enumClass, valueName);
    return field.getAnnotation(QueryField.class);
  }

  /**
   * Get class of a field by name searching the entity class for the getter method
   * or if getter not found, for the property itself
   *
   * @param classToSearch class to search
   * @param propertyName property name to search
   * @return type of the field or null if field not found
   */
  static Class<?> getPropertyClass(Class<?> classToSearch, String propertyName) {
    // The getter is tried first, and its return type wins over a field of the same name. The
    // getter lookup sees public and inherited methods. The field fallback sees only fields
    // declared in this class, of any visibility.
    Class<?> result = findMethodReturnTypeForProperty(classToSearch, propertyName);
    if (result != null) {
      return result;
    }

    return findFieldTypeForProperty(classToSearch, propertyName);
  }

  /**
   * Search for a field in a class recursively using the dot joined property string
   *
   * @param classToSearch class to search
   * @param propertyName property name to search
   * @return type of the field or null if field not found
   */
  private static Class<?> findFieldTypeForProperty(Class<?> classToSearch, String propertyName) {
    String currentPropertyName = propertyName;
    String childPropertyName = null;

    // Only the first dot splits the path: "host.owner.name" gives "host", and "owner.name" is
    // searched recursively.
    if (propertyName.contains(".")) {
      currentPropertyName = propertyName.substring(0, propertyName.indexOf('.'));
      childPropertyName = propertyName.substring(propertyName.indexOf('.') + 1);
    }

    for (Field classField : classToSearch.getDeclaredFields()) {
      if (classField.getName().equals(currentPropertyName)) {
        // The last segment returns the raw declared type. Intermediate segments are unwrapped, so
        // "hosts.name" on a List<Host> field continues in Host.
        if (childPropertyName == null) {
          return classField.getType();
        }
        Class<?> fieldType = resolveFieldType(classField);
        return findFieldTypeForProperty(fieldType, childPropertyName);
      }
    }

    // Returns null when the field is not declared directly on this class, including fields that
    // are only inherited.
    return null;
  }

  /**
   * Resolve the element type of a collection or array field, or the field type otherwise
   *
   * @param field field to inspect
   * @return resolved field type
   */
  public static Class<?> resolveFieldType(Field field) {
    if (Collection.class.isAssignableFrom(field.getType())) {
      // Requires the field to be declared with a concrete type argument. Set<Host> gives Host, and
      // the first argument is used.
      ParameterizedType genericType = (ParameterizedType) field.getGenericType();
      if (genericType != null) {
        return (Class) genericType.getActualTypeArguments()[0];
      }
    }
    else
    if (field.getType().isArray()) {
      // String[] gives String.
      return field.getType().getComponentType();
    }

    return field.getType();
  }

  /**
   * Search for getter method in a class using the property name
   *
   * @param classToSearch class to search
   * @param propertyName property name to search
   * @return return type of the getter method or null
   */
  private static Class<?> findMethodReturnTypeForProperty(Class<?> classToSearch, String propertyName) {
    // "hostName" gives isHostName and getHostName. The first public method with either name is
    // used, whatever its parameters or return type. A dotted name never matches here, so it falls
    // through to the field lookup.
    String booleanGetterName = "is" + propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
    String nonBooleanGetterName = "get" + propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);

    for (Method classMethod : classToSearch.getMethods()) {
      String classMethodName = classMethod.getName();
      if (classMethodName.equals(booleanGetterName) ||
          classMethodName.equals(nonBooleanGetterName)) {
        return classMethod.getReturnType();
      }
    }

    return null;
  }

  /**
   * Retrieve the specified field from the specified class
   *
   * @param classToSearch class to search
   * @param fieldName name field to search
   * @return field in the class
   */
  private static Field getField(Class<?> classToSearch, String fieldName) {
    try {
      // getField sees only public fields, which includes enum constants. A missing field is
      // rethrown unchecked.
      return classToSearch.getField(fieldName);
    } catch (NoSuchFieldException | SecurityException e) {
      throw new RuntimeException("Failed to reflect " + classToSearch.getName() + "." + fieldName);
    }
  }
}
