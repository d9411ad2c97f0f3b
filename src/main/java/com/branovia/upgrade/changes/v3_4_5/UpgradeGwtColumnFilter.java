/*
 * Rewrites the bracketed, quoted tag list stored in gwt_column_filter for tag columns so that each
 * tag becomes two source-prefixed entries. Each row from the select goes to updateFilter. That
 * method only touches values shaped like a quoted list, builds the new list through
 * toNewTagExpression, and updates the row by id. One commit follows the loop, and any SQLException
 * rolls back the whole run.
 */
package com.branovia.upgrade.changes.v3_4_5;

import com.branovia.upgrade.changes.common.UpgradeParent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import liquibase.exception.CustomChangeException;

public final class UpgradeGwtColumnFilter extends UpgradeParent {
    /**
     * Each non-blank tag is emitted twice, both quoted: first with the INTIGUA prefix, then with
     * AWS. For example, tag x gives "INTIGUA,x","AWS,x".
     */
    private static final String NEW_TAG_FILTER_TEMPLATE = "\"INTIGUA,%s\",\"AWS,%s\"";
    /**
     * A value must start with [" and end with "]. Anything else, including an empty [], is left
     * unchanged.
     */
    private static final Pattern TAG_FILTER_VALUE_PATTERN = Pattern.compile("^\\[\\\".*\\\"\\]$");
    private static final String SELECT_GWT_COLUMN_FILTERS_OF_TAGS = "select id,filter_value from gwt_column_filter where column_id in (select id from column_configuration where key = 'tagName')";
    private static final String UPDATE_FILTER = "update gwt_column_filter set filter_value=? where id=?";

    @Override
    protected void doUpgrade() throws CustomChangeException {
        final Connection connection = getConnection();
        try (final Statement selectGwtColumnFiltersOfTags = connection.createStatement();
             final PreparedStatement updateFilterStatement = connection.prepareStatement(UPDATE_FILTER);
             final ResultSet tagGwtColumnConfigurationQueryResult = selectGwtColumnFiltersOfTags.executeQuery(SELECT_GWT_COLUMN_FILTERS_OF_TAGS)
            ) {

            while(tagGwtColumnConfigurationQueryResult.next()) {
                final long tagColumnConfigurationId = tagGwtColumnConfigurationQueryResult.getLong(1);
                final String filterToUpdate = tagGwtColumnConfigurationQueryResult.getString(2);
                updateFilter(updateFilterStatement, tagColumnConfigurationId, filterToUpdate);
            }
            connection.commit();
        } catch (final SQLException exception) {
            rollback();
            throw new CustomChangeException("Upgrade failed", exception);
        }
    }

    public String getConfirmationMessage() {
        return null;
    }

    private void updateFilter(PreparedStatement statement, final long id, final String filter) throws SQLException {
        if (TAG_FILTER_VALUE_PATTERN.matcher(filter).matches()) {
            // Strips the brackets, drops every quote and splits on commas, so ["a","b"] yields a
            // and b. A tag name that itself contains a comma would come out as two tags.
            final String[] tagsNames = filter.substring(1, filter.length() - 1).replace("\"", "").split(",");
            // For example, ["a"] becomes ["BRANOVIA,a","AWS,a"].
            final String newFilter = "[" + Stream.of(tagsNames).map(this::toNewTagExpression).collect(Collectors.joining(",")) + "]";
            statement.setString(1, newFilter);
            statement.setLong(2, id);
            statement.executeUpdate();
        }
    }

    private String toNewTagExpression(final String tagName) {
        // (Blanks) is kept as one quoted entry without source prefixes.
        if (isBlanks(tagName)) {
            return "\"" + tagName + "\"";
        }

        return String.format(NEW_TAG_FILTER_TEMPLATE, tagName, tagName);
    }

    private boolean isBlanks(final String value) {
        return Patterns.BLANKS_PATTERN.matcher(value).matches();
    }
}
