/*
 * Holds the compiled regular expressions that the tag-filter upgrades in this package share, for
 * blank tags, tag-only saved filters and quoted values.
 */
package com.branovia.upgrade.changes.v3_4_5;

import java.util.regex.Pattern;

public interface Patterns {
    Pattern BLANKS_PATTERN = Pattern.compile("^\\(Blanks\\)$");
    Pattern SAVED_FILTER_WITH_TAGS_ONLY_PATTERN = Pattern.compile("\\{\"tagName\":\\{\"\\$in\":\\[.*\\]\\}}");
    Pattern WITH_QOUTES_PATTERN = Pattern.compile("^\\\".*\\\"$");
}
