/*
 * Copies negative policy rules into compliance_rules as SHOULD_NOT_EXIST rules. Only rules whose
 * saved filter, agent package and creating user can all be joined are copied. doUpgrade reads the
 * joined rows, resolveRule turns each row into a PolicyRuleValues, and updateStatement binds it
 * onto one reused insert. setRuleName uses a per-instance map so that repeated names get numeric
 * suffixes. Priorities count up from 0 in row order, everything is committed once after the loop,
 * and the number of inserted rows feeds the confirmation message.
 */
package com.branovia.upgrade.changes.v3_0_1;

import com.branovia.upgrade.changes.common.UpgradeParent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import liquibase.exception.CustomChangeException;

public class PolicyRulesMigration extends UpgradeParent {

    /**
     * Maps each base name "filter-package" to the suffix its next duplicate will get; kept for the
     * life of the instance.
     */
    private Map<String, Integer> ruleNames;
    private int numberOfMigratedRules = 0;

    public PolicyRulesMigration() {
        ruleNames = new HashMap<>();
    }

    /**
     * Joins in the where clause, so a rule with no matching filter, package or username is not
     * migrated; the owner id comes from matching create_username to appuser.username.
     */
    private static final String SELECT_ALL_NEGATIVE_RULES =
        "select " +
            "rules.id, " +
            "rules.agent_package_id, " +
            "rules.create_date, " +
            "users.id as user_id, " +
            "rules.saved_filter_id, " +
            "rules.status, " +
            "filters.name as filter_name, " +
            "packages.name as package_name " +
        "from " +
            "negative_policy_rules rules, " +
            "saved_filters filters, " +
            "agent_package packages, " +
            "appuser users " +
        "where " +
            "rules.saved_filter_id = filters.id and " +
            "rules.agent_package_id = packages.id and " +
            "rules.create_username = users.username";

    /**
     * Positional insert: the 13 placeholders must follow compliance_rules' column order, matching
     * the indices in updateStatement.
     */
    private static final String INSERT_INTO_COMPLIANCE_RULES =
        "insert into compliance_rules values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    @Override
    protected void doUpgrade() throws CustomChangeException {
        // The first row returned gets priority 0, the next 1, and so on; the select has no order
        // by, so the database decides that order.
        long priority = 0L;
        Connection connection = getConnection();
        try (Statement selectStatement = connection.createStatement();
             ResultSet oldPolicyRules = selectStatement.executeQuery(SELECT_ALL_NEGATIVE_RULES);
             PreparedStatement preparedStatement = connection.prepareStatement(INSERT_INTO_COMPLIANCE_RULES)) {

            while (oldPolicyRules.next()) {
                PolicyRuleValues oldRule = resolveRule(oldPolicyRules);

                // The same prepared statement is reused for each row; all 13 parameters are
                // rebound every time, so no value carries over from the previous rule.
                updateStatement(priority, preparedStatement, oldRule);
                preparedStatement.executeUpdate();
                priority++;
                numberOfMigratedRules++;
            }

            connection.commit();
        } catch (SQLException e) {
            // On any SQL failure the parent's rollback runs first, then the error is wrapped in
            // the Liquibase exception, which fails the change.
            rollback();
            throw new CustomChangeException("Upgrade failed", e);
        }
    }

