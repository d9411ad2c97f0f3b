/*
 * Marks as DELETED every non-deleted user that uses LDAP authentication but has no ldap_user_id.
 * Each such user gets a unique "(deleted)" username, and their appuser_saved_filters rows are
 * removed. doUpgrade iterates these users and asks getDeletedUserName for a free name, which
 * probes the table through isUserExists. It then updates the user, deletes the rows and adds one
 * report line per user. All changes commit together, and an SQLException rolls them all back.
 */
package com.branovia.upgrade.changes.v2_9_3;

import com.branovia.upgrade.changes.common.UpgradeParent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.exception.CustomChangeException;

public class UpgradeUsers extends UpgradeParent {

    private static final String DELETED_USERNAME_SUFFIX = " (deleted)";

    private static final String SELECT_IMPLICIT_USERS = "select * from appuser where status != 'DELETED' and ldap_auth = 't' and ldap_user_id is NULL";
    /**
     * Case-insensitive, so a candidate name counts as taken even when an existing username differs
     * from it only in case.
     */
    private static final String SELECT_BY_USER_NAME_IGNORE_CASE = "select * from appuser where UPPER(username) = UPPER(?)";
    private static final String UPDATE_USER_TO_DELETED = "update appuser SET username = ?, status='DELETED' where id = ?";
    private static final String DELETE_USER_SCOPES = "DELETE FROM appuser_saved_filters where appuser_id = ?";

    private StringBuilder report = new StringBuilder("Users Upgrade - Removing implicit users:\n");

    @Override
    protected void doUpgrade() throws CustomChangeException {
        Connection connection = getConnection();
        try (Statement selectStatement = connection.createStatement()
                ;ResultSet implicitUsersResultSet = selectStatement.executeQuery(SELECT_IMPLICIT_USERS)
                ;PreparedStatement deleteStatement = connection.prepareStatement(DELETE_USER_SCOPES)
                ;PreparedStatement updateStatement = connection.prepareStatement(UPDATE_USER_TO_DELETED)) {
            while (implicitUsersResultSet.next()) {
                User user = resolveUser(implicitUsersResultSet);
                // The new name is picked before this user's row changes; isUserExists queries on
                // the same connection, so it also sees names already given to earlier users in
                // this uncommitted transaction.
                updateStatement.setString(1, getDeletedUserName(user.getUserName()));
                updateStatement.setLong(2, user.getId());
                updateStatement.executeUpdate();
                deleteStatement.setLong(1, user.getId());
                // executeUpdate returns how many scope rows this user had, and that count goes
                // into the report; zero is reported as is.
                int scopesDeleted = deleteStatement.executeUpdate();
                report.append("Deleting user ")
                        .append(user)
                        .append(" and all (")
                        .append(scopesDeleted)
                        .append(") his scopes\n");
            }
            connection.commit();
        } catch (SQLException ex) {
            rollback();
            throw new CustomChangeException("Upgrade failed", ex);
        }
    }

    @Override
    public String getConfirmationMessage() {
        return report.toString();
    }

    private User resolveUser(ResultSet resultSet) throws SQLException {
        return new User()
                .setId(resultSet.getLong("id"))
                .setUserName(resultSet.getString("username"));
    }

    /**
     * Tries "<name> (deleted)" first, then appends a counter starting at 2 until the name is free.
     * Example: if "alice (deleted)" and "alice (deleted) 2" exist, alice becomes "alice (deleted)
     * 3".
     */
    private String getDeletedUserName(String oldUserName) throws SQLException {
        String newUsername = oldUserName + DELETED_USERNAME_SUFFIX;
        int count = 2;
        while (isUserExists(newUsername)) {
            newUsername = oldUserName + DELETED_USERNAME_SUFFIX + " " + count;
            count++;
        }
        return newUsername;
    }

    private boolean isUserExists(String userName) throws SQLException {
        Connection connection = getConnection();
        // A fresh statement is prepared for each probe; one returned row is enough to show the
        // name is taken.
        try (PreparedStatement statement = connection.prepareStatement(SELECT_BY_USER_NAME_IGNORE_CASE)) {
            statement.setString(1, userName);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

}
