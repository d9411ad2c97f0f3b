/*
 * Adds a required Number parameter named snoozeMin to the automation script named NOTIFY_REBOOT,
 * and gives every task whose execution_command is NOTIFY_REBOOT the value "240" for it. doUpgrade
 * looks up the script id, inserts the parameter with an id drawn from
 * AUTOMATION_SCRIPT_PARAMETER_SEQ, lists the affected task ids, then inserts one
 * AUTOMATION_TASK_VALUE row per task with an id from AUTOMATION_TASK_VALUE_SEQ. Each helper
 * catches its own SQLException, calls rollback() and throws a CustomChangeException with a
 * step-specific message, so the first failure stops the remaining steps.
 */
package com.branovia.upgrade.changes.v4_2;

import com.branovia.upgrade.changes.common.UpgradeParent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import liquibase.exception.CustomChangeException;

/* Adds the snoozeMin parameter to the interactive reboot task */
public class NewParamForInteractiveRebootTask extends UpgradeParent {

    //'NOTIFY_REBOOT' is the name of the script of interactive reboot
    private static final String GET_SCRIPT_ID = "Select id from automation_script where name = 'NOTIFY_REBOOT'";

    //create new script parameter with the defined constraints
    private static final String INSERT_NEW_SCRIPT_PARAM = "Insert into automation_script_parameter (id, script_id, name, type, required) VALUES (?, ?, ?, ?, ?)";

    //Gets interactive reboot task
    private static final String GET_TASKS = "Select id from automation_task where execution_command = 'NOTIFY_REBOOT'";

    //insert parameter value 240 minutes (4h) for the new script parameter for each interactive reboot task
    private static final String INSERT_TASKS_PARAM_VALUES = "Insert into AUTOMATION_TASK_VALUE (id, task_id, parameter_id, value) VALUES (?, ?, ?, ?)";

    @Override
    protected void doUpgrade() throws CustomChangeException {
        Connection connection = getConnection();
        // This is null only when no automation_script row is named NOTIFY_REBOOT; if several rows
        // match, the first one returned is used.
        Long scriptId = getScriptId(connection);
        // Without the interactive reboot script there is nothing to add the parameter to.
        if (scriptId == null) {
            return;
        }

        // The parameter is inserted before the tasks are read because each task value row needs
        // scriptParamId as its parameter_id.
        Long scriptParamId = insertScriptParam(scriptId, connection);

        List<Long> affectedTasks = getAffectedTasks(connection);

        for (Long taskId : affectedTasks) {
            insertTaskParamValue(taskId, scriptParamId, connection);
        }
    }

    /**
     * Takes the row id from the sequence in a separate query rather than from a generated key,
     * then inserts task_id, parameter_id and the value; each call writes one row, so three tasks
     * mean three sequence calls and three inserts.
     */
    private void insertTaskParamValue(Long taskId, Long scriptParamId, Connection connection) throws CustomChangeException {
        Long taskParamId = null;

        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("select nextval('AUTOMATION_TASK_VALUE_SEQ');");) {

            if (resultSet.next()) {
                taskParamId = resultSet.getLong(1);
            }
        } catch (SQLException e) {
            rollback();
            throw new CustomChangeException("Insert failed", e);
        }

        try (PreparedStatement preparedStatement = connection.prepareStatement(INSERT_TASKS_PARAM_VALUES);) {

            preparedStatement.setLong(1, taskParamId);
            preparedStatement.setLong(2, taskId);
            preparedStatement.setLong(3, scriptParamId);
            // The value column is set as a string even though the parameter type is Number.
            preparedStatement.setString(4, "240");

            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            rollback();
            throw new CustomChangeException("Insert task params failed", e);
        }
    }

    /**
     * Returns an empty list when no task runs NOTIFY_REBOOT; doUpgrade then inserts the script
     * parameter but no task values.
     */
    private List<Long> getAffectedTasks(Connection connection) throws CustomChangeException {

        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(GET_TASKS)) {

            List<Long> affectedTasks = new ArrayList<>();

            while (resultSet.next()) {
                affectedTasks.add(resultSet.getLong(1));
            }

            return affectedTasks;
        } catch (SQLException e) {
            rollback();
            throw new CustomChangeException("Get Tasks failed", e);
        }
    }

    /**
     * Returns the sequence value used as the new row's id, so the caller can link task values to
     * it without querying the table again.
     */
    private Long insertScriptParam(Long scriptId, Connection connection) throws CustomChangeException {

        Long scriptParamId = null;

        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("select nextval('AUTOMATION_SCRIPT_PARAMETER_SEQ');");) {

            if (resultSet.next()) {
                scriptParamId = resultSet.getLong(1);
            }
        } catch (SQLException e) {
            rollback();
            throw new CustomChangeException("Insert failed", e);
        }

        try (PreparedStatement statement = connection.prepareStatement(INSERT_NEW_SCRIPT_PARAM);) {

            statement.setLong(1, scriptParamId);
            statement.setLong(2, scriptId);
            statement.setString(3, "snoozeMin");
            statement.setString(4, "Number");
            statement.setBoolean(5, true);

            statement.executeUpdate();

            return scriptParamId;
        } catch (SQLException e) {
            rollback();
            throw new CustomChangeException("Insert failed", e);
        }
    }

    /**
     * Under JDBC, getLong reads a NULL id as 0, so this method returns null only from the branch
     * where no row was found.
     */
    private Long getScriptId(Connection connection) throws CustomChangeException {

        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(GET_SCRIPT_ID)) {
            if (resultSet.next()) {
                return resultSet.getLong(1);
            }

            return null;
        } catch (SQLException e) {
            rollback();
            throw new CustomChangeException("Get script failed", e);
        }

    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }

}
