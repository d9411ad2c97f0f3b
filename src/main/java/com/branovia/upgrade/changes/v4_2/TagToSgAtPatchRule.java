/*
 * Moves patch limit rules from a direct tag reference to a link with a saved filter for that tag.
 * Each rule with a non-null tag_id is read with its tag name, then linked to a saved filter. An
 * existing filter is reused when one of its column filter rows on the tag column matches the tag
 * and its group has no other column filter rows; otherwise a GLOBAL saved filter and its single
 * column filter row are created. New filters are owned by a system user, and both that user's id
 * and the tag column under the user's servers table are resolved once and cached in fields. An
 * SQLException rolls back and aborts the change.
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

import org.apache.commons.lang3.tuple.Pair;

public class TagToSgAtPatchRule extends UpgradeParent {
    /**
     * The inner join drops rules whose tag_id points at no tag row, so those rules get no filter
     * link.
     */
    private static final String SELECT_RULES_WITH_TAGS = "Select rule.id, tag.name from pg_patch_limit_rule rule join tag on rule.tag_id = tag.id where rule.tag_id is not NULL";
    private static final String GET_SYSTEM_USER = "Select id from appuser where UPPER(username) = UPPER('Policy Manager') and status <> 'DELETED'";
    private static final String GET_SAVED_FILTER_BY_TAG = "Select group_id from gwt_column_filter where column_id in (Select id from column_configuration where key = 'source,tagName') and filter_value = ?";
    private static final String GET_SAVED_FILTER_ROWS = "Select count(*) as c from gwt_column_filter where group_id = %d";
    private static final String CREATE_SAVED_FILTER = "Insert into saved_filters(name, filter, type, creator_id, filter_name_check, status, for_patching) values (?, ?, 'GLOBAL', ?, -1, 'READY', false)";
    private static final String ADD_SG_TO_RULE = "Insert into pg_patch_rule_to_saved_filter (rule_id, filter_id) values (%d, %d)";
    private static final String GET_COLUMN_CONFIG = "Select id from column_configuration where key = 'source,tagName' and table_configuration_id = %d";
    private static final String GET_TABLE_CONFIGURATION = "Select id from table_configuration where client_table = 'SERVERS_TABLE' and user_id = %d";
    private static final String CREATE_TABLE_CONFIGURATION = "Insert into table_configuration (user_id, client_table, page_size) values (?, 'SERVERS_TABLE', 19)";
    private static final String ADD_GWT_FILTER = "Insert into gwt_column_filter (column_id, group_id, filter_value) values (?, ?, ?)";
    private static final String CREATE_COLUMN_CONFIG = "Insert into column_configuration (key, state, position, width, table_configuration_id) values ('source,tagName', true, 0, 0, ?)";
    /**
     * Cached for the whole run: it is resolved on the first filter creation, so the table and
     * column configuration lookup or insert happens at most once.
     */
    private Long columnConfigId;
    /**
     * Stays null if every rule reuses an existing filter, since only createSavedFilter resolves
     * it.
     */
    private Long creatorId;
    @Override
    protected void doUpgrade() throws CustomChangeException {

        Connection connection = getConnection();
        // All rule rows are collected before the loop, so the result set is fully read before the
        // loop issues its own queries on the same connection.
        List<Pair<Long, String>> rules = new ArrayList<>();
        try {
            try (Statement selectRules = connection.createStatement();
                 ResultSet resultSet = selectRules.executeQuery(SELECT_RULES_WITH_TAGS)) {

                while (resultSet.next()) {
                    rules.add(Pair.of(resultSet.getLong("id"), resultSet.getString("name")));
                }

                // Two rules with the same tag share one filter: the second lookup finds the column
                // filter row written for the first, whose group has one row, so it is reused.
                for (Pair<Long, String> rule : rules) {
                    Long savedFilterId = getSavedFilter(connection, rule.getRight());
                    updateRuleWithFilter(connection, rule.getLeft(), savedFilterId);
                }
            }
        } catch (SQLException e) {
            // Rolls back before rethrowing as the change-level exception.
            rollback();
            throw new CustomChangeException("Upgrade failed", e);
        }
    }

    private void updateRuleWithFilter(Connection connection, Long ruleId, Long savedFilterId) throws SQLException {
        try (Statement updateRule = connection.createStatement()) {
            // Both ids are numeric Longs placed through %d formatting, so no quoting is involved.
            updateRule.executeUpdate(String.format(ADD_SG_TO_RULE, ruleId, savedFilterId));
        }
    }

    /**
     * Reuses a filter already keyed on this tag, or creates one. Only the first matching group is
     * checked. For tag "web", the stored value is ["BRANOVIA,web"].
     */
    private Long getSavedFilter(Connection connection, String tagName) throws SQLException {
        try (PreparedStatement getFilter = connection.prepareStatement(GET_SAVED_FILTER_BY_TAG)) {
            // The tag is JSON-escaped here exactly as in createGwtFilter, so a tag containing a
            // quote still matches the value written for it.
            getFilter.setString(1, String.format("[\"INTIGUA,%s\"]", escapeJson(tagName)));
            ResultSet resultSet = getFilter.executeQuery();
            // When no row matches, or the first group fails the row check, a fresh filter is
            // created.
            if (resultSet.next()) {
                Long groupId = resultSet.getLong("group_id");
                if (onlyOneRowForFilter(connection, groupId)) {
                    return groupId;
                }
            }
            return createSavedFilter(connection, tagName);
        }
    }

    private boolean onlyOneRowForFilter(Connection connection, Long groupId) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            ResultSet rs = statement.executeQuery(String.format(GET_SAVED_FILTER_ROWS, groupId));
            if (rs.next()) {
                // A count below 2 means the tag row is the group's only column filter. For
                // example, a group filtering on the tag and on one other column counts 2 and is
                // not reused, because its results would be narrower than the tag alone.
                return rs.getInt(1) < 2;
            } else {
                // count(*) returns a row even when nothing matches, so this throw only guards
                // against an empty result.
                throw new SQLException("Error while finding rows number");
            }
        }
    }

    /**
     * Creates a GLOBAL saved filter named after the tag and owned by the Policy Manager user. For
     * "web", the filter is {"$and":[{"source":"BRANOVIA"},{"tagName":"web"}]}.
     */
    private Long createSavedFilter(Connection connection, String tagName) throws SQLException {
        // Resolved lazily, so a run that reuses every filter never needs the system user to exist.
        if (creatorId == null) {
            creatorId = getSystemUserId(connection);
        }
        Long groupId;
        try (PreparedStatement statement = connection.prepareStatement(CREATE_SAVED_FILTER, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, tagName);
            statement.setString(2, String.format("{\"$and\":[{\"source\":\"BRANOVIA\"},{\"tagName\":\"%s\"}]}", escapeJson(tagName)));
            statement.setLong(3, creatorId);
            statement.executeUpdate();
            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                if (!generatedKeys.next()) {
                    throw new SQLException("Smart group wasn't created");
                }
                groupId = generatedKeys.getLong(1);
            }
        }

        // Must come after creatorId is set, because the column configuration is looked up under
        // that user's table configuration.
        if (columnConfigId == null) {
            columnConfigId = getColumnConfigId(connection, creatorId);
        }
        // This row links the new group to the tag, which is what lets later lookups in
        // getSavedFilter find and reuse it.
        createGwtFilter(columnConfigId, groupId, tagName, connection);
        return groupId;
    }

    private void createGwtFilter(Long columnConfigId, Long groupId, String tagName, Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(ADD_GWT_FILTER)) {
            statement.setLong(1, columnConfigId);
            statement.setLong(2, groupId);
            statement.setString(3, String.format("[\"INTIGUA,%s\"]", escapeJson(tagName)));
            statement.executeUpdate();
        }
    }

    private static String escapeJson(String value) {
        // Backslashes are doubled before quotes are escaped. In the reverse order the backslash
        // added for a quote would be doubled too. For example, a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private Long getSystemUserId(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            ResultSet resultSet = statement.executeQuery(GET_SYSTEM_USER);
            if (resultSet.next()) {
                return resultSet.getLong("id");
            } else {
                throw new SQLException("System user not found");
            }
        }
    }

    private Long getColumnConfigId(Connection connection, Long creatorId) throws SQLException {
        // The table configuration is resolved first because the column lookup is scoped to its id.
        Long tableConfigId = getOrCreateTableConfig(connection, creatorId);
        try (Statement statement = connection.createStatement()) {
            ResultSet resultSet = statement.executeQuery(String.format(GET_COLUMN_CONFIG, tableConfigId));
            if (resultSet.next()) {
                return resultSet.getLong("id");
            }
            // If the user's servers table has no tag column, one is inserted and its generated id
            // is used.
            return createColumnConfig(connection, tableConfigId);
        }
    }

    private Long createColumnConfig(Connection connection, Long tableConfigId) throws SQLException {
        Long newId;
        try (PreparedStatement statement = connection.prepareStatement(CREATE_COLUMN_CONFIG, Statement.RETURN_GENERATED_KEYS)) {
            statement.setLong(1, tableConfigId);
            statement.executeUpdate();
            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                if (!generatedKeys.next()) {
                    throw new SQLException("Column config wasn't created");
                }
                newId = generatedKeys.getLong(1);
            }
        }
        return newId;
    }

    private Long getOrCreateTableConfig(Connection connection, Long creatorId) throws SQLException {
        try (Statement getTable = connection.createStatement()) {
            // Returns the user's first existing servers table configuration; one is inserted only
            // when none exists.
            ResultSet resultSet = getTable.executeQuery(String.format(GET_TABLE_CONFIGURATION, creatorId));
            if (resultSet.next()) {
                return resultSet.getLong("id");
            }
        }

        Long newId;
        try (PreparedStatement statement = connection.prepareStatement(CREATE_TABLE_CONFIGURATION, Statement.RETURN_GENERATED_KEYS)) {
            statement.setLong(1, creatorId);
            statement.executeUpdate();
            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                if (!generatedKeys.next()) {
                    throw new SQLException("table config wasn't created");
                }
                newId = generatedKeys.getLong(1);
            }
        }
        return newId;

    }


    /**
     * No confirmation text is supplied for this change.
     */
    @Override
    public String getConfirmationMessage() {
        return null;
    }
}
