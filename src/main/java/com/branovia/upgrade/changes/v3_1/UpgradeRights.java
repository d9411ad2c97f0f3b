/*
 * Turns rights_bundle rows into comma-separated, lowercase tool-name lists written to TOOLS_NAMES
 * on LDAP_GROUP and APPUSER. doUpgrade opens both selects and three prepared statements, migrates
 * groups and then users, and commits once. Any SQLException rolls back and is rethrown as a
 * Liquibase exception. Each upgrade method folds its rows into a map from target id to a set of
 * tool names, and insertRights then issues one update per id. Skipped rows are noted in the shared
 * REPORT, which becomes the confirmation message.
 */
package com.branovia.upgrade.changes.v3_1;

import com.branovia.upgrade.changes.common.UpgradeParent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import liquibase.exception.CustomChangeException;

import org.apache.commons.lang3.StringUtils;

public class UpgradeRights extends UpgradeParent {

    /**
     * Instance field that collects a warning line for each skipped row; getConfirmationMessage
     * returns it.
     */
    private final StringBuilder REPORT = new StringBuilder("Rights bundle upgrade:\n");

    /**
     * A row carrying both a group id and a user id matches this query and the user query, so it
     * feeds both migrations.
     */
    private static final String SELECT_LDAP_GROUP_RIGHTS_ON_TOOLS =
            "select * from rights_bundle where group_id is not null";

    private static final String SELECT_USER_RIGHTS_ON_TOOLS =
            "select * from rights_bundle where ldap_user_id is not null or appuser_id is not null";

    private static final String UPDATE_LDAP_GROUP_RIGHTS =
            "update LDAP_GROUP set TOOLS_NAMES = ? WHERE id = ?";

    private static final String UPDATE_APPUSER_RIGHTS =
            "update APPUSER set TOOLS_NAMES = ? WHERE id = ?";

    /**
     * Ignores app users marked DELETED; if several match, only the first returned row is used.
     */
    private static final String SELECT_APP_USER_BY_LDAP_USER =
            "select id from appuser where ldap_user_id = ? and status != 'DELETED'";

    @Override
    protected void doUpgrade() throws CustomChangeException {
        Connection connection = getConnection();
        // Separate Statements for the two selects, because JDBC allows only one open ResultSet per
        // Statement by default and both stay open together.
        try (
                Statement selectLdapGroupsRights = connection.createStatement();
                Statement selectUserRights = connection.createStatement();
                ResultSet ldapGroupRightsBundleOnTools =
                        selectLdapGroupsRights.executeQuery(SELECT_LDAP_GROUP_RIGHTS_ON_TOOLS);
                ResultSet userRights =
                        selectUserRights.executeQuery(SELECT_USER_RIGHTS_ON_TOOLS);
                PreparedStatement updateLdapGroupToolPermissionsStatement =
                        connection.prepareStatement(UPDATE_LDAP_GROUP_RIGHTS);
                PreparedStatement updateUserToolPermissionsStatement =
                        connection.prepareStatement(UPDATE_APPUSER_RIGHTS);
                PreparedStatement selectAppIdUserByLdapUserIdStatement =
                        connection.prepareStatement(SELECT_APP_USER_BY_LDAP_USER)
        ) {
            // Groups run before users; both write inside the single transaction committed on the
            // next lines.
            upgradeGroups(ldapGroupRightsBundleOnTools, updateLdapGroupToolPermissionsStatement);
            upgradeUsers(userRights, updateUserToolPermissionsStatement, selectAppIdUserByLdapUserIdStatement);
            connection.commit();
        } catch (SQLException e) {
            rollback();
            throw new CustomChangeException("Upgrade failed", e);
        }
    }

    @Override
    public String getConfirmationMessage() {
        // Only the header line appears when no row was skipped.
        return REPORT.toString();
    }

    private void upgradeUsers(
            final ResultSet userRights,
            final PreparedStatement insertUserToolPermissionStatement,
            final PreparedStatement selectAppUserByLdapUserStatement
    ) throws SQLException {
        // Keyed by app user id, so rows given directly by appuser_id and rows resolved through an
        // LDAP user merge into one set for the same person.
        Map<Long, Set<String>> toolPermissions = new HashMap<>();
        while (userRights.next()) {
            String toolName = userRights.getString("agent_name");
            if (toolName != null) {
                // getLong returns 0 for SQL NULL, so 0 means the row has no appuser_id and the
                // LDAP lookup is used instead.
                long personId = userRights.getLong("appuser_id");
                if (personId == 0) {
                    long ldapUserId = userRights.getLong("ldap_user_id");
                    selectAppUserByLdapUserStatement.setLong(1, ldapUserId);
                    ResultSet resultSet = selectAppUserByLdapUserStatement.executeQuery();
                    // If no non-deleted app user matches, personId stays 0 and the tools are
                    // collected under id 0.
                    if (resultSet.next()) {
                        personId = resultSet.getLong(1);
                    }
                }
                if (toolPermissions.get(personId) == null) {
                    toolPermissions.put(personId, new HashSet<String>());
                }
                // Lowercased so that "Editor" and "editor" collapse into a single set entry.
                toolPermissions.get(personId).add(toolName.toLowerCase());
            } else {
                // Rows without agent_name are left out and recorded in the report by their
                // rights_bundle id.
                REPORT.append("WARNING: Skipping rights bundle with id #")
                        .append(userRights.getLong("id"))
                        .append(" since the tool's name or version is missing.")
                        .append("\n");
            }
        }
        insertRights(toolPermissions, insertUserToolPermissionStatement);
    }

    private void upgradeGroups(
            final ResultSet groupsRightsToUpgrade,
            final PreparedStatement insertRightsStatement
    ) throws SQLException {
        Map<Long, Set<String>> toolPermissions = new HashMap<>();
        while (groupsRightsToUpgrade.next()) {
            String toolName = groupsRightsToUpgrade.getString("agent_name");
            if (toolName != null) {
                // Never SQL NULL here, since the query requires group_id to be set.
                long groupId = groupsRightsToUpgrade.getLong("group_id");
                if (toolPermissions.get(groupId) == null) {
                    toolPermissions.put(groupId, new HashSet<String>());
                }
                toolPermissions.get(groupId).add(toolName.toLowerCase());
            } else {
                REPORT.append("WARNING: Skipping rights bundle with id #")
                        .append(groupsRightsToUpgrade.getLong("id"))
                        .append(" since the tool's name is missing.")
                        .append("\n");
            }
        }
        insertRights(toolPermissions, insertRightsStatement);
    }

    /**
     * Runs the given UPDATE once per id. For example, {5 -> {alpha, beta}} sets TOOLS_NAMES to
     * "alpha,beta" where id is 5, in HashSet iteration order. An id with no existing row updates
     * nothing, and an empty set leaves that id's column unchanged.
     */
    private void insertRights(
            final Map<Long, Set<String>> toolPermissions,
            final PreparedStatement insertRightsStatement
    ) throws SQLException {
        for (Map.Entry<Long, Set<String>> entityPermission : toolPermissions.entrySet()) {
            if (!entityPermission.getValue().isEmpty()) {
                insertRightsStatement.setString(1, StringUtils.join(entityPermission.getValue(), ","));
                insertRightsStatement.setLong(2, entityPermission.getKey());
                insertRightsStatement.executeUpdate();
            }
        }
    }
}
