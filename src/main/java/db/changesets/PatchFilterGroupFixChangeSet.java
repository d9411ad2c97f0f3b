package db.changesets;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

/**
 * Extends the group ids of patch filters with all groups sharing the same saved filter.
 */
public class PatchFilterGroupFixChangeSet implements CustomTaskChange {

    Pattern pattern;

    public PatchFilterGroupFixChangeSet() {
        // This captures the first groupId "$in" array, lazily up to the first ']', with whitespace
        // allowed around the tokens.
        pattern = Pattern.compile("\"groupId\"\\s*:\\s*\\{\\s*\"\\$in\"\\s*:\\s*\\[(.*?)\\]");
    }

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            JdbcConnection con = (JdbcConnection) database.getConnection();
            execute(con);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void execute(JdbcConnection con) throws DatabaseException, SQLException {
        try(Statement statement = con.createStatement()){
            // All filters are loaded before any group lookups or updates run.
            ResultSet resultSet = statement.executeQuery("Select id, filters from pg_patch_filter");
            Map<Long, String> filters = new HashMap<>();
            while (resultSet.next()) {
                filters.put(resultSet.getLong(1), resultSet.getString(2));
            }
            Map<Long, String> fixedFilters = new HashMap<>();
            for (Long id : filters.keySet()) {
                String oldFilter = filters.get(id);
                Matcher matcher = pattern.matcher(oldFilter);
                // An empty list has no groups to widen and is left as it is.
                if (matcher.find() && !matcher.group(1).trim().isEmpty()) {
                    String oldIdsStr = matcher.group(1);
                    // Elements must be bare integers. Quoted ids make parseLong throw, which fails
                    // the whole change.
                    String[] idArray = oldIdsStr.split(",");
                    List<Long> groupIdsList = new ArrayList<>();
                    for (String groupId : idArray) {
                        groupIdsList.add(Long.parseLong(groupId.trim()));
                    }

                    // The list is widened to every group whose saved filter matches that of any
                    // listed group. Example: [3,5], where groups 3 and 8 share a saved filter,
                    // becomes [3,5,8]; the listed groups stay, also those without a saved filter.
                    Set<Long> newGroupIds = new LinkedHashSet<>(groupIdsList);
                    newGroupIds.addAll(getGroupIdsWithSameSG(con, groupIdsList));
                    // The filter is rewritten only when groups are added.
                    if (!groupIdsList.containsAll(newGroupIds)) {
                        String newGroupIdsStr = newGroupIds.stream().map(Object::toString).collect(Collectors.joining(","));
                        // Only the matched list text is swapped within the filter string.
                        fixedFilters.put(id, oldFilter.substring(0, matcher.start(1)) + newGroupIdsStr
                                + oldFilter.substring(matcher.end(1)));
                    }
                }
            }
            if (!fixedFilters.isEmpty()) {
                for (Long id: fixedFilters.keySet()) {
                    try (PreparedStatement preparedStatement = con.prepareStatement("update pg_patch_filter set filters = ? where id = ?")) {
                        preparedStatement.setString(1, fixedFilters.get(id));
                        preparedStatement.setLong(2, id);
                        preparedStatement.executeUpdate();
                    }
                }
            }
        }
    }

    /**
     * Returns the distinct ids of all groups that share a saved filter with any of the given
     * groups.
     */
    private List<Long> getGroupIdsWithSameSG(JdbcConnection con, List<Long> groupIds) throws DatabaseException, SQLException {
        // The ids are longs parsed above, so the inlined IN list holds only numbers.
        String idsString = groupIds.stream().map(Object::toString).collect(Collectors.joining(","));
        List<Long> newIds = new ArrayList<>();
        try (Statement statement = con.createStatement();
             ResultSet resultSet = statement.executeQuery(
                String.format("Select distinct id from pg_computer_group where saved_filter_id in " +
                        "(Select saved_filter_id from pg_computer_group where id in (%s))", idsString))) {
            while (resultSet.next()) {
                newIds.add(resultSet.getLong(1));
            }
        }

        return newIds;
    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }

    @Override
    public void setUp() throws SetupException {

    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {

    }

    @Override
    public ValidationErrors validate(Database database) {
        return null;
    }
}
