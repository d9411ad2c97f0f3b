/*
 * Recomputes the per-update status counters of remediation plans whose status is neither NEW nor
 * REJECTED. The first query builds a map from plan id to update id to approval status. For each
 * plan, the distinct computer groups of its cycle's steps are fetched, and plans with no groups
 * are skipped. For each update of the plan, computers in those groups are counted by status, with
 * a separate failed count for approved installs or removals, and the five counts are written back
 * to the matching pg_update_rp_status row. One Statement variable is closed and recreated before
 * every query, which also closes the previous ResultSet.
 */
package db.changesets;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

public class RemediationPlanUpdateStatusCountersChangeSet implements CustomTaskChange {

    /**
     * Parameters 1 to 5 are the counters, 6 is the plan id and 7 is the update id, matching the
     * order of the setter calls below.
     */
    private final static String UPDATE = "update pg_update_rp_status set installed_count=?,not_installed_count=?,in_progress_count=?,failed_count=?,ignored_not_installed_count=? where remediation_plan_id=? and update_id=?";

    public RemediationPlanUpdateStatusCountersChangeSet() {
        super();
    }

    @Override
    public void setUp() throws SetupException {
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {
    }

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            JdbcConnection con = (JdbcConnection)database.getConnection();
            this.execute(con);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void execute(JdbcConnection con) throws DatabaseException, SQLException {
        Statement statement = con.createStatement();
        ResultSet resultSet = statement.executeQuery(
                        "select purs.update_id,purs.remediation_plan_id,purs.approval_status from pg_update_rp_status purs " +
                                        "inner join pg_remediation_plan prp on prp.id=purs.remediation_plan_id " +
                                        "where prp.status not in ('NEW', 'REJECTED') order by purs.remediation_plan_id");
        // Keyed by plan id, then by update id, so a repeated plan and update pair keeps the last
        // approval status read. The SQL order by does not decide iteration order, since both maps
        // are HashMaps.
        Map<Long, Map<Long, String>> rpStatusesMap = new HashMap<>();
        Function<Long, Map<Long, String>> func = l -> new HashMap<Long, String>();
        while (resultSet.next()) {
            Map<Long, String> val = rpStatusesMap.computeIfAbsent(resultSet.getLong(2), func);
            val.put(resultSet.getLong(1), resultSet.getString(3));
        }

        for (Map.Entry<Long, Map<Long, String>> entry : rpStatusesMap.entrySet()) {
            List<Long> groups = new LinkedList<>();
            // The first result set is fully consumed above, so closing its statement here loses no
            // rows.
            statement.close();
            statement = con.createStatement();
            resultSet = statement.executeQuery(
                            "select distinct pcs.computer_group_id from pg_cycle_step pcs " +
                                            "inner join pg_remediation_plan prp on prp.cycle_id=pcs.cycle_id where prp.id=" +
                                            entry.getKey());
            while (resultSet.next()) {
                groups.add(resultSet.getLong(1));
            }

            if (groups.isEmpty()) {
                continue;
            }

            // Turns group ids into a VALUES list, so groups 3 and 7 give "(3),(7)" and the filter
            // becomes "in (values (3),(7))".
            String groupIds = groups.stream().map(c -> "(" + c + ")").collect(Collectors.joining(","));
            for (Map.Entry<Long, String> valEntry : entry.getValue().entrySet()) {
                // mainSqlAdd closes the parenthesis opened by "and (cus.failure_reason is null".
                // For APPROVED_INSTALL, failed rows that are still INSTALLED are counted too, and
                // failed MISSING rows form the failed count. APPROVED_REMOVE mirrors this with the
                // two statuses swapped. Any other approval status counts only rows without a
                // failure reason and leaves failed at 0.
                String mainSqlAdd = ")";
                String failedSqlAdd = null;
                if ("APPROVED_INSTALL".equals(valEntry.getValue())) {
                    mainSqlAdd = " or (cus.failure_reason is not null and cus.status='INSTALLED'))";
                    failedSqlAdd = "cus.status='MISSING'";
                } else if ("APPROVED_REMOVE".equals(valEntry.getValue())) {
                    mainSqlAdd = " or (cus.failure_reason is not null and cus.status='MISSING'))";
                    failedSqlAdd = "cus.status='INSTALLED'";
                }

                String sql = "select cus.status, count(distinct cus.computer_id) from pg_computer_update_status cus join pg_computer pc on pc.id=cus.computer_id " +
                                " join pg_computer_to_group c2g on pc.id = c2g.computer_id " +
                                " where cus.update_id = " + valEntry.getKey() +
                                " and c2g.group_id in (values " + groupIds + ")" +
                                " and (cus.failure_reason is null" + mainSqlAdd + " group by cus.status";

                statement.close();
                statement = con.createStatement();
                resultSet = statement.executeQuery(sql);
                int installed = 0;
                int missing = 0;
                int inProgress = 0;
                int ignoredMissing = 0;
                int failed = 0;
                // Each counter stays 0 when its status has no rows, and any status other than
                // these four is ignored.
                while (resultSet.next()) {
                    Object stat = resultSet.getObject(1);
                    if ("INSTALLED".equals(stat)) {
                        installed = resultSet.getInt(2);
                    } else if ("MISSING".equals(stat)) {
                        missing = resultSet.getInt(2);
                    } else if ("IN_PROGRESS".equals(stat)) {
                        inProgress = resultSet.getInt(2);
                    } else if ("IGNORED_MISSING".equals(stat)) {
                        ignoredMissing = resultSet.getInt(2);
                    }
                }

                // Counts distinct computers in the plan's groups that have a failure reason and
                // the status opposite to the approved action.
                if (failedSqlAdd != null) {
                    sql = "select count(distinct cus.computer_id) from pg_computer_update_status cus join pg_computer pc on pc.id=cus.computer_id " +
                                    " join pg_computer_to_group c2g on pc.id = c2g.computer_id " +
                                    " where cus.update_id = " + valEntry.getKey() +
                                    " and c2g.group_id in (values " + groupIds + ")" +
                                    " and " + failedSqlAdd +
                                    " and cus.failure_reason is not null";

                    statement.close();
                    statement = con.createStatement();
                    resultSet = statement.executeQuery(sql);
                    if (resultSet.next()) {
                        failed = resultSet.getInt(1);
                    }
                }

                // Runs once per plan and update pair and sets only the five counter columns.
                try (PreparedStatement ps = con.prepareStatement(UPDATE)) {
                    ps.setInt(1, installed);
                    ps.setInt(2, missing);
                    ps.setInt(3, inProgress);
                    ps.setInt(4, failed);
                    ps.setInt(5, ignoredMissing);

                    ps.setLong(6, entry.getKey());
                    ps.setLong(7, valEntry.getKey());
                    ps.executeUpdate();
                }
            }
        }
        // Closes the last statement used, whichever query it ran.
        statement.close();
    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }

    @Override
    public ValidationErrors validate(Database database) {
        return null;
    }
}
