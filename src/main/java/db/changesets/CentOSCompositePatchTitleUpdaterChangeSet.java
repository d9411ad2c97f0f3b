/*
 * Rebuilds the titles of CentOS updates whose title contains " & " so that each part carries the
 * update uid exactly once. Each title is split on DELIM, and the uid, empty parts and duplicate
 * parts are stripped. The remaining parts are rejoined with the uid in front of each one. Only
 * titles that change are kept in a map keyed by row id, and they are written back after the query
 * is closed, one update per row.
 */
package db.changesets;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

/**
 * Normalizes composite CentOS update titles so that each part is prefixed with the update id once.
 */
public class CentOSCompositePatchTitleUpdaterChangeSet implements CustomTaskChange {

    /**
     * Used both to split and to rejoin titles; String.split reads it as a regex, but it contains
     * no regex metacharacters.
     */
    private static final String DELIM = " & ";

    public void execute(Database database) throws CustomChangeException {
        try {
            JdbcConnection con = (JdbcConnection) database.getConnection();
            execute(con);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void execute(JdbcConnection con) throws DatabaseException, SQLException {
        Map<Object, String> map = new HashMap<>();
        try (Statement statement = con.createStatement();
             ResultSet resultSet = statement.executeQuery("select pu.id,pu.update_uid,pu.title from pg_update pu where pu.title like '% & %' and pu.id in (select po.update_id from pg_os po where po.name like 'LINUX_CENTOS%')")) {
            while (resultSet.next()) {
                String updateId = resultSet.getString(2);
                String title = resultSet.getString(3);
                List<String> titleParts = new LinkedList<>();

                // Example with uid "U": "U a & U a & b" splits into "U a", "U a" and "b", which
                // yields parts [a, b] and the new title "U a & U b".
                for (String sp : title.split(DELIM)) {
                    sp = sp.trim();
                    if (sp.startsWith(updateId)) {
                        sp = sp.substring(updateId.length()).trim();
                    } else if (updateId.startsWith(sp)) {
                        continue;
                    }
                    // Duplicate parts are kept once, in first-seen order; the LinkedList contains
                    // check scans the list for each part.
                    if (!sp.isEmpty() && !titleParts.contains(sp)) {
                        titleParts.add(sp);
                    }
                }

                String newTitle = titleParts.stream().map(s -> updateId + " " + s).collect(Collectors.joining(DELIM));

                // Titles longer than 200 characters are cut to 195 characters plus "...", which
                // gives 198 characters.
                if (newTitle.length() > 200) {
                    newTitle = newTitle.substring(0, 195) + "...";
                }

                // Rows whose rebuilt title equals the stored one are not written.
                if (!newTitle.equals(title)) {
                    map.put(resultSet.getObject(1), newTitle);
                }
            }
        }

        for (Map.Entry<Object, String> entry : map.entrySet()) {
            try (PreparedStatement ps = con.prepareStatement("update pg_update set title = ? where id = ?")) {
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
