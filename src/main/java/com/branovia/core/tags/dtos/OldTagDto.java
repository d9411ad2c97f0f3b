/*
 * Mutable holder for a tag's id, URL, name and colour, with one getter and one setter per field.
 * It sets no defaults and does no validation, so any field may be null.
 */
package com.branovia.core.tags.dtos;

import com.branovia.model.shared.TagColor;

/**
 * A tag as the older tags REST API reads and writes it.
 */
public class OldTagDto {

    private Long id;
    private String url;
    private String name;
    private TagColor tagColor;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TagColor getTagColor() {
        return tagColor;
    }

    public void setTagColor(TagColor tagColor) {
        this.tagColor = tagColor;
    }
}
