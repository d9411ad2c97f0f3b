/*
 * Links computer update statuses whose source is VULNERABILITY_PARSER to one vulnerability parser.
 * It first counts the update origins of that type. With exactly one origin, it looks up the parser
 * of the same name and inserts a link row for every such status. With no origin, several origins,
 * or no parser found, it deletes those statuses instead. Warnings go to stderr and the success
 * message to stdout.
 */
package db.changesets;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

/**
 * Links the computer update statuses imported from vulnerability parsers to the appropriate vulnerability parser.
 * If that parser cannot be determined unambiguously, these statuses are deleted.
 */
public class ComputerUpdateStatusToVulnParserChangeSet implements CustomTaskChange {

    public void execute(Database database) throws CustomChangeException {
        try {
            JdbcConnection con = (JdbcConnection) database.getConnection();
            execute(con);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    /**
     * Removes every status that came from a vulnerability parser; it is called whenever those
     * statuses cannot be tied to a single parser.
     */
    private void deleteDanglingStatuses(JdbcConnection con) throws DatabaseException, SQLException {
        try (Statement statement = con.createStatement()) {
            statement.executeUpdate("delete from pg_computer_update_status pcus where pcus.source = 'VULNERABILITY_PARSER'");
        }
    }

    private void execute(JdbcConnection con) throws DatabaseException, SQLException {
        Object name = null;
        int cnt = 0;
        try (Statement statement = con.createStatement();
             ResultSet resultSet = statement.executeQuery("select name from pg_update_origin puo where puo.type='VULNERABILITY_PARSER'")) {
            // The && short-circuits: the first row sets cnt to 1 and keeps its name, and a second
            // row makes ++cnt equal 2 and ends the loop. So cnt ends at 0 with no origins, 1 with
            // one, and 2 with two or more.
            while (resultSet.next() && ++cnt == 1) {
                name = resultSet.getObject(1);
            }
        }

        if (cnt != 1) {
            // No origins deletes the statuses silently; two or more prints a warning first.
            if (cnt != 0) {
                System.err.println("More than one vulnerability provider had its data imported. Please ensure you reimport any data from the providers you use");
            }
            deleteDanglingStatuses(con);
            return;
        }

        Object parserId = null;
        // If several parsers share the name, only the first id returned is used.
        try (PreparedStatement ps = con.prepareStatement("select pvp.id from pg_vulnerability_parser pvp where pvp.name = ?")) {
            ps.setObject(1, name);
            ResultSet resultSet = ps.executeQuery();
            if (resultSet.next()) {
                parserId = resultSet.getObject(1);
            }
        }

        if (parserId == null) {
            System.err.println("Cannot find vulnerability parser ID for name " + name);
            deleteDanglingStatuses(con);
            return;
        }

        System.out.println("There was one vulnerability provider in use: " + name + ". Linking computer update statuses with it");
        try (Statement statement = con.createStatement()) {

            // One insert-select adds a link row for each matching status, with parserId written
            // into the select list as a literal.
            statement.executeUpdate("insert into PG_COMPUTER_UPDATE_STATUS_TO_VULN_PARSER (STATUS_ID, PARSER_ID) " +
                    "select pcus.id," + parserId + " from pg_computer_update_status pcus where pcus.source = 'VULNERABILITY_PARSER'");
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
