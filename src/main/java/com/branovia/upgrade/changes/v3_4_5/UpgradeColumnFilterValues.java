/*
 * Walks the tag rows returned by the select and, for each non-blank value, runs the insert and
 * then the update. The two prepared statements are reused across all rows. One commit follows the
 * loop, and the first SQLException rolls back everything done so far.
 */
package com.branovia.upgrade.changes.v3_4_5;

import com.branovia.upgrade.changes.common.UpgradeParent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.exception.CustomChangeException;

/**
 * Splits each tag column filter value into two source-prefixed values. For example, "prod" becomes
 * "BRANOVIA,prod" in place, plus a new row "AWS,prod".
 */
public final class UpgradeColumnFilterValues  extends UpgradeParent {
    /**
     * Because this is select *, the loop reads columns by position, so column 1 must be
     * filter_value and column 2 must be column_configuration_id.
     */
    private static final String SELECT_TAG_COLUMN_FILTER_VALUES = "select * from column_filter_values where column_configuration_id in (select id from column_configuration where key = 'tagName')";
    private static final String UPDATE_FILTER_VALUE = "update column_filter_values set filter_value = ? where filter_value = ? and column_configuration_id = ?";
    /**
     * This positional insert has no column list, so it relies on the table having exactly these
     * two columns in this order.
     */
    private static final String INSERT_FILTER_VALUE = "insert into column_filter_values values (?,?)";

    @Override
    protected void doUpgrade() throws CustomChangeException {
        final Connection connection = getConnection();
        try (final Statement selectTagColumnFilterValues = connection.createStatement();
             final ResultSet tagColumnFilterValues = selectTagColumnFilterValues.executeQuery(SELECT_TAG_COLUMN_FILTER_VALUES);
             final PreparedStatement updateFilterStatement = connection.prepareStatement(UPDATE_FILTER_VALUE);
             final PreparedStatement insertFilterStatement = connection.prepareStatement(INSERT_FILTER_VALUE)
            ) {
            while(tagColumnFilterValues.next()) {
                final String filterValue = tagColumnFilterValues.getString(1);
                final long columnConfigurationId = tagColumnFilterValues.getLong(2);

                // The literal (Blanks) entry is left untouched: it gets no prefix and no second
                // row.
                if (!Patterns.BLANKS_PATTERN.matcher(filterValue).matches()) {
                    // The insert runs before the update. The update only matches rows that still
                    // hold the unprefixed value, so it never touches the new AWS row.
                    insertFilterStatement.setString(1, "AWS," + filterValue);
                    insertFilterStatement.setLong(2, columnConfigurationId);
                    insertFilterStatement.executeUpdate();

                    updateFilterStatement.setString(1, "BRANOVIA," + filterValue);
                    updateFilterStatement.setString(2, filterValue);
                    updateFilterStatement.setLong(3, columnConfigurationId);
                    updateFilterStatement.executeUpdate();
                }

            }
            // A single commit after every row makes the rewrite all-or-nothing.
            connection.commit();
        } catch (final SQLException exception) {
            rollback();
            throw new CustomChangeException("Upgrade failed", exception);
        }
    }

    public String getConfirmationMessage() {
        return null;
    }
}
