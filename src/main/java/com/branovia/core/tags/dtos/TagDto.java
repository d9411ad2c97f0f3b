/*
 * Holds a tag's name, color, source, creator name and creation time for transfer. Each setter
 * returns this instance, so TagConverter can fill one in a single chain that also sets the id and
 * display name through BaseDto.
 */
package com.branovia.core.tags.dtos;

import com.branovia.model.shared.TagColor;
import com.branovia.model.shared.TagSource;
import com.branovia.rest.dtos.BaseDto;

public class TagDto extends BaseDto<TagDto> {

    private String name;
    /**
     * Holds what getTime() returns for the tag's creation date. It is boxed, so it stays null
     * until set.
     */
    private Long creationDate;
    /**
     * Holds a name, not a reference: TagConverter stores the creator's full name here, or null
     * when the tag has no creator.
     */
    private String createdBy;

    private TagColor color;
    private TagSource source;

    public String getName() {
        return name;
    }

    public TagDto setName(String name) {
        this.name = name;
        return this;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public TagDto setCreationDate(Long creationDate) {
        this.creationDate = creationDate;
        return this;
    }

    public TagColor getColor() {
        return color;
    }

    public TagDto setColor(TagColor color) {
        this.color = color;
        return this;
    }

    public TagSource getSource() {
        return source;
    }

    public TagDto setSource(TagSource source) {
        this.source = source;
        return this;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public TagDto setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
        return this;
    }
}
