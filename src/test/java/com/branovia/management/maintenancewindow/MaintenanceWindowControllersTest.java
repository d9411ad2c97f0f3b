/*
 * Exercises maintenance windows and their schedules through two routes: the experimental
 * patch-governance endpoints, signed in as an AppUser principal, and the /rest-api endpoints, with
 * HTTP Basic where the password is the user's API key. The first test builds two windows and
 * follows them through name and time-zone checks, schedule creation, assigning and unassigning
 * computers by query, API-key reads and writes, and deletes. The second test shows that the
 * window's next time slot is recomputed after a schedule is moved and after another schedule is
 * deleted, by reading the UTC hour of that slot in a fresh transaction. Random suffixes keep names
 * unique in the shared database.
 */
package com.branovia.management.maintenancewindow;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AppUser;
import com.branovia.model.shared.UserStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.services.PgComputerService;
import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Maintenance windows and their schedules through /experimental/patch-governance (signed-in user)
 * and /rest-api (user name and API key).
 */
@SpringBootTest
@AutoConfigureMockMvc
class MaintenanceWindowControllersTest {

    /**
     * The base path for window create, update and list.
     */
    private static final String MW = "/experimental/patch-governance/maintenance-windows";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private TransactionTemplate tx;
    @Autowired
    private SecureStringService secureStrings;
    @Autowired
    private PgComputerService computers;
    @Autowired
    private MaintenanceWindowService windows;
    @PersistenceContext
    private EntityManager em;

    /**
     * The id is left out when null, which makes the body a create. With an id it names the window
     * a put updates.
     */
    private static String window(Long id, String name, String timezone) {
        return "{" + (id == null ? "" : "\"id\":" + id + ",") + "\"name\":\"" + name + "\",\"description\":\"d\",\"timezone\":\"" + timezone + "\"}";
    }

    /** A daily 01:00-03:00 schedule, or one without its repeat type. */
    private static String schedule(String name, Long windowId, boolean valid) {
        // startDate is one day before now. The offsets 3600000 and 10800000 ms are 01:00 and
        // 03:00. With valid false, repeatType is dropped, which the endpoints reject. A null
        // windowId omits maintenanceWindowId, for the REST route that takes the window from the
        // URL.
        return "{\"name\":\"" + name + "\"" + (windowId == null ? "" : ",\"maintenanceWindowId\":" + windowId)
                + ",\"scheduleEntry\":{" + (valid ? "\"repeatType\":\"daily\"," : "") + "\"repeatCount\":1,\"startDate\":"
                + (System.currentTimeMillis() - 86_400_000L) + ",\"dayOffsetStart\":3600000,\"dayOffsetEnd\":10800000}}";
    }

    private long create(RequestPostProcessor user, String name) throws Exception {
        // createdBy is expected to be "Test Admin", the first and last names the admins here
        // carry.
        String body = mvc.perform(post(MW).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content(window(null, name, "UTC")))
                .andExpect(status().isCreated()).andExpect(jsonPath("$.createdBy").value("Test Admin"))
                .andReturn().getResponse().getContentAsString();
        // JsonPath yields Integer or Long depending on the size of the number, so the id is
        // widened through Number.
        return ((Number) JsonPath.read(body, "$.id")).longValue();
    }

