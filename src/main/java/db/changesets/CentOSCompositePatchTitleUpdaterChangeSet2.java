/*
 * Rewrites the titles of CentOS updates that contain " & " so the update uid appears once at the
 * front, with the parts joined by DELIM after it. Whitespace inside each part is collapsed, and
 * parts that mention "centos 5" are dropped when other parts remain. Row ids whose CentOS 5 parts
 * were dropped are collected in has5. After the changed titles are written in batches, the
 * LINUX_CENTOS_5_X OS rows of those updates are deleted.
 */
package db.changesets;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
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

/**
 * Normalizes composite CentOS update titles and drops the CentOS 5 parts where other parts exist.
 */
public class CentOSCompositePatchTitleUpdaterChangeSet2 implements CustomTaskChange {

    private static final String DELIM = " & ";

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
        Map<Object, String> map = new HashMap<>();
        // Holds the row ids of updates that lost their CentOS 5 parts; only these updates have
        // their LINUX_CENTOS_5_X link removed.
        Set<Object> has5 = new HashSet<>();
        try (Statement statement = con.createStatement();
             ResultSet resultSet = statement.executeQuery("select pu.id,pu.update_uid,pu.title from pg_update pu where pu.title like '% & %' and pu.id in (select po.update_id from pg_os po where po.name like 'LINUX_CENTOS%')")) {
            while (resultSet.next()) {
                String updateId = resultSet.getString(2);
                String title = resultSet.getString(3);
                List<String> titleParts = new LinkedList<>();

                for (String sp : title.split(DELIM)) {
                    sp = sp.trim();
                    if (sp.startsWith(updateId)) {
                        sp = sp.substring(updateId.length()).trim();
                    } else if (updateId.startsWith(sp)) {
                        continue;
                    }
                    // Runs of whitespace become a single space, so parts that differ only in
                    // spacing count as duplicates in the check below.
                    sp = sp.replaceAll("\\s+", " ");
                    if (!sp.isEmpty() && !titleParts.contains(sp)) {
                        titleParts.add(sp);
                    }
                }

                String newTitle;
                // The test runs on the whole lowercased title, so "CentOS 5" and "CENTOS 5" both
                // match.
                if (title.toLowerCase().contains("centos 5")) {
                    List<String> wo5 = titleParts.stream().filter(s -> !s.toLowerCase().contains("centos 5")).collect(Collectors.toList());
                    // When every part mentions CentOS 5, only the first part is kept and the
                    // update keeps its CentOS 5 OS link.
                    if (wo5.isEmpty()) {
                        newTitle = updateId + " " + titleParts.get(0);
                    } else {
                        // Example: uid "U" with parts [CentOS 5 x, CentOS 6 x] gives "U CentOS 6
                        // x".
                        newTitle = updateId + " " + String.join(DELIM, wo5);
                        has5.add(resultSet.getObject(1));
                    }
                } else {
                    // The uid is written once, so parts [a, b] become "U a & b".
                    newTitle = updateId + " " + String.join(DELIM, titleParts);
                }

                if (!newTitle.equals(title)) {
                    map.put(resultSet.getObject(1), newTitle);
                }
            }
        }

        if (!map.isEmpty()) {
            try (PreparedStatement ps = con.prepareStatement("update pg_update set title = ? where id = ?")) {
                int cnt = 0;
                for (Map.Entry<Object, String> entry : map.entrySet()) {
                    ps.setString(1, entry.getValue());
                    ps.setObject(2, entry.getKey());
                    ps.addBatch();
                    cnt++;
                    // A batch is sent every 1000 rows and once more at the last row, so the final
                    // partial batch is not lost; 2500 rows run as 1000, 1000 and 500.
                    if (cnt % 1000 == 0 || cnt == map.size()) {
                        ps.executeBatch();
                    }
                }
            }
        }

        if (!has5.isEmpty()) {
            // Turns the ids into a VALUES list such as "(7),(9)" for the IN clause, using each
            // id's toString.
            String ids = has5.stream().map(c -> "(" + c + ")").collect(Collectors.joining(","));
            try (Statement deleteStatement = con.createStatement()) {
                deleteStatement.executeUpdate("delete from pg_os po where po.name = 'LINUX_CENTOS_5_X' and po.update_id in (values " + ids + ")");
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
