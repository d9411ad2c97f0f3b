/*
 * Declares the fluent registration contract that maps query tokens to JPA field names, with one
 * add method per value kind. Every add method returns an EntitySearchDefBuilder, so registrations
 * can be chained.
 */
package com.branovia.queryengine.searchdef;

import com.branovia.queryengine.entities.NullValueStrategy;

public interface EntitySearchDefBuilder {
    /**
     * Only string, long and sub fields accept a NullValueStrategy; the shorter overloads take no
     * strategy and leave its choice to the implementation.
     */
    EntitySearchDefBuilder addStringField(String queryToken, String jpaFieldName, NullValueStrategy nullValueStrategy);

    EntitySearchDefBuilder addStringField(String queryToken, String jpaFieldName);


    EntitySearchDefBuilder addIntegerField(String queryToken, String jpaFieldName);
    EntitySearchDefBuilder addLongField(String queryToken, String jpaFieldName, NullValueStrategy nullValueStrategy);

    EntitySearchDefBuilder addLongField(String queryToken, String jpaFieldName);

    EntitySearchDefBuilder addBooleanField(String queryToken, String jpaFieldName);

    EntitySearchDefBuilder addDateField(String queryToken, String jpaFieldName);

    <E extends Enum<E>> EntitySearchDefBuilder addEnumField(String queryToken, String jpaFieldName, Class<E> enumClass);

    EntitySearchDefBuilder addSubField(String queryToken, String jpaFieldName, NullValueStrategy nullValueStrategy);

    EntitySearchDefBuilder addDumbField(String queryToken, String jpaFieldName);
}
