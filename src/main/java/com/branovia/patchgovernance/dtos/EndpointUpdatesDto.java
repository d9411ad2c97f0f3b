/*
 * Holds one update reported for an endpoint, read from JSON by mapping capitalized keys onto
 * camel-case fields. Lombok generates the accessors, and its setters return the instance so calls
 * can be chained.
 */
package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

@Data
@Accessors(chain = true)
public class EndpointUpdatesDto {
    @JsonProperty("UpdateId")
    private String updateId;
    @JsonProperty("InstallId")
    private String installId;
    @JsonProperty("Title")
    private String title;
    @JsonProperty("OperationSystem")
    private String operationSystem;

    @JsonProperty("Product")
    private List<String> product;

    @JsonSetter("Product")
    public EndpointUpdatesDto setProduct(Object value) {
        if (value instanceof String) {
            // Single string
            this.product = List.of((String) value);
        } else if (value instanceof List) {
            // Array of values, converted to strings
            this.product = ((List<?>) value).stream()
                    .filter(Objects::nonNull)
                    .map(Object::toString)
                    .collect(Collectors.toList());
        } else if (value == null) {
            this.product = null;
        } else {
            throw new IllegalArgumentException("Unsupported type for Product: " + value.getClass());
        }
        return this;
    }

    @JsonProperty("Category")
    private String category;
    @JsonProperty("Severity")
    private String severity;
    @JsonProperty("KBArticles")
    private List<String> kBArticles;
    /**
     * Accepts the key creationTime, CreationTime or ReleaseDate; typed Object so the value keeps
     * whatever JSON type it arrived with.
     */
    @JsonAlias({"CreationTime", "ReleaseDate"})
    private Object creationTime;

    @JsonAlias({"CVEs", "CveIDs"})
    private String cves;

    @JsonProperty("Installed")
    private Boolean installed;

    @JsonAlias({"status", "Status"})
    String status;

    @JsonProperty("RemovalIsSupported")
    private Boolean removalIsSupported;

    private transient Set<String> installIds;
}
