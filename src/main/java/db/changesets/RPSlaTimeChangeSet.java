/*
 * Derives an SLA window for every remediation plan from its creation time. All ids and
 * creation_time values are loaded first. Each plan then gets sla_start_date set to midnight of its
 * creation day and sla_end_date thirty days after that, written through one batched update
 * statement.
 */
package db.changesets;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

public class RPSlaTimeChangeSet implements CustomTaskChange {
    public RPSlaTimeChangeSet() {
        super();
    }

    public void setUp() {
    }

    public void setFileOpener(ResourceAccessor resourceAccessor) {
    }

    public void execute(Database database) throws CustomChangeException {
        try {
            JdbcConnection con = (JdbcConnection)database.getConnection();
            this.execute(con);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void execute(JdbcConnection con) throws DatabaseException, SQLException {
        // The select is fully read and its statement closed before any update runs.
        Map<Long, Timestamp> map = new HashMap<>();
        try (Statement statement = con.createStatement();
             ResultSet resultSet = statement.executeQuery("select rp.id,rp.creation_time from pg_remediation_plan rp")) {
            while (resultSet.next()) {
                map.put(resultSet.getLong(1), resultSet.getTimestamp(2));
            }
        }

        try (PreparedStatement ps = con.prepareStatement("update pg_remediation_plan set sla_start_date=?,sla_end_date=? where id=?")) {
            int cnt = 0;
            for (Map.Entry<Long, Timestamp> entry : map.entrySet()) {
                Timestamp value = entry.getValue();
                // Calendar.getInstance uses the JVM default time zone, so midnight is local to
                // that zone. For example, a plan created at 14:37 gets a start of 00:00 that same
                // day and an end of 00:00 thirty days later.
                Calendar cal = Calendar.getInstance();
                cal.setTime(value);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                ps.setTimestamp(1, new Timestamp(cal.getTimeInMillis()));
                cal.add(Calendar.DATE, 30);
                ps.setTimestamp(2, new Timestamp(cal.getTimeInMillis()));
                ps.setLong(3, entry.getKey());
                ps.addBatch();
                cnt++;
                // Flushes every 1000 rows and once more at the last row. With 2500 plans, batches
                // run at 1000, 2000 and 2500. With no plans the loop never runs and nothing is
                // executed.
                if (cnt % 1000 == 0 || cnt == map.size()) {
                    ps.executeBatch();
                }
            }
        }
    }

    public String getConfirmationMessage() {
        return null;
    }

    public ValidationErrors validate(Database database) {
        return null;
    }
}
