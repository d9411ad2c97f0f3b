/*
 * Declares the lookup that yields an EntitySearchDef for a given entity class.
 */
package com.branovia.queryengine.searchdef;

import com.branovia.queryengine.EntitySearchDef;

public interface EntitySearchDefFactory {
    EntitySearchDef getEntitySearchDef(Class<?> entityClass);
}
