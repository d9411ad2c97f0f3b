/*
 * Finds every column in the public schema whose type is timestamp with time zone and alters each
 * one to timestamp without time zone. doUpgrade first reads all table and column pairs from
 * information_schema into a list, then hands the list to updateTables, which issues one ALTER per
 * pair on a single statement. Any SQLException from either phase calls rollback() and is rethrown
 * as a CustomChangeException.
 */
package com.branovia.upgrade.changes.v3_7_2;

import com.branovia.upgrade.changes.common.UpgradeParent;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import liquibase.exception.CustomChangeException;

public class MakeTimestampsWihtoutTimezone extends UpgradeParent {

    private static final String FIND_TIMESTAMPS_WITH_TIMEZONE = "SELECT table_name, column_name, data_type " +
            "FROM information_schema.columns " +
            "WHERE table_schema='public' AND data_type='timestamp with time zone'";

    /**
     * The two %s slots take the table and then the column, unquoted; the pair {orders, created_at}
     * becomes ALTER TABLE orders ALTER COLUMN created_at TYPE timestamp without time zone.
     */
    private static final String UPDATE_TIMESTAMPS = "ALTER TABLE %s ALTER COLUMN %s TYPE timestamp without time zone";

    @Override
    protected void doUpgrade() throws CustomChangeException {
        Connection connection = getConnection();
        List<String[]> tableColumnList = new ArrayList<String[]>();
        try (Statement selectRules = connection.createStatement()) {
            try (ResultSet resultSet = selectRules.executeQuery(FIND_TIMESTAMPS_WITH_TIMEZONE)) {
                while (resultSet.next()) {
                    String tableName = resultSet.getString("table_name");
                    String columnName = resultSet.getString("column_name");
                    tableColumnList.add(new String[]{tableName, columnName});
                }
                // When no matching column exists, updateTables is skipped, so an already converted
                // schema runs no ALTER.
                if (!tableColumnList.isEmpty()) {
                    updateTables(connection, tableColumnList);
                }
            }
        } catch (SQLException e) {
            rollback();
            throw new CustomChangeException("Upgrade failed", e);
        }
    }

    private void updateTables(Connection connection, List<String[]> tableColumnList) throws SQLException {
        String table;
        String column;
        try (Statement updateTables = connection.createStatement()) {
            for (String[] tableAndColumn : tableColumnList) {
                table = tableAndColumn[0];
                column = tableAndColumn[1];

                // Pairs are altered in list order, and the first failure stops the loop and
                // reaches the catch in doUpgrade.
                updateTables.executeUpdate(String.format(UPDATE_TIMESTAMPS, table, column));
            }
        }
    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }
}
