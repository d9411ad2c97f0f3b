/*
 * Carries a tag-assignment request: tag ids to add and remove, applied to listed endpoints, to all
 * endpoints, or to those matched by a query string.
 */
package com.branovia.core.endpoints.dtos;

import java.util.List;

import lombok.Data;

@Data
public class EndpointAssignTagsDto {
    private List<Long> endpoints;
    private List<Long> tagsToAdd;

    private List<Long> tagsToRemove;

    private Boolean allEndpoints;

    private String query;


}
