package com.branovia.rest.dtos;

import java.util.Objects;

/**
 * Base of the REST DTOs: an id and a display name. The setters return the subclass given as T, so
 * calls can be chained.
 */
public abstract class BaseDto<T extends BaseDto<T>> {

    private Long id;
    private String displayName;

    public Long getId() {
        return id;
    }

    @SuppressWarnings("unchecked")
    public T setId(Long id) {
        this.id = id;
        return (T) this;
    }

    public String getDisplayName() {
        return displayName;
    }

    @SuppressWarnings("unchecked")
    public T setDisplayName(String displayName) {
        this.displayName = displayName;
        return (T) this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseDto<?> baseDto = (BaseDto<?>) o;
        return Objects.equals(id, baseDto.id) && Objects.equals(displayName, baseDto.displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, displayName);
    }
}
