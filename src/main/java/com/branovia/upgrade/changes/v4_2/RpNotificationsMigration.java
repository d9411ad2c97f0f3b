/*
 * Moves the notification settings held directly on remediation plans and auto RP rules into
 * separate PG_REMEDIATION_PLAN_NOTIFICATION rows. doUpgrade reads each plan's id, send flag and
 * extra emails into a list. For each plan it then inserts a notification row and stores that row's
 * generated key on the plan, and the same two passes run for PG_AUTO_RP_RULE. Each plan and each
 * rule gets its own notification row, even when their settings match. Any SQLException calls
 * rollback() and is rethrown as a CustomChangeException.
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

import org.apache.commons.lang3.tuple.Triple;

public class RpNotificationsMigration extends UpgradeParent {

    @Override
    protected void doUpgrade() throws CustomChangeException {
        Connection connection = getConnection();

        // Each Triple holds id, SEND_NOTIFICATIONS and ADDITIONAL_NOTIFICATION_EMAILS; JDBC
        // getBoolean reads a SQL NULL as false, and getString returns it as null.
        List <Triple<Long, Boolean, String>> plans = new ArrayList<>();
        List <Triple<Long, Boolean, String>> rules = new ArrayList<>();


        try (Statement selectPlans = connection.createStatement()) {
            try (ResultSet resultSet = selectPlans.executeQuery("SELECT ID, SEND_NOTIFICATIONS, ADDITIONAL_NOTIFICATION_EMAILS from PG_REMEDIATION_PLAN")) {
                while (resultSet.next()) {
                    plans.add(Triple.of(resultSet.getLong(1), resultSet.getBoolean(2), resultSet.getString(3)));
                }

                // All plan rows are read before any insert or update, so the writes start only
                // after the plan result set has been fully stepped through.
                for (Triple<Long, Boolean, String> plan: plans) {
                    Long notificationId = createNotificationRow(connection, plan.getMiddle(), plan.getRight());
                    updatePlan(connection, plan.getLeft(), notificationId);
                }


                try (Statement selectRules = connection.createStatement()) {
                    ResultSet rs = selectRules.executeQuery("SELECT ID, SEND_NOTIFICATIONS, ADDITIONAL_NOTIFICATION_EMAILS from PG_AUTO_RP_RULE");

                    while(rs.next()){
                        rules.add(Triple.of(rs.getLong(1), rs.getBoolean(2), rs.getString(3)));
                    }
                }

                // Rules are handled the same way as plans, after all plan updates are done.
                for (Triple<Long, Boolean, String> rule: rules) {
                    Long notificationId = createNotificationRow(connection, rule.getMiddle(), rule.getRight());
                    updateRpRule(connection, rule.getLeft(), notificationId);
                }

            }
        } catch (SQLException e) {
            rollback();
            throw new CustomChangeException("Upgrade failed", e);
        }
    }

    private void updatePlan(Connection connection, Long planId, Long notificationId) throws SQLException {
        try (Statement updatePlan = connection.createStatement()) {
            // With notificationId 12 and planId 5 this runs Update PG_REMEDIATION_PLAN set
            // REMEDIATION_PLAN_NOTIFICATION_ID = 12 where ID = 5.
            updatePlan.executeUpdate(String.format("Update PG_REMEDIATION_PLAN set REMEDIATION_PLAN_NOTIFICATION_ID = %d where ID = %d", notificationId, planId));
        }
    }

    private void updateRpRule(Connection connection, Long ruleId, Long notificationId) throws SQLException {
        try (Statement updateRule = connection.createStatement()) {
            updateRule.executeUpdate(String.format("Update PG_AUTO_RP_RULE set AUTO_RP_RULE_NOTIFICATION_ID = %d where ID = %d", notificationId, ruleId));
        }
    }

    /**
     * Copies the send flag into SEND_COMPLETION_NOTIFICATIONS and the emails into
     * COMPLETION_NOTIFICATION_EMAILS, and sets the activation and cancellation flags and every
     * FROM_SETUP flag to 'false'. The new id comes from the generated keys; if no key comes back,
     * a SQLException is thrown so the catch in doUpgrade handles it instead of linking the row to
     * nothing.
     */
    private Long createNotificationRow(Connection connection, Boolean sendNotifications, String additionalNotificationEmails) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("insert into PG_REMEDIATION_PLAN_NOTIFICATION (SEND_COMPLETION_NOTIFICATIONS, COMPLETION_NOTIFICATION_EMAILS, COMPLETION_NOTIFICATIONS_FROM_SETUP, SEND_ACTIVATION_NOTIFICATIONS, ACTIVATION_NOTIFICATIONS_FROM_SETUP, SEND_CANCELLATION_NOTIFICATIONS, CANCELLATION_NOTIFICATIONS_FROM_SETUP) values (?, ?, 'false', 'false', 'false', 'false', 'false')", Statement.RETURN_GENERATED_KEYS)) {
            statement.setBoolean(1, sendNotifications);
            statement.setString(2, additionalNotificationEmails);
            statement.executeUpdate();

            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    return generatedKeys.getLong(1);
                } else {
                    throw new SQLException("Notification row wasn't created");
                }
            }
        }
    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }
}
