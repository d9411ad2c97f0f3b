/*
 * Mutable holder for one update's data as read from WSUS, filled field by field through setters.
 * Every field starts null, lists included, so readers must handle a missing list as well as an
 * empty one. Setters keep the list they are given rather than a copy, so later changes by the
 * caller show through.
 */
package com.branovia.patchgovernance.dtos;

import java.util.List;

/**
 * An update as read from a WSUS server, before it becomes an UpdatePatch.
 */
public class WsusUpdateDto {

    private String updateId;
    /**
     * Boxed, so an unset revision is null rather than 0, and unboxing it unchecked throws
     * NullPointerException.
     */
    private Integer revisionNumber;
    private String title;
    private String description;
    /**
     * A plain string: nothing here checks it against a fixed set of classifications.
     */
    private String classification;
    private List<String> kbArticles;
    private List<String> products;
    private List<String> productFamilies;
    /**
     * Like the other lists, dependsOn and supersededBy are neither checked nor deduplicated here,
     * and one value may sit in both.
     */
    private List<String> dependsOn;
    private List<String> supersededBy;

    public String getUpdateId() {
        return updateId;
    }

    public void setUpdateId(String updateId) {
        this.updateId = updateId;
    }

    public Integer getRevisionNumber() {
        return revisionNumber;
    }

    public void setRevisionNumber(Integer revisionNumber) {
        this.revisionNumber = revisionNumber;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getClassification() {
        return classification;
    }

    public void setClassification(String classification) {
        this.classification = classification;
    }

    public List<String> getKbArticles() {
        return kbArticles;
    }

    public void setKbArticles(List<String> kbArticles) {
        this.kbArticles = kbArticles;
    }

    public List<String> getProducts() {
        return products;
    }

    public void setProducts(List<String> products) {
        this.products = products;
    }

    public List<String> getProductFamilies() {
        return productFamilies;
    }

    public void setProductFamilies(List<String> productFamilies) {
        this.productFamilies = productFamilies;
    }

    public List<String> getDependsOn() {
        return dependsOn;
    }

    public void setDependsOn(List<String> dependsOn) {
        this.dependsOn = dependsOn;
    }

    public List<String> getSupersededBy() {
        return supersededBy;
    }

    public void setSupersededBy(List<String> supersededBy) {
        this.supersededBy = supersededBy;
    }
}