    private void updateStatement(
        final long priority,
        final PreparedStatement preparedStatement,
        final PolicyRuleValues oldRule
    ) throws SQLException {
        final int ID_INDEX = 1;
        final int RULE_NAME_INDEX = 2;
        final int SAVED_FILTER_INDEX = 3;
        final int AGENT_PACKAGE_INDEX = 4;
        final int RULE_TYPE_INDEX = 5;
        final int SEVERITY_INDEX = 6;
        final int ENABLED_INDEX = 7;
        final int AUTO_REMEDIATE_INDEX = 8;
        final int OWNER_INDEX = 9;
        final int ASSIGNEE_INDEX = 10;
        final int PRIORITY_INDEX = 11;
        final int MODIFY_DATE_INDEX = 12;
        final int RETRY_STRATEGY_INDEX = 13;

        // Only the exact string "ENABLED" counts; null or any other status gives a disabled rule
        // with auto-remediation off and a null retry strategy.
        boolean enabled = "ENABLED".equals(oldRule.getStatus());
        preparedStatement.setLong(ID_INDEX, oldRule.getId());
        setRuleName(preparedStatement, RULE_NAME_INDEX, oldRule);
        preparedStatement.setLong(SAVED_FILTER_INDEX, oldRule.getSavedFilterId());
        preparedStatement.setLong(AGENT_PACKAGE_INDEX, oldRule.getAgentPackageId());
        preparedStatement.setString(RULE_TYPE_INDEX, "SHOULD_NOT_EXIST");
        preparedStatement.setString(SEVERITY_INDEX, "MEDIUM");
        preparedStatement.setBoolean(ENABLED_INDEX, enabled);
        preparedStatement.setBoolean(AUTO_REMEDIATE_INDEX, enabled);
        // The rule's creator becomes both its owner and its assignee.
        preparedStatement.setLong(OWNER_INDEX, oldRule.getCreatedUserId());
        preparedStatement.setLong(ASSIGNEE_INDEX, oldRule.getCreatedUserId());
        preparedStatement.setLong(PRIORITY_INDEX, priority);
        // The old creation date is stored as the new rule's modify date.
        preparedStatement.setDate(MODIFY_DATE_INDEX, oldRule.getCreatedDate());
        preparedStatement.setString(RETRY_STRATEGY_INDEX, enabled ? "MODERATELY" : null);
    }

    private void setRuleName(
        PreparedStatement preparedStatement,
        int RULE_NAME_INDEX,
        PolicyRuleValues oldRule
    ) throws SQLException {

        String ruleName = oldRule.getSavedFilterName() + "-" + oldRule.getPackageName();
        Integer numberOfOccurrences = ruleNames.get(ruleName);
        // The first use of a name gets it bare and stores 2; later uses get the stored suffix,
        // which is then incremented. For example, three rules on "Servers-Agent" become
        // "Servers-Agent", "Servers-Agent-2" and "Servers-Agent-3".
        if (numberOfOccurrences == null) {
            ruleNames.put(ruleName, 1);
            numberOfOccurrences = 1;
            preparedStatement.setString(RULE_NAME_INDEX, ruleName);
        } else {
            preparedStatement.setString(RULE_NAME_INDEX, ruleName + "-" + numberOfOccurrences);
        }
        numberOfOccurrences++;
        ruleNames.put(ruleName, numberOfOccurrences);
    }

    /**
     * Column labels must match the aliases in the select (user_id, filter_name, package_name);
     * getLong yields 0 for SQL NULL, while getDate and getString yield null.
     */
    private PolicyRuleValues resolveRule(ResultSet oldPolicyRules) throws SQLException {
        return new PolicyRuleValues()
                .setId(oldPolicyRules.getLong("id"))
                .setAgentPackageId(oldPolicyRules.getLong("agent_package_id"))
                .setCreatedDate(oldPolicyRules.getDate("create_date"))
                .setCreatedUserId(oldPolicyRules.getLong("user_id"))
                .setSavedFilterId(oldPolicyRules.getLong("saved_filter_id"))
                .setStatus(oldPolicyRules.getString("status"))
                .setSavedFilterName(oldPolicyRules.getString("filter_name"))
                .setPackageName(oldPolicyRules.getString("package_name"));
    }

    @Override
    public String getConfirmationMessage() {
        // Reports the rows inserted by doUpgrade; this stays 0 if the query returned nothing.
        return "Done migrating " + numberOfMigratedRules + " negative rules";
    }
}
