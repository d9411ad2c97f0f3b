/*
 * Rewrites saved filters so that "Physical" inside a machineType $in or $nin list becomes
 * "Standalone". Rows are narrowed first with a LIKE on the filter text. The regex then locates
 * each match, and the text is rebuilt around capture group 1. Changed filters are collected by id
 * and written back one row at a time after the query is closed.
 */
package db.changesets;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

/**
 * Replaces the "Physical" machine type with "Standalone" in saved filters.
 */
public class MachineTypePhysicalToStandaloneChangeSet implements CustomTaskChange {

    /**
     * Matches "machineType":{"$in":[ or "$nin":[, then any run of characters from the class, then
     * the quoted word Physical, which is captured as group 1 so that only that word is replaced.
     */
    private static final String REGEX_STR = "\"machineType\":\\{\"\\$(?:n)?in\":\\[(?:[a-zA-Z0-9\",-_])*\"(Physical)\"";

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
        Pattern pattern = Pattern.compile(REGEX_STR);
        Map<Object, String> map = new HashMap<>();
        try (Statement statement = con.createStatement();
             ResultSet resultSet = statement.executeQuery("select sf.id,sf.filter from saved_filters sf where sf.filter like '%machineType%Physical%'")) {
            while(resultSet.next()) {
                String filter = resultSet.getString(2);
                Matcher matcher = pattern.matcher(filter);
                // The 16 extra characters leave room to grow, since "Standalone" is two characters
                // longer than "Physical".
                StringBuilder bld = new StringBuilder(filter.length() + 16);
                int cnt = 0;
                while (matcher.find()) {
                    // cnt marks where the last replacement ended; the text from there up to the
                    // word is copied, then the new word is added.
                    bld.append(filter, cnt, matcher.start(1)).append("Standalone");
                    cnt = matcher.end(1);
                }
                // cnt stays 0 when nothing matched, so LIKE hits that do not fit the pattern are
                // not written; for example {"machineType":{"$in":["Physical"]}} becomes
                // {"machineType":{"$in":["Standalone"]}}.
                if (cnt != 0) {
                    // The rest of the filter after the last replacement is appended unchanged.
                    map.put(resultSet.getObject(1), bld.append(filter.substring(cnt)).toString());
                }
            }
        }

        for(Map.Entry<Object,String> entry : map.entrySet()) {
            try (PreparedStatement ps = con.prepareStatement("update saved_filters set filter = ? where id = ?")) {
                ps.setString(1, entry.getValue());
                ps.setObject(2, entry.getKey());
                ps.executeUpdate();
            }
        }
    }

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
