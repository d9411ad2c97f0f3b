/*
 * Replaces the usernames stored in log_entry.user_name with each user's "firstname lastname" taken
 * from appuser. All users are read into a map first, after the query is closed. updateUsername
 * then runs one update per user, matching log rows whose user_name equals that username exactly.
 * Log rows whose name matches no appuser username are left unchanged.
 */
package db.changesets;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

/**
 * We'll change the user name of each user who performed an action in the log entries
 * to "firstname lastname" format instead of the user's username.
 */
public class LogEntryUsernameUpdaterChangeSet implements CustomTaskChange {

    /**
     * The full name is bound as the first parameter and the username as the second.
     */
    private static final String sqlToUpdateUsername = "update log_entry set user_name = ? where user_name = ?";

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            JdbcConnection con = (JdbcConnection) database.getConnection();
            execute(con);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void execute(JdbcConnection con) throws DatabaseException, SQLException {
        String fullname = "";
        String username = "";
        // Keyed by username, so if a username repeats, the last row read wins.
        Map<String, String> usersMap = new HashMap<>();
        try (Statement statement = con.createStatement();
             ResultSet resultSet = statement.executeQuery("select au.username,au.firstname,au.lastname from appuser au")) {
            while (resultSet.next()) {
                username = resultSet.getString(1);
                // Java string concatenation turns a null name into the text "null", so "Ann" with
                // a null last name gives "Ann null".
                fullname = resultSet.getString(2) + " " + resultSet.getString(3);
                usersMap.put(username,fullname);
            }
        }

        updateUsername(con, usersMap);
    }

    /**
     * Update username of log_entry for each user registered in appuser table
     * @param con JdbcConnection
     * @param usersMap a map of username(key) and fullname(val) pairs
     * @throws DatabaseException
     * @throws SQLException
     */
    private void updateUsername(JdbcConnection con, Map<String, String> usersMap) throws DatabaseException, SQLException {
        // With no users, no statement is prepared.
        if (usersMap.isEmpty()) {
            return;
        }

        // Each user is a separate update, run in the map's unspecified order.
        for (Map.Entry<String, String> entry : usersMap.entrySet()) {
            try (PreparedStatement ps = con.prepareStatement(
                    sqlToUpdateUsername)) {
                ps.setString(1, entry.getValue());
                ps.setString(2, entry.getKey());
                ps.executeUpdate();
            }
        }
    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }

    @Override
    public void setUp() throws SetupException {
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {
    }

    @Override
    public ValidationErrors validate(Database database) {
        return null;
    }
}
