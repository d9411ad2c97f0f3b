/*
 * Rewrites saved_filters rows whose JSON text mentions tagName so that each tag condition matches
 * that tag under both the BRANOVIA and AWS sources. Every selected row goes through getNewFilter.
 * A filter made only of a tagName $in clause is rewritten whole; otherwise the rewritten clause is
 * spliced into the surrounding text. Every row is then updated by id, with one commit at the end
 * and a rollback on any SQLException. All of this is string slicing on the stored text, not JSON
 * parsing.
 */
package com.branovia.upgrade.changes.v3_4_5;

import com.branovia.upgrade.changes.common.UpgradeParent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import liquibase.exception.CustomChangeException;

public final class UpgradeSavedFilters extends UpgradeParent {
    /**
     * The LIKE only finds rows containing the quoted key; it does not check the clause's shape.
     */
    private static final String SELECT_SAVED_FILTERS_ON_TAGS = "select * from saved_filters where filter like '%\"tagName\"%'";
    private static final String UPDATE_SAVED_FILTER = "update saved_filters set filter=? where id=?";

    private static final String TAG_BY_SOURCES_FILTER_TEMPLATE = "{\"source\":\"BRANOVIA\", \"tagName\":\"%s\"},{\"source\":\"AWS\", \"tagName\":\"%s\"}";

    /**
     * Used for a null entry in the tag list in place of a pair of source conditions.
     */
    private static final String BLANK_TAG_FILTER = "{\"tagName\":null}";

    @Override
    protected void doUpgrade() throws CustomChangeException {
        final Connection connection = getConnection();
        try (final Statement selectSavedFiltersOnTags = connection.createStatement();
             final PreparedStatement updateFilterStatement = connection.prepareStatement(UPDATE_SAVED_FILTER);
             final ResultSet savedFiltersOnTags = selectSavedFiltersOnTags.executeQuery(SELECT_SAVED_FILTERS_ON_TAGS)
             ) {
            while(savedFiltersOnTags.next()) {
                // The id is read as the first column of select *, while filter is read by name.
                final long id = savedFiltersOnTags.getLong(1);
                final String filterToUpdate = savedFiltersOnTags.getString("filter");
                final String newFilter = getNewFilter(filterToUpdate);
                updateFilterStatement.setString(1, newFilter);
                updateFilterStatement.setLong(2, id);
                // A row is written back even when getNewFilter returned its text unchanged.
                updateFilterStatement.executeUpdate();
            }
            connection.commit();
        } catch (final SQLException exception) {
            rollback();
            throw new CustomChangeException("Upgrade failed", exception);
        }
    }

    private String getNewFilter(final String filter) throws SQLException {
        final String newFilter;
        // To match, the whole text must be exactly {"tagName":{"$in":[...]}}, with no spaces.
        if (Patterns.SAVED_FILTER_WITH_TAGS_ONLY_PATTERN.matcher(filter).matches()) {
            newFilter = updateTagsOnlyFilter(filter);
        } else {
            newFilter = updateTagWithMoreAttributesFilter(filter);
        }
        return newFilter;
    }

    private String updateTagsOnlyFilter(final String filter) {
        // Uses the first [ and the first ]. In the tags-only case these bound the $in list, so
        // ["a",null] yields a and null.
        final int valuesStartIndex = filter.indexOf("[");
        final int valuesEndIndex = filter.indexOf("]");
        final String[] values = filter.substring(valuesStartIndex + 1, valuesEndIndex).split(",");
        final Collection<String> tagsNames = Stream.of(values).map(this::trimQuotes).collect(Collectors.toList());
        return getTagBySourcesFilter(tagsNames);
    }

    private String updateTagWithMoreAttributesFilter(final String filter) {
        final int tagFilterStartIndex = filter.indexOf("\"tagName\"");
        // the tag clause ends with "]}" after its value list
        final int tagValuesEndIndex = filter.indexOf("]", tagFilterStartIndex);
        // a tag clause with no value list after it is kept as it is
        if (tagValuesEndIndex < 0) {
            return filter;
        }
        // The +2 covers the ] and the } that closes the $in object, so the substring runs from the
        // key to the end of its value.
        final int tagEndIndexExclusive = tagValuesEndIndex + 2;
        final String tagsOnlyFilter = updateTagsOnlyFilter(filter.substring(tagFilterStartIndex, tagEndIndexExclusive));
        // Drops the outer braces of the result, leaving "$or":[...] (or "tagName":null for a lone
        // null) to stand where the original key and value were, inside the enclosing object.
        final String newTagFilter = tagsOnlyFilter.substring(1, tagsOnlyFilter.length() - 1);
        return filter.substring(0, tagFilterStartIndex) +
                newTagFilter + filter.substring(tagEndIndexExclusive);
    }

    private String getTagBySourcesFilter(final Collection<String> tagNames) {
        final Collection<String> subFilters = new ArrayList<>();
        for (final String tagName : tagNames) {
            // The string "null" comes from an unquoted null in the list, which trimQuotes leaves
            // as it is.
            if (Objects.equals(tagName, "null")) {
                subFilters.add(BLANK_TAG_FILTER);
            } else {
                subFilters.add(String.format(TAG_BY_SOURCES_FILTER_TEMPLATE, tagName, tagName));
            }
        }
        String result = subFilters.stream().map(x -> x).collect(Collectors.joining(","));
        // Wrapped in $or when there are several entries or the only entry is not the blank tag. For
        // example, [null] stays {"tagName":null}, while ["a"] becomes {"$or":[{"source":"BRANOVIA",
        // "tagName":"a"},{"source":"AWS", "tagName":"a"}]}.
        if (subFilters.size() > 1 || !result.equals(BLANK_TAG_FILTER)) {
            result = "{\"$or\":[" + result + "]}";
        }
        return result;
    }

    private String trimQuotes(final String value) {
        String result = value;
        // Strips only when both ends are quotes, so a value with a space before its opening quote
        // stays quoted.
        if (Patterns.WITH_QOUTES_PATTERN.matcher(value).matches()) {
            result = value.substring(1, value.length() - 1);
        }
        return result;
    }

    public String getConfirmationMessage() {
        return null;
    }
}
