/*
 * Pairs a tag import strategy with the set of tag names parsed from a comma-separated string; the
 * constructor parses once and the getters return the results.
 */
package com.branovia.management.discovery.amazone.services.utils;

import com.google.common.base.Strings;
import com.branovia.management.discovery.amazon.entities.TagsImportStrategy;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link TagsImportStrategy} and the tags csv object
 */
public class ImportTagsBo {

    private TagsImportStrategy strategy;
    private Set<String> tags;

    public ImportTagsBo(TagsImportStrategy strategy, String commaDelimitedTags) {
        this.strategy = strategy;

        this.tags = new HashSet<>();
        // StringUtils.split returns null for null input, leaving the set empty, and drops empty
        // tokens between adjacent commas.
        String[] split = StringUtils.split(commaDelimitedTags, ",");
        if (split != null) {
            for (String tag : split) {
                // Whitespace-only tokens are skipped and the rest are stored trimmed, with
                // duplicates collapsed: " a, b ,a,, " splits to " a", " b ", "a", " " and gives
                // {a, b}.
                if (!Strings.isNullOrEmpty(tag.trim())) {
                    tags.add(tag.trim());
                }
            }
        }
    }

    public TagsImportStrategy getStrategy() {
        return strategy;
    }

    public Set<String> getTags() {
        return tags;
    }
}
