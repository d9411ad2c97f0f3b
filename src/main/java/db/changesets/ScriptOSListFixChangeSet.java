/*
 * Liquibase custom change that replaces the WINDOWS_SERVER_2016_R2 entry in automation scripts'
 * comma-separated os_list with WINDOWS_SERVER_2016. It first reads the matching rows and builds
 * each new list into a map keyed by script id. Only after the query and its statement are closed
 * does it write each new list back with its own update.
 */
package db.changesets;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

public class ScriptOSListFixChangeSet implements CustomTaskChange {

    private static final String WINDOWS_SERVER_2016_R2 = "WINDOWS_SERVER_2016_R2";
    private static final String WINDOWS_SERVER_2016 = "WINDOWS_SERVER_2016";

    public ScriptOSListFixChangeSet() {
    }

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            JdbcConnection databaseConnection = (JdbcConnection) database.getConnection();
            execute(databaseConnection);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void execute(JdbcConnection con) throws DatabaseException, SQLException {
        Map<Object, String> map = new HashMap<>();
        // LIKE selects rows containing the text anywhere, and its _ matches any single character,
        // while the filter below removes only exact list elements.
        try (Statement statement = con.createStatement();
                ResultSet resultSet = statement.executeQuery("select aus.id,aus.os_list from automation_script aus where aus.os_list like '%WINDOWS_SERVER_2016_R2%'")) {
        while (resultSet.next()) {
            String osList = (String) resultSet.getObject(2);
            List<String> split = Arrays.asList(osList.split(","));
            // Exact R2 elements are dropped and the plain 2016 value added; collecting into a set
            // removes duplicates but keeps no order, so "WINDOWS_SERVER_2016_R2,WINDOWS_10" may
            // come back as "WINDOWS_10,WINDOWS_SERVER_2016" or the reverse.
            Set<String> osSet = split.stream().filter(s -> !WINDOWS_SERVER_2016_R2.equals(s)).collect(Collectors.toSet());
            osSet.add(WINDOWS_SERVER_2016);
            map.put(resultSet.getObject(1), String.join(",", osSet));
        }
        }

        // Each stored row gets its own prepared update keyed by the id read earlier, with the
        // value computed from that row.
        for (Map.Entry<Object, String> entry : map.entrySet()) {
            try (PreparedStatement updateStat = con.prepareStatement("update automation_script set os_list = ? where id = ?")) {
                updateStat.setString(1, entry.getValue());
                updateStat.setObject(2, entry.getKey());
                updateStat.executeUpdate();
            }
        }
    }


    /**
     * The interface methods from here on do no work and report no message or validation errors.
     */
    @Override
    public String getConfirmationMessage() {
        return null;
    }

    @Override
    public void setUp() {

    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {

    }

    @Override
    public ValidationErrors validate(Database database) {
        return null;
    }
}
