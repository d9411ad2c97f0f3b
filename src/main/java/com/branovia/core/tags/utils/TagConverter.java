/*
 * Turns a Tag entity into a TagDto. As a Spring component that implements Function, it can be
 * injected and passed straight to a stream's map call.
 */
package com.branovia.core.tags.utils;

import com.branovia.core.tags.dtos.TagDto;
import com.branovia.model.Tag;

import java.util.function.Function;

import org.springframework.stereotype.Component;

@Component
public class TagConverter implements Function<Tag, TagDto> {

    @Override
    public TagDto apply(Tag tag) {
        // The tag name fills both name and display name. A missing creator gives a null createdBy
        // instead of an exception, but the creation date is read without a null check and so must
        // be set.
        return new TagDto()
                .setId(tag.getId())
                .setName(tag.getName())
                .setColor(tag.getColor())
                .setSource(tag.getSource())
                .setCreatedBy(tag.getCreatedBy() == null ? null : tag.getCreatedBy().getFullName())
                .setCreationDate(tag.getCreationDate().getTime())
                .setDisplayName(tag.getName());
    }
}
