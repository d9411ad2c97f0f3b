/*
 * Holds the optional filter criteria of a report request; Jackson fills it from JSON and skips
 * unknown properties.
 */
package com.branovia.pg.envinsights.endpoint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.Collection;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class RequestFilterQuery {

    Collection<String> severity;

    Collection<String> category;

    Collection<String> status;

    Collection<String> vulnerabilitySource;

    /**
     * Boxed, so an absent value stays null instead of zero.
     */
    Integer daysAgo;


}
