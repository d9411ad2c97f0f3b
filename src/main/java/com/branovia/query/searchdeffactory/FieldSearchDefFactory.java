package com.branovia.query.searchdeffactory;

import com.branovia.queryengine.entities.NullValueStrategy;
import com.branovia.queryengine.searchdef.BooleanFieldSearchDef;
import com.branovia.queryengine.searchdef.DateFieldSearchDef;
import com.branovia.queryengine.searchdef.IntegerFieldSearchDef;
import com.branovia.queryengine.searchdef.LongFieldSearchDef;
import com.branovia.queryengine.searchdef.SimpleFieldSearchDef;
import com.branovia.queryengine.searchdef.StringFieldSearchDef;

import java.util.Date;

/**
 * Helper class that can create field search definitions based on the corresponding field type.
 */
abstract class FieldSearchDefFactory {
  /**
   * Create a search definition for the specified JPA field
   *
   * @param jpaFieldName name of the JPA entity field
   * @param jpaFieldClass type of the field
   * @param nullValueStrategy null value management strategy
   * @return search definition for the field
   */
  static SimpleFieldSearchDef<?> createFieldSearchDef(String jpaFieldName, Class<?> jpaFieldClass,
                                                      NullValueStrategy nullValueStrategy) {
    SimpleFieldSearchDef<?> fieldSearchDef;

    // Primitive and boxed forms map to the same definition. Classes must match exactly, so a Date
    // subclass is not treated as a Date and reaches the exception.
    if (Integer.class.equals(jpaFieldClass) || int.class.equals(jpaFieldClass)) {
      fieldSearchDef = new IntegerFieldSearchDef(jpaFieldName, nullValueStrategy);
    } else if (Long.class.equals(jpaFieldClass) || long.class.equals(jpaFieldClass)) {
      fieldSearchDef = new LongFieldSearchDef(jpaFieldName, nullValueStrategy);
    } else if (Boolean.class.equals(jpaFieldClass) || boolean.class.equals(jpaFieldClass)) {
      fieldSearchDef = new BooleanFieldSearchDef(jpaFieldName, nullValueStrategy);
    } else if (String.class.equals(jpaFieldClass)) {
      fieldSearchDef = new StringFieldSearchDef(jpaFieldName, nullValueStrategy);
    } else if (Date.class.equals(jpaFieldClass)) {
      fieldSearchDef = new DateFieldSearchDef(jpaFieldName, nullValueStrategy);
    } else if (Enum.class.isAssignableFrom(jpaFieldClass)) {
      fieldSearchDef = QueryAnnotationScanReflectionUtils.getEnumFieldSearchDef(jpaFieldClass, jpaFieldName, nullValueStrategy);
    } else {
      // An unsupported type fails the whole scan instead of leaving the field out of the
      // definition.
      throw new IllegalArgumentException("Don't know how to handle field of type " + jpaFieldClass.getName() +
                                         " for field " + jpaFieldName);
    }
    return fieldSearchDef;
  }
}
