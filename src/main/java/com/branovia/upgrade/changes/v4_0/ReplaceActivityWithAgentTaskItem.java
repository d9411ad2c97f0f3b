/*
 * Moves pg_workflow_execution_state from referencing activity rows to referencing agent_task_item
 * rows. doUpgrade first reads the activity to task item id pairs through the join while
 * activity_id still exists. It then adds agent_task_item_id with a cascading foreign key, fills it
 * per activity with a prepared update, and finally drops activity_id. The join and the update both
 * depend on activity_id, so dropping that column has to come last. A SQLException at any step
 * calls rollback() and is rethrown as a CustomChangeException.
 */
package com.branovia.upgrade.changes.v4_0;

import com.branovia.upgrade.changes.common.UpgradeParent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import liquibase.exception.CustomChangeException;

public class ReplaceActivityWithAgentTaskItem extends UpgradeParent {

    private static final String ADD_COLUMN_QRY = "ALTER TABLE pg_workflow_execution_state ADD COLUMN agent_task_item_id BIGINT";

    private static final String ON_DELETE_QRY = "ALTER TABLE pg_workflow_execution_state ADD CONSTRAINT pg_wf_execution_task_item " +
            "FOREIGN KEY (agent_task_item_id) REFERENCES agent_task_item (id) " +
            "ON DELETE CASCADE";

    private static final String DROP_COLUMN_QRY = "ALTER TABLE pg_workflow_execution_state DROP COLUMN activity_id";

    /**
     * Joins task item to task to activity and keeps only activities that some execution state row
     * points at; column 1 is the activity id and column 2 is the task item id.
     */
    private static final String GET_IDS_QRY = "SELECT a.id, ati.id FROM agent_task_item ati JOIN agent_task at ON ati.task_id=at.id " +
            "JOIN activity a ON at.activity_id=a.id join pg_workflow_execution_state wfs on wfs.activity_id=a.id";

    private static final String UPDATE_IDS_QRY = "UPDATE pg_workflow_execution_state SET agent_task_item_id = ? WHERE activity_id = ?";

    @Override
    protected void doUpgrade() throws CustomChangeException {
        Connection connection = getConnection();

        Statement renameActions = null;
        Map<Long, Long> activityToTaskItemMap = new HashMap<>();

        try {
            try (Statement idList = connection.createStatement();
                    ResultSet idResult = idList.executeQuery(GET_IDS_QRY);) {

                // collect activity id - agent task item id map
                while (idResult.next()) {
                    // The map is keyed by activity id, so when one activity joins several task
                    // items, the pair read last overwrites the earlier ones and only that task
                    // item id is written.
                    activityToTaskItemMap.put(idResult.getLong(1), idResult.getLong(2));
                }
            }

            renameActions = connection.createStatement();

            // add new column as FK
            renameActions.executeUpdate(ADD_COLUMN_QRY);

            // set ON DELETE CASCASE for this FK
            renameActions.executeUpdate(ON_DELETE_QRY);

            try (PreparedStatement updateIds = connection.prepareStatement(UPDATE_IDS_QRY)) {
                // An execution state row whose activity has no entry in the map keeps
                // agent_task_item_id as NULL when activity_id is dropped.
                for (Map.Entry<Long, Long> idPair : activityToTaskItemMap.entrySet()) {
                    updateIds.setLong(1, idPair.getValue());
                    updateIds.setLong(2, idPair.getKey());

                    updateIds.executeUpdate();
                }
            }

            // now when data just be migrated - drop old FK column
            renameActions.executeUpdate(DROP_COLUMN_QRY);
        } catch (SQLException e) {
            rollback();
            throw new CustomChangeException("Upgrade failed", e);
        } finally {
            try {
                if (renameActions != null) {
                    renameActions.close();
                }
            } catch (SQLException e) {
                // do not propagate
            }
        }
    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }
}