    @Test
    void windowsAndSchedulesAreKeptAndTheApiKeyEndpointsServeThem() throws Exception {
        String s = UUID.randomUUID().toString().substring(0, 8);
        String key = "key-" + s;
        // The admin is active and allowed API access. Only the secured form of the key is stored,
        // while the raw key is kept for the Basic credentials below.
        AppUser admin = tx.execute(t -> {
            AppUser u = new AppUser();
            u.setUsername("mw-" + s);
            u.setFirstName("Test");
            u.setLastName("Admin");
            u.setAdmin(true);
            u.setEnabled(true);
            u.setStatus(UserStatus.ACTIVE);
            u.setApiAccessAllowed(true);
            u.setApiAccessKey(secureStrings.secure(key));
            em.persist(u);
            return u;
        });
        RequestPostProcessor user = authentication(new UsernamePasswordAuthenticationToken(admin, null, admin.getAuthorities()));

        long a = create(user, "mw-a-" + s);
        long b = create(user, "mw-b-" + s);
        // names are unique whatever their case, also on an update; a window needs a time zone
        mvc.perform(post(MW).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON).content(window(null, "MW-A-" + s, "UTC")))
                .andExpect(status().isBadRequest());
        // Giving window b the name of window a on update is refused, just as the upper-case
        // duplicate was refused on create.
        mvc.perform(put(MW).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON).content(window(b, "mw-a-" + s, "UTC")))
                .andExpect(status().isBadRequest());
        // A blank time zone is refused.
        mvc.perform(put(MW).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON).content(window(b, "mw-c-" + s, " ")))
                .andExpect(status().isBadRequest());
        // A valid update succeeds and records the modifier. Window b now has Europe/Paris as its
        // zone.
        mvc.perform(put(MW).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON).content(window(b, "mw-b-" + s, "Europe/Paris")))
                .andExpect(status().isOk()).andExpect(jsonPath("$.modifiedBy").value("Test Admin"));

        // The schedule comes back with window a's zone, UTC, though the body named none.
        mvc.perform(post("/experimental/patch-governance/maintenance-schedule-entries").with(csrf()).with(user)
                        .contentType(MediaType.APPLICATION_JSON).content(schedule("daily-a", a, true)))
                .andExpect(status().isCreated()).andExpect(jsonPath("$.scheduleEntry.timezone").value("UTC"));
        // A schedule without repeatType is refused.
        mvc.perform(post("/experimental/patch-governance/maintenance-schedule-entries").with(csrf()).with(user)
                        .contentType(MediaType.APPLICATION_JSON).content(schedule("no-type", a, false)))
                .andExpect(status().isBadRequest());
        // Only one schedule is listed, so the refused one stored nothing.
        mvc.perform(get("/experimental/patch-governance/maintenance-window-schedule-times/" + a).with(user))
                .andExpect(status().isOk()).andExpect(jsonPath("$.schedules.length()").value(1))
                .andExpect(jsonPath("$.schedules[0].name").value("daily-a"));
        mvc.perform(get(MW).with(user)).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.id == " + a + ")].numSchedules").value(1))
                .andExpect(jsonPath("$[?(@.id == " + b + ")].timezone").value("Europe/Paris"));

        // window a is given to the computers a query selects, taken from one of them again; an unknown window is refused
        String servers = "/experimental/patch-governance/servers-maintenance-windows";
        // Only the first computer's id is kept, since it is the one that stays assigned.
        long kept = computers.create(new PgComputer().setUid("mwc1-" + s)).getId();
        computers.create(new PgComputer().setUid("mwc2-" + s));
        // The query is JSON embedded as a string inside the JSON body, so its quotes are escaped
        // twice: the Java literal yields a backslash before each quote, which the body's JSON then
        // reads back as a plain quote.
        String mine = "{\\\"uid\\\":{\\\"$in\\\":[\\\"mwc1-" + s + "\\\",\\\"mwc2-" + s + "\\\"]}}";
        // This query goes in a URL parameter, so it needs no inner escaping.
        String ofA = "{\"maintenanceWindowId\":" + a + "}";
        mvc.perform(post(servers).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                .content("{\"maintenanceWindowId\":" + a + ",\"action\":\"ASSIGN\",\"query\":\"" + mine + "\"}")).andExpect(status().isOk());
        // Both computers the query matched now carry window a.
        mvc.perform(get(servers).param("query", ofA).with(user)).andExpect(status().isOk())
                .andExpect(jsonPath("$.total").value(2)).andExpect(jsonPath("$.content[0].maintenanceWindowName").value("mw-a-" + s));
        // Unassigning by a query that matches only the second computer leaves the first assigned.
        mvc.perform(post(servers).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                .content("{\"maintenanceWindowId\":" + a + ",\"action\":\"UNASSIGN\",\"query\":\"{\\\"uid\\\":\\\"mwc2-" + s + "\\\"}\"}"))
                .andExpect(status().isOk());
        // The remaining computer is the first one, compared as an int because JSONPath reads small
        // numbers as Integer.
        mvc.perform(get(servers).param("query", ofA).with(user))
                .andExpect(jsonPath("$.total").value(1)).andExpect(jsonPath("$.content[0].computerId").value((int) kept));
        // The window id -1 matches no window, and the assignment is refused with a 4xx.
        mvc.perform(post(servers).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                .content("{\"maintenanceWindowId\":-1,\"action\":\"ASSIGN\",\"query\":\"" + mine + "\"}")).andExpect(status().is4xxClientError());

        // the REST API takes the user's API key as the password, and nothing else
        RequestPostProcessor apiKey = httpBasic("mw-" + s, key);
        // The correct user name with a wrong password is refused with 401.
        mvc.perform(get("/rest-api/maintenance-windows").with(httpBasic("mw-" + s, "wrong"))).andExpect(status().isUnauthorized());
        // The REST API names the zone field timeZone, where the experimental endpoints use
        // timezone.
        mvc.perform(get("/rest-api/maintenance-windows").with(apiKey)).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.id == " + b + ")].timeZone").value("Europe/Paris"));
        // The window comes from the path, so the body leaves out maintenanceWindowId. The missing
        // repeatType is still refused here.
        mvc.perform(post("/rest-api/maintenance-windows/" + b + "/schedule-time").with(apiKey)
                .contentType(MediaType.APPLICATION_JSON).content(schedule("no-type", null, false))).andExpect(status().isBadRequest());
        mvc.perform(post("/rest-api/maintenance-windows/" + b + "/schedule-time").with(apiKey)
                .contentType(MediaType.APPLICATION_JSON).content(schedule("daily-b", null, true))).andExpect(status().isCreated());
        // The comma-separated ids fetch both windows. The two results are daily-a of window a and
        // daily-b of window b.
        mvc.perform(get("/rest-api/maintenance-windows/" + a + "," + b + "/schedule-times").with(apiKey))
                .andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(2));

        // b goes with its schedule; a, still given to a computer, stays and its delete fails
        mvc.perform(delete("/rest-api/maintenance-windows/" + b).with(apiKey)).andExpect(status().isOk());
        // Window a is still assigned to the kept computer, and its delete answers 500.
        mvc.perform(delete("/rest-api/maintenance-windows/" + a).with(apiKey)).andExpect(status().isInternalServerError());
        // The listing confirms that b is gone and a survived its failed delete.
        mvc.perform(get("/rest-api/maintenance-windows").with(apiKey))
                .andExpect(jsonPath("$[?(@.id == " + b + ")]").isEmpty())
                .andExpect(jsonPath("$[?(@.id == " + a + ")].name").value("mw-a-" + s));
    }

    @Test
    void theNextSlotFollowsAChangedAndADeletedSchedule() throws Exception {
        AppUser admin = SignedInUsers.savedAdmin(tx, em);
        UsernamePasswordAuthenticationToken signedIn = new UsernamePasswordAuthenticationToken(admin, null, admin.getAuthorities());
        RequestPostProcessor user = authentication(signedIn);
        // The suffix keeps the window name unique.
        long w = create(user, "mw-slot-" + UUID.randomUUID().toString().substring(0, 8));
        String entries = "/experimental/patch-governance/maintenance-schedule-entries";
        // The response body is kept for its schedule id and entry id, both of which the put needs.
        String moved = mvc.perform(post(entries).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                .content(daily("", "", "moved", w, 1, 3))).andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        // the 01:00-03:00 schedule moves to 05:00-07:00
        mvc.perform(put(entries).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON).content(daily("\"id\":" + JsonPath.read(moved, "$.id") + ",",
                "\"id\":" + JsonPath.read(moved, "$.scheduleEntry.id") + ",", "moved", w, 5, 7))).andExpect(status().isOk());
        // The slot starting at 05:00 shows the window's next slot was recomputed from the updated
        // schedule.
        assertThat(nextSlotStartHour(w)).isEqualTo(5);

        // a 01:00-03:00 schedule is added and taken away again
        String early = mvc.perform(post(entries).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                .content(daily("", "", "early", w, 1, 3))).andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        // The service is called directly on this thread, so the authentication is placed in
        // SecurityContextHolder for the call. It is cleared in finally so later tests on the
        // thread start signed out.
        SecurityContextHolder.getContext().setAuthentication(signedIn);
        try {
            windows.deleteScheduleTimeByIds(List.of(((Number) JsonPath.read(early, "$.id")).longValue()));
        } finally {
            SecurityContextHolder.clearContext();
        }
        // Had the early schedule's slot stayed after its deletion, the next slot would start at
        // hour 1 instead of 5.
        assertThat(nextSlotStartHour(w)).isEqualTo(5);
    }

    /** A daily schedule of the given UTC hours since yesterday; id and entryId ("\"id\":5,") name the schedule to update. */
    private static String daily(String id, String entryId, String name, long windowId, int from, int to) {
        // startDate is midnight UTC of yesterday: now divided by 86400000 ms, rounded down, minus
        // one day, times 86400000. The hours become day offsets, so from=5 gives 18000000 ms.
        return "{" + id + "\"name\":\"" + name + "\",\"maintenanceWindowId\":" + windowId + ",\"scheduleEntry\":{" + entryId
                + "\"repeatType\":\"daily\",\"repeatCount\":1,\"startDate\":" + (System.currentTimeMillis() / 86_400_000L - 1) * 86_400_000L
                + ",\"dayOffsetStart\":" + from * 3_600_000 + ",\"dayOffsetEnd\":" + to * 3_600_000 + "}}";
    }

    private long nextSlotStartHour(long windowId) {
        // The remainder after dividing by 86400000 gives milliseconds into the UTC day, and
        // dividing by 3600000 gives the hour: a slot at 05:00 UTC leaves 18000000, which yields 5.
        return tx.execute(t -> em.find(MaintenanceWindow.class, windowId).getNextTimeSlotStart().getTime() % 86_400_000L / 3_600_000L);
    }
}
