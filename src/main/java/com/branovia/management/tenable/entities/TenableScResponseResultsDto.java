/*
 * Adds a paged payload read from the JSON "response" key to the shared error fields. Because of
 * type erasure, the full generic type including T must be given when deserializing.
 */
package com.branovia.management.tenable.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TenableScResponseResultsDto<T> extends TenableScGenericResponseDto {
    @JsonProperty(value = "response")
    private TenableScResponseAbstractResultsDto<T> abstractResultsDto;

    public TenableScResponseAbstractResultsDto<T> getAbstractResultsDto() {
        return abstractResultsDto;
    }

    public TenableScResponseResultsDto<T> setAbstractResultsDto(TenableScResponseAbstractResultsDto<T> abstractResultsDto) {
        this.abstractResultsDto = abstractResultsDto;
        return this;
    }
}
