/*
 * Replaces the Advanced Windows Reboot automation task with Simple Windows Reboot across
 * workflows, then deletes the old task. Both ids are looked up by name, and if either is missing
 * nothing is changed. Otherwise the old id is rewritten in the pre and post task order text of
 * pg_workflow, the task_id of the pre and post task link tables is repointed, and the old task row
 * is removed last. Each step rolls back and throws a CustomChangeException on an SQLException.
 */
package com.branovia.upgrade.changes.v4_2;

import com.branovia.upgrade.changes.common.UpgradeParent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.exception.CustomChangeException;

public class UpdateWindowsRebootWorkflowChangeSet extends UpgradeParent {
    private static final String GET_OLD_TASK_ID = "SELECT CAST(id AS BIGINT) FROM automation_task WHERE name = 'Advanced Windows Reboot'";
    private static final String GET_NEW_TASK_ID = "SELECT CAST(id AS BIGINT) FROM automation_task WHERE name = 'Simple Windows Reboot'";
    /**
     * \m and \M are PostgreSQL start-of-word and end-of-word anchors, so only whole ids are
     * replaced. With old 12 and new 34, "5,12,120" becomes "5,34,120". The LIKE condition is
     * looser and may also select a row such as "120", which the regex leaves unchanged.
     */
    private static final String UPDATE_WORKFLOW = "UPDATE pg_workflow " +
        "SET post_tasks_order = regexp_replace(post_tasks_order, '\\m' || CAST(? AS TEXT) || '\\M', CAST(? AS TEXT), 'g'), " +
        "pre_tasks_order = regexp_replace(pre_tasks_order, '\\m' || CAST(? AS TEXT) || '\\M', CAST(? AS TEXT), 'g') " +
        "WHERE post_tasks_order LIKE ? OR pre_tasks_order LIKE ?";
    private static final String UPDATE_PRE_TASK_WORKFLOW = "UPDATE wf_pre_tasks SET task_id = ? WHERE task_id = ?";
    private static final String UPDATE_POST_TASK_WORKFLOW = "UPDATE wf_post_tasks SET task_id = ? WHERE task_id = ?";
    private static final String DELETE_TASK_WORKFLOW = "DELETE from automation_task where name = 'Advanced Windows Reboot';";
    @Override
    protected void doUpgrade() throws CustomChangeException {


        Connection connection = getConnection();
        // If several tasks share the name, only the first returned row is used.
        Long oldTaskId = getTaskId(connection, GET_OLD_TASK_ID);
        Long newTaskId = getTaskId(connection, GET_NEW_TASK_ID);

        // If the old task is already gone, as after a completed run, the method exits without
        // changes.
        if (oldTaskId != null && newTaskId != null) {
            updateWorkflow(connection, oldTaskId, newTaskId);
            updateTasksWorkflow(connection, oldTaskId, newTaskId);
            // Deletion runs after both rewrites so no workflow or link row still names the old id
            // when it is removed. It matches by name, so every task with that name is deleted.
            deleteTask(connection);
        }


    }

    private Long getTaskId(Connection connection, String query) throws CustomChangeException {
        try (Statement statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(query)) {
            if (resultSet.next()) {
                return resultSet.getLong(1);
            }
            // No row yields null, which doUpgrade treats as a reason to skip everything.
            return null;
        } catch (SQLException e) {
            rollback();
            throw new CustomChangeException("Upgrade failed", e);
        }
    }

    private void updateWorkflow(Connection connection, Long oldTaskId, Long newTaskId) throws CustomChangeException {
        try (PreparedStatement statement = connection.prepareStatement(UPDATE_WORKFLOW)) {
            // The ids are bound as text because the regex pattern is built by string
            // concatenation; CAST(? AS TEXT) fixes the parameter type for that.
            String oldTaskIdStr = oldTaskId.toString();
            String newTaskIdStr = newTaskId.toString();
            statement.setString(1, oldTaskIdStr);
            statement.setString(2, newTaskIdStr);
            statement.setString(3, oldTaskIdStr);
            statement.setString(4, newTaskIdStr);
            // The wildcards on both sides match the old id anywhere in either column.
            statement.setString(5, "%" + oldTaskIdStr + "%");
            statement.setString(6, "%" + oldTaskIdStr + "%");
            statement.executeUpdate();
        } catch (SQLException e) {
            rollback();
            throw new CustomChangeException("Upgrade failed", e);
        }
    }

    private void updateTasksWorkflow(Connection connection, Long oldTaskId, Long newTaskId) throws CustomChangeException {
        try (PreparedStatement preTaskStatement = connection.prepareStatement(UPDATE_PRE_TASK_WORKFLOW);
             PreparedStatement postTaskStatement = connection.prepareStatement(UPDATE_POST_TASK_WORKFLOW)) {
            // Only rows holding the old id change; rows already pointing at the new task are
            // untouched.
            preTaskStatement.setLong(1, newTaskId);
            preTaskStatement.setLong(2, oldTaskId);
            preTaskStatement.executeUpdate();

            postTaskStatement.setLong(1, newTaskId);
            postTaskStatement.setLong(2, oldTaskId);
            postTaskStatement.executeUpdate();
        } catch (SQLException e) {
            rollback();
            throw new CustomChangeException("Upgrade failed", e);
        }
    }

    private void deleteTask(Connection connection) throws CustomChangeException {
        try(Statement statement = connection.createStatement()) {
            statement.executeUpdate(DELETE_TASK_WORKFLOW);
        } catch (SQLException e) {
            rollback();
            throw new CustomChangeException("Upgrade failed", e);
        }
    }
    /**
     * No confirmation text is supplied for this change.
     */
    @Override
    public String getConfirmationMessage() {
        return null;
    }

}
