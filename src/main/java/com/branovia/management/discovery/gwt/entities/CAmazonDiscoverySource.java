/*
 * Carries the Amazon EC2 settings of a discovery source to the client: an access and secret key
 * pair plus a tag import strategy and an optional list of tag names. getDiscoverySourceType always
 * reports AMAZON_EC2, and every setter returns this so values can be chained after the id-and-name
 * constructor.
 */
package com.branovia.management.discovery.gwt.entities;

import com.branovia.model.shared.DiscoverySourceType;

public class CAmazonDiscoverySource extends AbstractDiscoverySource {

    private String accessKey;
    private String secretKey;

    /**
     * One of ALL, SPECIFIC or NONE; the converter sets it by matching the server entity's strategy
     * constant name.
     */
    private com.branovia.management.discovery.gwt.entities.CTagsImportStrategy tagsImportStrategy;

    /**
     * Stays null when no tag list is stored; the setter keeps the caller's list reference rather
     * than a copy.
     */
    private java.util.List<String> specificTagsToImport;

    public CAmazonDiscoverySource() {
    }

    public CAmazonDiscoverySource(Long sourceId, String sourceName) {
        super(sourceId, sourceName);
    }

    @Override
    public DiscoverySourceType getDiscoverySourceType() {
        return DiscoverySourceType.AMAZON_EC2;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public CAmazonDiscoverySource setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public CAmazonDiscoverySource setSecretKey(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    public com.branovia.management.discovery.gwt.entities.CTagsImportStrategy getTagsImportStrategy() {
        return tagsImportStrategy;
    }

    public CAmazonDiscoverySource setTagsImportStrategy(com.branovia.management.discovery.gwt.entities.CTagsImportStrategy tagsImportStrategy) {
        this.tagsImportStrategy = tagsImportStrategy;
        return this;
    }

    public java.util.List<String> getSpecificTagsToImport() {
        return specificTagsToImport;
    }

    public CAmazonDiscoverySource setSpecificTagsToImport(java.util.List<String> specificTagsToImport) {
        this.specificTagsToImport = specificTagsToImport;
        return this;
    }
}
