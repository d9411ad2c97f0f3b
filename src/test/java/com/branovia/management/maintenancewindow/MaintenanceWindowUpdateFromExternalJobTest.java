/*
 * Checks that the scheduled ServiceNow import turns each cmn_schedule record referenced by a
 * u_physical_server record into a maintenance window on the computer with the same name. Its daily
 * span becomes a schedule time, and its yearly span is left out. Helpers create computers and read
 * windows back in their own transactions, so each poll sees what the job's thread has committed.
 * The test turns on three ServiceNow flags in BranoviaProperties by reflection and waits for the
 * job to act. It turns the flags off again in finally blocks, so the job goes back to idle for
 * other tests.
 */
package com.branovia.management.maintenancewindow;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindowSource;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.ComputerManagement;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.servicenow.ServiceNowStandIn;

/**
 * MaintenanceWindowUpdateFromExternalJob, on its schedule, copies ServiceNow's maintenance schedules
 * and their spans into windows and links the computers.
 */
@SpringBootTest
@AutoConfigureMockMvc
class MaintenanceWindowUpdateFromExternalJobTest {

    /**
     * Used only to read the schedule times of a window the job has created.
     */
    @Autowired
    private MaintenanceWindowService windows;
    @Autowired
    private PgComputerService computers;
    @Autowired
    private BranoviaProperties properties;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;
    @Value("${serviceNow.hostUrl}")
    private URI serviceNowUrl;

    /**
     * Persists an EndpointServer and a managed PgComputer whose uid is the given name, then
     * returns the computer id. Both are written in one committed transaction, so the job running
     * on its own thread can find them.
     */
    private long computer(String name) {
        return tx.execute(t -> {
            EndpointServer server = new EndpointServer();
            server.setName(name);
            server.setHostName(name + ".corp.test");
            server.setStatus(EndpointServerStatus.OK);
            server.setPowerState(EndpointServerPowerState.UNKNOWN);
            em.persist(server);
            return computers.create(new PgComputer().setUid(name).setEndpointServer(server)
                    .setComputerManagement(ComputerManagement.MANAGED)).getId();
        });
    }

    /**
     * Reads the computer's window reference, then loads the window by id inside the transaction.
     * Returns null while the job has not yet linked a window.
     */
    private MaintenanceWindow windowOf(long computerId) {
        return tx.execute(t -> {
            MaintenanceWindow mw = em.find(PgComputer.class, computerId).getMaintenanceWindow();
            return mw == null ? null : em.find(MaintenanceWindow.class, mw.getId());
        });
    }

    /** The schedule times of the computer's window: name, repeat type and time zone. */
    private List<String> scheduleTimesOf(long computerId) {
        // With no window this returns an empty list without opening a transaction. Otherwise each
        // entry has the form "night daily UTC".
        MaintenanceWindow mw = windowOf(computerId);
        return mw == null ? List.of() : tx.execute(t -> windows.getScheduleTimes(mw).stream()
                .map(st -> st.getName() + " " + st.getScheduleEntry().getRepeatType() + " " + st.getScheduleEntry().getTimezone())
                .collect(Collectors.toList()));
    }

    @Test
    void schedulesBecomeWindowsOfTheirServersAndAnUnsupportedRepeatIsLeftOut() throws Exception {
        // An 8-character random suffix keeps computer and schedule names distinct from rows left
        // by earlier runs in the same database.
        String s = UUID.randomUUID().toString().substring(0, 8);
        long web1 = computer("web1-" + s);
        long web2 = computer("web2-" + s);
        // No ServiceNow server record names this computer, so it must stay without a window
        // (checked at 122).
        long other = computer("other-" + s);
        ServiceNowStandIn snow = new ServiceNowStandIn(serviceNowUrl.getPort(), "branovia", "branovia",
                "change_request", "u_branovia_import", "cmdb_ci", "correlation_id");
        try {
            // addRecord returns the record's id, which serves below as the reference value and as
            // the expected external id of the window.
            String nightly = snow.addRecord("cmn_schedule", Map.of("name", "Nightly " + s, "description", "n", "time_zone", "UTC"));
            String yearly = snow.addRecord("cmn_schedule", Map.of("name", "Yearly " + s, "description", "y", "time_zone", "Europe/Paris"));
            snow.addRecord("u_physical_server", Map.of("name", "web1-" + s, "maintenance_schedule", Map.of("value", nightly)));
            // The upper-case name must still reach the computer created as "web2-…", because its
            // window is asserted below. So matching on name has to ignore case.
            snow.addRecord("u_physical_server", Map.of("name", "WEB2-" + s, "maintenance_schedule", Map.of("value", yearly)));
            // A two-hour daily span; this is the one span expected to become a schedule time.
            snow.addRecord("cmn_schedule_span", Map.of("name", "night", "schedule", Map.of("value", nightly), "repeat_type", "daily",
                    "repeat_count", 1, "start_date_time", "20260101T010000", "end_date_time", "20260101T030000", "repeat_until", "00000000"));
            // A yearly repeat: the Yearly window is still created, but no schedule time comes from
            // this span (checked at 126).
            snow.addRecord("cmn_schedule_span", Map.of("name", "new year", "schedule", Map.of("value", yearly), "repeat_type", "yearly",
                    "repeat_count", 1, "start_date_time", "20260101T000000", "end_date_time", "20260102T000000", "repeat_until", "00000000"));

            // the job's schedule (every 10 s) reads ServiceNow once fetching is switched on
            ReflectionTestUtils.setField(properties, "serviceNowEnabled", "true");
            ReflectionTestUtils.setField(properties, "serviceNowRemediationPlanEnabled", "true");
            ReflectionTestUtils.setField(properties, "serviceNowFetchMaintenanceTimes", "true");
            try {
                // Waits up to 150 × 200 ms = 30 s. It stops once web1 has schedule times and web2
                // has a window; if time runs out, the assertions below fail rather than hang.
                for (int i = 0; i < 150 && (scheduleTimesOf(web1).isEmpty() || windowOf(web2) == null); i++) {
                    Thread.sleep(200);
                }
            } finally {
                // Fetching is turned off before the assertions, so the job no longer imports while
                // the results are read.
                ReflectionTestUtils.setField(properties, "serviceNowFetchMaintenanceTimes", "false");
            }

            MaintenanceWindow mw1 = windowOf(web1);
            MaintenanceWindow mw2 = windowOf(web2);
            // The window's external id is the id of the ServiceNow schedule record, and its name
            // is copied from that record.
            assertThat(mw1.getExternalId()).isEqualTo(nightly);
            assertThat(mw1.getName()).isEqualTo("Nightly " + s);
            assertThat(mw1.getSource()).isEqualTo(MaintenanceWindowSource.SNOW);
            assertThat(mw2.getExternalId()).isEqualTo(yearly);
            assertThat(mw2.getTimeZone()).isEqualTo("Europe/Paris");
            assertThat(windowOf(other)).isNull();

            assertThat(scheduleTimesOf(web1)).containsExactly("night daily UTC");
            // A next slot start can only come from the daily span, since that is the window's only
            // schedule time.
            assertThat(mw1.getNextTimeSlotStart()).isNotNull();
            assertThat(scheduleTimesOf(web2)).isEmpty();
        } finally {
            // These two flags are reset in the outer finally, so they revert even when adding
            // records fails. stop() shuts down the ServiceNowStandIn started above.
            ReflectionTestUtils.setField(properties, "serviceNowEnabled", "false");
            ReflectionTestUtils.setField(properties, "serviceNowRemediationPlanEnabled", "false");
            snow.stop();
        }
    }
}
