/*
 * Finds packages with os_name UNKNOWN that are linked to updates whose uid appears in
 * pg_update_adv_fix, and moves them to CentOS 7. For each such package it looks up a CentOS 7
 * package with the same name and version. If one exists, the package id is mapped to it in
 * toReplace; otherwise the id is added to toUpdate. Ids in toUpdate have their os_name changed in
 * batches. For each toReplace entry, the update links are repointed to the existing package and
 * the old package row is deleted.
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

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

/**
 * Assigns packages of advisory fixes with unknown OS to CentOS 7, merging them into existing CentOS 7 packages.
 */
public class CompPackageForAdvFixChangeSet implements CustomTaskChange {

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
        // Maps each UNKNOWN package id to the id of the matching CentOS 7 package it is merged
        // into.
        Map<Object, Object> toReplace = new HashMap<>();
        // Ids of UNKNOWN packages that have no CentOS 7 twin; these rows are relabeled in place.
        List<Object> toUpdate = new LinkedList<>();

        // The join yields a package once for each matching update link, so a repeated id
        // overwrites the same key in toReplace, or appears again in toUpdate and gets the same
        // value set twice.
        try (Statement statement = con.createStatement();
             ResultSet resultSet = statement.executeQuery("select pcp.id,pcp.name,pcp.version from pg_computer_package pcp " +
                "inner join pg_update_to_package putp on putp.package_id = pcp.id where pcp.os_name = 'UNKNOWN' and " +
                "putp.update_id in (select pu.id from pg_update pu where pu.update_uid in (select puaf.update_id from pg_update_adv_fix puaf))")) {

            // One prepared lookup is reused for every row, with only its two parameters changed.
            try(PreparedStatement ps = con.prepareStatement
                    ("select pcp.id from pg_computer_package pcp where pcp.name = ? and pcp.version = ? and pcp.os_name = 'LINUX_CENTOS_7_X'")){
                while (resultSet.next()) {
                    ps.setObject(1, resultSet.getObject(2));
                    ps.setObject(2, resultSet.getObject(3));
                    ResultSet existSet = ps.executeQuery();
                    // If several CentOS 7 rows share the name and version, only the first one
                    // returned is used.
                    if (existSet.next()) {
                        toReplace.put(resultSet.getObject(1), existSet.getObject(1));
                    } else {
                        toUpdate.add(resultSet.getObject(1));
                    }
                }
            }
        }

        if (!toUpdate.isEmpty()) {
            try(PreparedStatement ps = con.prepareStatement
                    ("update pg_computer_package set os_name = 'LINUX_CENTOS_7_X' where id = ?")){
                int cnt = 0;
                for (Object o: toUpdate) {
                    ps.setObject(1, o);
                    ps.addBatch();
                    cnt++;
                    // Sends a batch every 1000 ids and once more at the last id; 1500 ids run as
                    // 1000, then 500.
                    if (cnt % 1000 == 0 || cnt == toUpdate.size()) {
                        ps.executeBatch();
                    }
                }
            }
        }

        if (!toReplace.isEmpty()) {
            try(PreparedStatement upToPack = con.prepareStatement
                    ("update pg_update_to_package set package_id = ? where package_id = ?");
                PreparedStatement delPack = con.prepareStatement("delete from pg_computer_package where id = ?")) {
                int cnt = 0;
                for (Map.Entry<Object, Object> entry : toReplace.entrySet()) {
                    upToPack.setObject(1, entry.getValue());
                    upToPack.setObject(2, entry.getKey());
                    upToPack.addBatch();
                    delPack.setObject(1, entry.getKey());
                    delPack.addBatch();
                    cnt++;
                    if (cnt % 1000 == 0 || cnt == toReplace.size()) {
                        // The link updates run before the deletes in each flush, so every link is
                        // moved off a package before that package row is removed.
                        upToPack.executeBatch();
                        delPack.executeBatch();
                    }
                }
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
