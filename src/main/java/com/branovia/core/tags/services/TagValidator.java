/*
 * Checks tag input before it is persisted. Names must be non-null, non-empty and at most 80
 * characters, and only BRANOVIA-source tags may be updated. Each failure throws
 * IllegalArgumentException with a localized message.
 */
package com.branovia.core.tags.services;

import com.google.common.base.Strings;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.Tag;
import com.branovia.model.shared.TagSource;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TagValidator {
    /**
     * The limit is inclusive: 80 characters pass and 81 fail.
     */
    public static final int MAX_NAME_LENGTH = 80;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    public void validateUpdatable(Tag tag){
        //Allowed to update only BRANOVIA tags
        Validate.isTrue(TagSource.BRANOVIA.equals(tag.getSource()), Messages.message("tag_external_not_updatable"));
    }

    public void validateName(String name) {
        // The null and empty check runs first, so the length check never sees null.
        validateNameNotNullOrEmpty(name);
        validateNameLength(name);
    }

    private void validateNameLength(String name) {
        if (name.length() > MAX_NAME_LENGTH) {
            String errorMessage = Messages.message("tags_name_too_long", name);
            logger.debug(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }

    private void validateNameNotNullOrEmpty(String name) {
        if (Strings.isNullOrEmpty(name)) {
            String errorMessage = Messages.message("tags_name_invalid", name);
            logger.debug(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }

}
