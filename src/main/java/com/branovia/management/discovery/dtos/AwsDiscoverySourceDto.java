package com.branovia.management.discovery.dtos;

import com.branovia.management.discovery.amazon.entities.TagsImportStrategy;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * AWS source as the REST endpoints take and return it. specificTags is the comma separated tag
 * list. Chained setters return this.
 */
@Data
@Accessors(chain = true)
public class AwsDiscoverySourceDto {
    private String name;
    private String accessKey;
    private String secretKey;
    private TagsImportStrategy importTags;
    private String specificTags;
}
