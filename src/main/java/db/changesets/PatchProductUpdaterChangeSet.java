/*
 * Normalizes product names within each update. Rows of pg_product are read in update_id order and
 * cut into runs that share one update_id, and each run is passed to fixProducts. There, runs of
 * two or more whitespace characters become one space and the ends are trimmed. A row whose cleaned
 * name repeats one already seen in the same run is deleted, and any other row whose name changed
 * is rewritten. The Liquibase entry point execute(Database) wraps every failure in
 * CustomChangeException.
 */
package db.changesets;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

public class PatchProductUpdaterChangeSet implements CustomTaskChange {
    /**
     * Matches two or more consecutive whitespace characters, so "A  B" becomes "A B" but a single
     * space is left unchanged.
     */
    private static final Pattern SPACE_PAT;
    private static final String sqlToUpdateId;

    public PatchProductUpdaterChangeSet() {
        super();
    }

    public void setUp() {
    }

    public void setFileOpener(ResourceAccessor resourceAccessor) {
    }

    public void execute(Database database) throws CustomChangeException {
        try {
            JdbcConnection con = (JdbcConnection)database.getConnection();
            this.execute(con);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    /**
     * candMap maps product id to name for one update_id. Which of two duplicates survives depends
     * on HashMap iteration order, not on id. For example, "Foo  Bar " and "Foo Bar" both clean to
     * "Foo Bar", so the one met second is deleted; if the one kept was "Foo  Bar ", it is renamed.
     */
    private void fixProducts(JdbcConnection con, Map<Object, String> candMap) throws DatabaseException, SQLException {
        if (candMap.isEmpty()) {
            return;
        }

        Set<String> existingTitles = new HashSet<>();
        Set<Object> toDelete = new HashSet<>();
        Map<Object, String> toUpdate = new HashMap<>();

        for (Map.Entry<Object, String> entry : candMap.entrySet()) {
            final String title = entry.getValue();
            final String newTitle = SPACE_PAT.matcher(title).replaceAll(" ").trim();
            if (!existingTitles.add(newTitle)) {
                toDelete.add(entry.getKey());
                continue;
            }

            if (!title.equals(newTitle)) {
                toUpdate.put(entry.getKey(), newTitle);
            }
        }

        if (!toDelete.isEmpty()) {
            try (Statement statement = con.createStatement()) {
                // Ids are inlined through toString, so ids 5 and 9 give "in (5,9)". Deletes run
                // before any rename.
                statement.executeUpdate("delete from pg_product pp where pp.id in (" + toDelete.stream().map(t -> t.toString()).collect(Collectors.joining(",")) + ")");
            }
        }
        for (Map.Entry<Object, String> entry : toUpdate.entrySet()) {
            try (PreparedStatement ps = con.prepareStatement(sqlToUpdateId)) {
                ps.setString(1, entry.getValue());
                ps.setObject(2, entry.getKey());
                ps.executeUpdate();
            }
        }
    }

    private void execute(JdbcConnection con) throws DatabaseException, SQLException {
        Statement statement = con.createStatement();
        ResultSet resultSet = statement.executeQuery("select pp.id,pp.name,pp.update_id from pg_product pp order by pp.update_id");
        Object prevUpdateId = null;
        Map<Object, String> candMap = new HashMap<>();
        while (resultSet.next()) {
            Object curUpdateId = resultSet.getObject(3);
            // The first row always differs from the null starting value, so the first fixProducts
            // call gets an empty map and returns at once.
            if (!curUpdateId.equals(prevUpdateId)) {
                fixProducts(con, candMap);
                prevUpdateId = curUpdateId;
                candMap.clear();
            }

            candMap.put(resultSet.getObject(1), resultSet.getString(2));
        }

        // Flushes the last run, which the loop never hands off because no later update_id follows
        // it.
        fixProducts(con, candMap);
        statement.close();
    }

    public String getConfirmationMessage() {
        return null;
    }

    public ValidationErrors validate(Database database) {
        return null;
    }

    static {
        SPACE_PAT = Pattern.compile("\\s{2,}");
        sqlToUpdateId = "update pg_product set name = ? where id = ?";
    }
}
