/*
 * Checks that the Liquibase changelog records each upgrade and custom change once and applies none
 * again on a second run. It also runs single change sets directly against small scratch schemas.
 * Each of those tests creates a schema through the shared DataSource and opens a raw JDBC
 * connection whose currentSchema points at it. It builds only the tables the change set touches,
 * wraps the connection as a Liquibase Database, executes the change, and reads the result back
 * over the same connection. The scratch schema is dropped in a finally block, whether or not the
 * test fails.
 */
package com.branovia.upgrade;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.upgrade.changes.v2_9_3.UpgradeUsers;
import com.branovia.upgrade.changes.v4_2.UpdateWindowsRebootWorkflowChangeSet;
import com.branovia.vmanage.server.persistence.LiquibaseWithLockCleanup;

import db.changesets.PatchFilterGroupFixChangeSet;
import db.changesets.ScheduleTimeToEntryConverterChangeSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import javax.sql.DataSource;

import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/** The changelog of LiquibaseWithLockCleanup holds the upgrade and custom changes and runs each once. */
@SpringBootTest
@AutoConfigureMockMvc
class UpgradeChangelogTest {

    /**
     * The changelog runner bean; calling afterPropertiesSet again repeats an application start.
     */
    @Autowired
    private LiquibaseWithLockCleanup liquibase;
    @Autowired
    private DataSource dataSource;
    /**
     * URL and credentials of the configured datasource; each scratch-schema test adds a
     * currentSchema parameter to the URL to open its own connection.
     */
    @Value("${spring.datasource.url}")
    private String url;
    @Value("${spring.datasource.username}")
    private String user;
    @Value("${spring.datasource.password}")
    private String password;

    @Test
    void everyChangeRunsOnceAlsoOnASecondStart() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // Counts rows in Liquibase's record of applied changes.
        String count = "select count(*) from databasechangelog";
        Integer before = jdbc.queryForObject(count, Integer.class);
        List<String> ids = jdbc.queryForList("select id from databasechangelog", String.class);
        // Three known change ids must be recorded, and no id may appear twice.
        assertThat(ids).contains("2.9.3-upgrade-users", "schedule-time-to-entry", "machine-type-physical-to-standalone")
                .doesNotHaveDuplicates();

        // Runs the whole changelog again; an equal row count afterwards means no change was
        // applied a second time.
        liquibase.afterPropertiesSet();

