/*
 * Backfills the cancellation time of cancelled remediation plans as a Liquibase custom task. The
 * public execute takes the JDBC connection from Liquibase and passes it to the private execute.
 * That method reads the matching plans, looks up a time for each one, and then writes the times in
 * batches. All times are gathered into a map first, so the reading result set is closed before any
 * row is updated. Every exception is wrapped in a CustomChangeException.
 */
package db.changesets;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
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
 * Fills cancellation_time for cancelled plans that have none.
 */
public class RemediationPlansSetCancellationTimeChangeSet implements CustomTaskChange {
    public RemediationPlansSetCancellationTimeChangeSet() {
        super();
    }

    public void setUp() throws SetupException {
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {
    }

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            // The cast expects a JDBC-backed connection; any other type throws ClassCastException,
            // which the catch below wraps.
            JdbcConnection con = (JdbcConnection)database.getConnection();
            this.execute(con);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void execute(JdbcConnection con) throws DatabaseException, SQLException {
        // Plan id maps to its chosen time; a HashMap accepts the null value stored when neither
        // timestamp exists.
        Map<Long, Timestamp> map = new HashMap<>();
        try (Statement statement = con.createStatement();
             ResultSet resultSet = statement.executeQuery("select rp.id,rp.modification_time from pg_remediation_plan rp where rp.status='CANCELLED' and rp.cancellation_time is null")) {
            while (resultSet.next()) {
                Long id = resultSet.getLong(1);
                Timestamp time = null;
                // The plan's most recent execution end time is preferred as the cancellation time.
                try (Statement st = con.createStatement();
                     ResultSet rs = st.executeQuery("select pres.end_time from pg_rp_execution_state pres where pres.remediation_plan_id=" + id + " order by pres.end_time desc limit 1")) {
                    // Limit 1 yields at most one row, the first in descending end_time order.
                    if (rs.next()) {
                        time = rs.getTimestamp(1);
                    }
                }
                // With no execution row or a null end time, modification_time is used instead. If that
                // is null too, null is written.
                if (time == null) {
                    time = resultSet.getTimestamp(2);
                }
                map.put(id, time);
            }
        }

        // Flushes every 1000 rows and once more for the final partial batch. With no matching
        // plans, no batch is run.
        try (PreparedStatement ps = con.prepareStatement("update pg_remediation_plan set cancellation_time = ? where id = ?")) {
            int cnt = 0;
            for (Map.Entry<Long, Timestamp> entry : map.entrySet()) {
                ps.setTimestamp(1, entry.getValue());
                ps.setLong(2, entry.getKey());
                ps.addBatch();
                cnt++;
                // With 1500 plans, batches run at row 1000 and at row 1500.
                if (cnt % 1000 == 0 || cnt == map.size()) {
                    ps.executeBatch();
                }
            }
        }
    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }

    @Override
    public ValidationErrors validate(Database database) {
        // No validation is performed before execute runs.
        return null;
    }
}
