/*
 * Reads every update linked to the LINUX_CENTOS_8_X OS entry and, where its title does not already
 * contain the update uid, rewrites the title as "uid title". The execute(Database) entry point
 * unwraps the JDBC connection and then runs two phases. A read phase collects the new titles keyed
 * by row id, and a write phase then updates them one row at a time, so no update runs while the
 * query's result set is open.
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
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

/**
 * Prefixes CentOS 8 update titles with their update id where it is missing.
 */
public class CentOS8TitleUpdaterChangeSet implements CustomTaskChange {

    /**
     * Any failure is wrapped in CustomChangeException, so Liquibase reports the change as failed;
     * this includes a connection that is not a JdbcConnection, which raises a ClassCastException.
     */
    public void execute(Database database) throws CustomChangeException {
        try {
            JdbcConnection con = (JdbcConnection) database.getConnection();
            execute(con);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void execute(JdbcConnection con) throws DatabaseException, SQLException {
        Map<Object, String> map = new HashMap<>();
        try (Statement statement = con.createStatement();
             ResultSet resultSet = statement.executeQuery("select pu.id,pu.update_uid,pu.title from pg_update pu where pu.id in (select po.update_id from pg_os po where po.name= 'LINUX_CENTOS_8_X')")) {
            while(resultSet.next()) {
                String updateId = resultSet.getString(2);
                String title = resultSet.getString(3);
                // A title that mentions the uid anywhere is skipped, so a second run adds no
                // second prefix; for example uid "X-1" with title "fix" becomes "X-1 fix".
                if (!title.contains(updateId)) {
                    map.put(resultSet.getObject(1), updateId + " " + title);
                }
            }
        }
        // Each entry gets its own prepared statement, and since HashMap order is unspecified the
        // rows are updated in no fixed order.
        for(Map.Entry<Object,String> entry : map.entrySet()) {
            try (PreparedStatement ps = con.prepareStatement("update pg_update set title = ? where id = ?")) {
                ps.setString(1, entry.getValue());
                ps.setObject(2, entry.getKey());
                ps.executeUpdate();
            }
        }
    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }

    @Override
    public void setUp() {

    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {

    }

    @Override
    public ValidationErrors validate(Database database) {
        return null;
    }
}
