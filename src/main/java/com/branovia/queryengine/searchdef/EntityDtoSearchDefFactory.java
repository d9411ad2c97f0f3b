/*
 * Extends the entity search-definition factory with a setter for a typed DTO class.
 */
package com.branovia.queryengine.searchdef;

public interface EntityDtoSearchDefFactory<D> extends EntitySearchDefFactory {

    void setDtoClass(Class<D> tClass);
}
