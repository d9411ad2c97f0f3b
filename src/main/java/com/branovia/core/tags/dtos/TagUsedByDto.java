/*
 * Pairs an id with an endpoint count and a list of smart group names; Lombok generates the
 * accessors, and its setters chain.
 */
package com.branovia.core.tags.dtos;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TagUsedByDto {

    private Long id;
    private Integer endpointsCount;
    private List<String> smartGroups;

}
