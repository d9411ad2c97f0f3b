/*
 * Stores on each tool the ids of its compliance rules in tools.rules_priorities, as a
 * comma-separated string ordered by rule priority. Tools and rules are joined through
 * agent_package by matching agent_name to the tool name. The rows are first grouped into an
 * in-memory map from tool id to rule ids. Only after the result set is fully read does updateTools
 * write one row per tool. An SQLException triggers a rollback.
 */
package com.branovia.upgrade.changes.v3_5_0;

import com.branovia.upgrade.changes.common.UpgradeParent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.exception.CustomChangeException;

import org.apache.commons.lang3.StringUtils;

public class UpgradeRulesPriorities extends UpgradeParent {
    /**
     * Rules are appended to a tool's list in the order read, so this ascending order puts the
     * lowest priority value first in each list.
     */
    private static final String SELECT_RULES_BY_PRIORITY = "SELECT tool.id tool_id, rules.id rule_id FROM compliance_rules rules, agent_package pack, tools tool " +
            "WHERE rules.agent_package_id = pack.id and pack.agent_name = tool.name ORDER BY priority asc";
    private static final String UPDATE_TOOLS = "UPDATE tools set rules_priorities = ? where id = ?";

    @Override
    protected void doUpgrade() throws CustomChangeException {
        final Connection connection = getConnection();
        // Because this is a HashMap, tools are updated in no set order; only the order inside each
        // list matters.
        final Map<Long, List<Long>> toolIdToRulesIds = new HashMap<>();
        try (final Statement selectRules = connection.createStatement();
             final ResultSet resultSet = selectRules.executeQuery(SELECT_RULES_BY_PRIORITY);
             final PreparedStatement updateToolsStatement = connection.prepareStatement(UPDATE_TOOLS)
        ) {

            while (resultSet.next()) {
                final long toolId = resultSet.getLong("tool_id");
                final long ruleId = resultSet.getLong("rule_id");
                // The first rule seen for a tool creates that tool's list.
                if (toolIdToRulesIds.get(toolId) == null) {
                    toolIdToRulesIds.put(toolId, new ArrayList<Long>());
                }
                toolIdToRulesIds.get(toolId).add(ruleId);
            }
            updateTools(updateToolsStatement, toolIdToRulesIds);
        } catch (final SQLException exception) {
            rollback();
            throw new CustomChangeException("Upgrade failed", exception);
        }
    }

    /**
     * Tools with no matching rules are absent from the map, so their rules_priorities is not
     * written.
     */
    private void updateTools(PreparedStatement updateToolsStatement, final Map<Long, List<Long>> toolIdToRulesIds) throws SQLException {
        for (Map.Entry<Long, List<Long>> entry : toolIdToRulesIds.entrySet()) {
            final Long toolId = entry.getKey();
            final List<Long> rulesIds = entry.getValue();
            // For example, if tool 1's rules were read as 7 then 3, this writes "7,3".
            updateToolsStatement.setString(1, StringUtils.join(rulesIds, ","));
            updateToolsStatement.setLong(2, toolId);
            updateToolsStatement.executeUpdate();
        }
    }

    public String getConfirmationMessage() {
        return null;
    }
}
