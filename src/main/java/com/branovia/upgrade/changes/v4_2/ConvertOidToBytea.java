/*
 * Converts every oid column in the public schema into a bytea column of the same name, following
 * the steps in the class comment. doUpgrade collects the table and column pairs from
 * information_schema. updateTables then processes each pair on one shared statement: it adds
 * content_bytea, copies the large object contents through lo_get when the table has rows, drops
 * the oid column and renames content_bytea to the old name. content_bytea is renamed away before
 * the next pair, so two oid columns in one table are handled one after the other without clashing.
 * Failures call rollback() and surface as a CustomChangeException.
 */
package com.branovia.upgrade.changes.v4_2;

import com.branovia.upgrade.changes.common.UpgradeParent;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import liquibase.exception.CustomChangeException;

/*
*   -> Goal: Replace tables column with type oid ( large objects ) to columns of type bytea;
*   --> Implementation:
*       -> Add a temporary column of type bytea;
*       -> Migrate data from the large object to the temporary column;
*       -> Drop the oid column;
*       -> Rename the temporary column to the original name.
 */
public class ConvertOidToBytea extends UpgradeParent {

    private static final String FIND_OID_COLUMNS = "SELECT table_name, column_name, data_type " +
            "FROM information_schema.columns " +
            "WHERE table_schema='public' AND data_type='oid'";
    private static final String SELECT_OID_VALUE = "SELECT * FROM %s";
    private static final String ADD_TMP_COLUMN = "ALTER TABLE %s add column content_bytea bytea";
    /**
     * PostgreSQL's lo_get reads the whole large object whose oid is stored in the column; for
     * table doc and column data this becomes UPDATE doc SET content_bytea = lo_get(data).
     */
    private static final String COPY_DATA = "UPDATE %s SET content_bytea = lo_get(%s)";
    private static final String DROP_OID_COLUMN = "ALTER TABLE %s drop column %s";
    private static final String RENAME_COLUMN = "ALTER TABLE %s rename column content_bytea to %s";


    /**
     * Index positions of the table name and the column name in each pair built by doUpgrade.
     */
    private static final int TBL = 0;
    private static final int CLMN = 1;

    @Override
    protected void doUpgrade() throws CustomChangeException {
        Connection connection = getConnection();
        List<String[]> tableColumnList = new ArrayList<String[]>();
        try {
            try (Statement selectRules = connection.createStatement()) {
                try (ResultSet resultSet = selectRules.executeQuery(FIND_OID_COLUMNS)) {
                    while (resultSet.next()) {
                        String tableName = resultSet.getString("table_name");
                        String columnName = resultSet.getString("column_name");
                        tableColumnList.add(new String[]{tableName, columnName});
                    }
                    if (!tableColumnList.isEmpty()) {
                        updateTables(connection, tableColumnList);
                    }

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
                table = tableAndColumn[TBL];
                column = tableAndColumn[CLMN];

                //addTmpColumn
                updateTables.executeUpdate(String.format(ADD_TMP_COLUMN, table));
                //copyContent
                if (checkOidColumnHasValue(updateTables, table)) {
                    // This runs only when checkOidColumnHasValue found at least one row; for an
                    // empty table the new column is added, dropped into place and renamed without
                    // a copy.
                    updateTables.executeUpdate(String.format(COPY_DATA, table, column));
                }
                //dropOidColumn
                updateTables.executeUpdate(String.format(DROP_OID_COLUMN, table, column));
                //renameTmpColumn
                updateTables.executeUpdate(String.format(RENAME_COLUMN, table, column));
            }
        }
    }

    /**
     * Returns true when SELECT * on the table yields at least one row, whatever the oid column
     * holds. It reuses the loop's statement, so under JDBC the next executeUpdate on that
     * statement closes this result set.
     */
    private boolean checkOidColumnHasValue(Statement statement, String table) throws SQLException {

        ResultSet resultSet = statement.executeQuery(String.format(SELECT_OID_VALUE, table));
        return resultSet.next();
    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }
}
