package com.branovia.queryengine.entities;

import javax.persistence.criteria.JoinType;

/**
 * A relation of the root entity to fetch together with it, with the join type to use.
 */
public class FetchField {
    private final String fieldName;
    private final JoinType joinType;

    public FetchField(String fieldName, JoinType joinType) {
        this.fieldName = fieldName;
        this.joinType = joinType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public JoinType getJoinType() {
        return joinType;
    }
}