        assertThat(jdbc.queryForObject(count, Integer.class)).isEqualTo(before);
    }

    @Test
    void usersUpgradeRenamesImplicitLdapUsersToFreeNames() throws Exception {
        JdbcTemplate publicJdbc = new JdbcTemplate(dataSource);
        // Drops the schema first, in case an interrupted earlier run left it behind.
        publicJdbc.execute("drop schema if exists upgrade_users_test cascade");
        publicJdbc.execute("create schema upgrade_users_test");
        // The PostgreSQL driver's currentSchema parameter makes the unqualified table names below
        // resolve inside the scratch schema.
        try (Connection con = DriverManager.getConnection(url + "?currentSchema=upgrade_users_test", user, password);
                Statement st = con.createStatement()) {
            st.execute("create table appuser (id bigint primary key, username varchar(255), status varchar(32),"
                    + " ldap_auth boolean, ldap_user_id varchar(255))");
            st.execute("create table appuser_saved_filters (appuser_id bigint, saved_filters_id bigint)");
            // Row 1 is an active LDAP user with no ldap_user_id, and the name "BOB (deleted)" is
            // already taken by row 2. Row 3 has an ldap_user_id, and row 4 is not an LDAP user;
            // the expected result leaves both untouched.
            st.execute("insert into appuser values (1, 'bob', 'ACTIVE', true, null), (2, 'BOB (deleted)', 'DELETED', true, null),"
                    + " (3, 'ann', 'ACTIVE', true, 'cn=ann'), (4, 'joe', 'ACTIVE', false, null)");
            // User 1 has two saved-filter links and user 3 has one.
            st.execute("insert into appuser_saved_filters values (1, 10), (1, 11), (3, 12)");
            // Liquibase picks the database implementation from the connection, and the change
            // set's execute method takes that Database.
            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(con));

            UpgradeUsers upgrade = new UpgradeUsers();
            upgrade.execute(database);

            // suppressClose=true keeps the connection open for the try-with-resources block;
            // reading through it also sees the change set's writes.
            JdbcTemplate jdbc = new JdbcTemplate(new org.springframework.jdbc.datasource.SingleConnectionDataSource(con, true));
            assertThat(jdbc.queryForList("select username || ':' || status from appuser order by id", String.class))
                    .containsExactly("bob (deleted) 2:DELETED", "BOB (deleted):DELETED", "ann:ACTIVE", "joe:ACTIVE");
            // Both links of the renamed user are removed, and user 3's link remains.
            assertThat(jdbc.queryForList("select appuser_id from appuser_saved_filters", Long.class)).containsExactly(3L);
            // The 2 in the message matches the two saved-filter rows removed for user 1.
            assertThat(upgrade.getConfirmationMessage()).contains("and all (2) his scopes");
        } finally {
            publicJdbc.execute("drop schema upgrade_users_test cascade");
        }
    }

    @Test
    void windowsRebootUpgradeRepointsOnlyTheOldTaskId() throws Exception {
        JdbcTemplate publicJdbc = new JdbcTemplate(dataSource);
        publicJdbc.execute("drop schema if exists upgrade_reboot_test cascade");
        publicJdbc.execute("create schema upgrade_reboot_test");
        try (Connection con = DriverManager.getConnection(url + "?currentSchema=upgrade_reboot_test", user, password);
                Statement st = con.createStatement()) {
            st.execute("create table automation_task (id bigint primary key, name varchar(255))");
            st.execute("create table pg_workflow (id bigint primary key, pre_tasks_order varchar(4000), post_tasks_order varchar(4000))");
            // The task link tables stay empty but are created, so they exist when the change set
            // runs.
            st.execute("create table wf_pre_tasks (workflow_id bigint, task_id bigint)");
            st.execute("create table wf_post_tasks (workflow_id bigint, task_id bigint)");
            st.execute("insert into automation_task values (5, 'Advanced Windows Reboot'), (7, 'Simple Windows Reboot'), (15, 'Other'), (50, 'More')");
            st.execute("insert into pg_workflow values (1, '15,5', '50,5,15')");
            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(con));

            new UpdateWindowsRebootWorkflowChangeSet().execute(database);

            JdbcTemplate jdbc = new JdbcTemplate(new org.springframework.jdbc.datasource.SingleConnectionDataSource(con, true));
            assertThat(jdbc.queryForObject("select pre_tasks_order || ';' || post_tasks_order from pg_workflow", String.class))
                    .isEqualTo("15,7;50,7,15");
        } finally {
            publicJdbc.execute("drop schema upgrade_reboot_test cascade");
        }
    }

    @Test
    void patchFilterGroupFixAddsTheGroupsSharingASavedFilterToTheGroupListOnly() throws Exception {
        // Groups 3 and 8 share saved filter 1, and group 5 has none. Filter 1's [3] gains 8 while
        // productId stays unchanged. Filter 2's [3,5] gains only 8, since 5 shares no saved
        // filter.
        assertThat(filtersAfterPatchFilterGroupFix("patch_filter_group_test", "(3, 1), (5, null), (8, 1)",
                "(1, '{\"groupId\":{\"$in\":[3]},\"productId\":{\"$in\":[13]}}'), (2, '{\"groupId\":{\"$in\":[3,5]}}')")).containsExactly(
                "{\"groupId\":{\"$in\":[3,8]},\"productId\":{\"$in\":[13]}}", "{\"groupId\":{\"$in\":[3,5,8]}}");
    }

    /** Runs the patch filter group fix in a scratch schema holding the given groups (id, saved filter) and filters (id, filters). */
    private List<String> filtersAfterPatchFilterGroupFix(String schema, String groups, String filters) throws Exception {
        JdbcTemplate publicJdbc = new JdbcTemplate(dataSource);
        publicJdbc.execute("drop schema if exists " + schema + " cascade");
        publicJdbc.execute("create schema " + schema);
        try (Connection con = DriverManager.getConnection(url + "?currentSchema=" + schema, user, password);
                Statement st = con.createStatement()) {
            st.execute("create table pg_computer_group (id bigint primary key, saved_filter_id bigint)");
            st.execute("create table pg_patch_filter (id bigint primary key, filters text)");
            st.execute("insert into pg_computer_group values " + groups);
            st.execute("insert into pg_patch_filter values " + filters);
            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(con));

            new PatchFilterGroupFixChangeSet().execute(database);

            JdbcTemplate jdbc = new JdbcTemplate(new org.springframework.jdbc.datasource.SingleConnectionDataSource(con, true));
            // Ordered by id, so the results line up with the expected list.
            return jdbc.queryForList("select filters from pg_patch_filter order by id", String.class);
        } finally {
            publicJdbc.execute("drop schema " + schema + " cascade");
        }
    }

    @Test
    void patchFilterGroupFixLeavesAnEmptyGroupListAsItIs() throws Exception {
        // Filter 1's empty groupId list stays empty, while filter 2's [3] still gains 8 from the
        // shared saved filter.
        assertThat(filtersAfterPatchFilterGroupFix("patch_filter_empty_test", "(3, 1), (8, 1)",
                "(1, '{\"groupId\":{\"$in\":[]},\"productId\":{\"$in\":[13]}}'), (2, '{\"groupId\":{\"$in\":[3]}}')")).containsExactly(
                "{\"groupId\":{\"$in\":[]},\"productId\":{\"$in\":[13]}}", "{\"groupId\":{\"$in\":[3,8]}}");
    }

    @Test
    void scheduleTimeConversionEndsTheRepeatOnTheUntilDayOfTheWindowsZone() throws Exception {
        JdbcTemplate publicJdbc = new JdbcTemplate(dataSource);
        publicJdbc.execute("drop schema if exists schedule_time_test cascade");
        publicJdbc.execute("create schema schedule_time_test");
        try (Connection con = DriverManager.getConnection(url + "?currentSchema=schedule_time_test", user, password);
                Statement st = con.createStatement()) {
            st.execute("create table maintenance_window (id bigint primary key, time_zone varchar(64))");
            st.execute("create table schedule_time (id bigint primary key, maintenance_window_id bigint, start_date_time timestamp,"
                    + " end_date_time timestamp, all_day boolean, repeate_type varchar(32), repeate_count integer,"
                    + " repeate_untill timestamp, schedule_entry_id bigint)");
            st.execute("create table schedule_entry (id bigint primary key, type varchar(32), repeat_type varchar(32), repeat_count integer,"
                    + " day_offset_start integer, day_offset_end integer, start_date timestamp, days_of_week varchar(255),"
                    + " day_in_month smallint, repeat_until timestamp, time_zone varchar(64), end_date timestamp)");
            // The sequence and configurations table are created as well, so they exist when the
            // change set runs.
            st.execute("create sequence schedule_entry_seq");
            st.execute("create table configurations (id serial primary key, key varchar(255), value varchar(255))");
            st.execute("insert into maintenance_window values (1, 'Asia/Tokyo')");
            // One daily entry from 22:00 to 23:00 on 1 May, repeating until 10 May 00:00,
            // belonging to window 1.
            st.execute("insert into schedule_time values (1, 1, '2020-05-01 22:00:00', '2020-05-01 23:00:00', false, 'daily', 1,"
                    + " '2020-05-10 00:00:00', null)");
            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(con));

            new ScheduleTimeToEntryConverterChangeSet().execute(database);

            JdbcTemplate jdbc = new JdbcTemplate(new org.springframework.jdbc.datasource.SingleConnectionDataSource(con, true));
            // Timestamp.getTime() gives epoch milliseconds, so the comparison does not depend on
            // the JVM's default zone.
            assertThat(jdbc.queryForObject("select repeat_until from schedule_entry", Timestamp.class).getTime())
                    .isEqualTo(ZonedDateTime.of(2020, 5, 10, 0, 0, 0, 0, ZoneId.of("Asia/Tokyo")).toInstant().toEpochMilli());
        } finally {
            publicJdbc.execute("drop schema schedule_time_test cascade");
        }
    }
}
