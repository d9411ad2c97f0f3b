/*
 * Exercises the maintenance-rule endpoints through MockMvc, signed in as an admin built for each
 * test, with a random eight-character suffix on every name so runs can share one database. The
 * first test covers create, list, rename, delete and a put on a deleted id. The other two build
 * two windows and smart groups whose computer groups hold chosen computers, then read each
 * computer's window back in a fresh transaction. They show that a computer in several rules'
 * groups takes the window of the higher-priority rule, both after a priority swap and when
 * computers join a group and the group-change handler is invoked directly.
 */
package com.branovia.management.maintenancerule;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.management.maintenancerule.services.PgComputerChangeGroupHandler;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.model.AppUser;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.events.PgComputerChangeEvent;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.properties.BranoviaProperties;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/** /experimental/maintenance/rules creates, lists, updates and deletes rules of a maintenance window. */
@SpringBootTest
@AutoConfigureMockMvc
class MaintenanceRuleControllerTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private TransactionTemplate tx;
    /**
     * Creates the computers that the smart groups hold.
     */
    @Autowired
    private PgComputerService computers;
    /**
     * Called directly in the join test with a change event, instead of waiting for an event to be
     * published.
     */
    @Autowired
    private PgComputerChangeGroupHandler groupHandler;
    /**
     * Its productType field is switched for the duration of the direct handler call.
     */
    @Autowired
    private BranoviaProperties properties;
    @PersistenceContext
    private EntityManager em;

    /**
     * Builds the JSON body of an enabled rule with no smart groups, whose maintenanceWindow is the
     * window's id.
     */
    private String rule(String name, long window) {
        return "{\"name\":\"" + name + "\",\"description\":\"d\",\"maintenanceWindow\":" + window + ",\"enabled\":true,\"smartGroups\":[]}";
    }

    @Test
    void rulesAreCreatedListedUpdatedAndDeleted() throws Exception {
        // The suffix keeps user, window and rule names from colliding with rows left by other
        // runs.
        String s = UUID.randomUUID().toString().substring(0, 8);
        // The user and window are committed before any request, so the controller's own
        // transactions can see them. The lambda returns both values in one array.
        Object[] made = tx.execute(t -> {
            AppUser u = new AppUser();
            u.setUsername("admin-" + s);
            u.setFirstName("Test");
            u.setLastName("Admin");
            u.setAdmin(true);
            u.setEnabled(true);
            em.persist(u);
            MaintenanceWindow w = new MaintenanceWindow().setName("window-" + s);
            em.persist(w);
            return new Object[] {u, w.getId()};
        });
        // The principal is the AppUser entity itself with an empty authority list. Every changing
        // request also carries a CSRF token.
        RequestPostProcessor user = authentication(new UsernamePasswordAuthenticationToken(made[0], null, List.of()));
        long window = (Long) made[1];

        for (String name : List.of("rule-a-" + s, "rule-b-" + s)) {
            mvc.perform(post("/experimental/maintenance/rules").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                    .content(rule(name, window))).andExpect(status().isCreated());
        }
        // limit=100 lets both new rules fit on the page read here. The window id is compared as an
        // int because JSONPath reads small JSON numbers as Integer.
        String page = mvc.perform(get("/experimental/maintenance/rules").param("limit", "100").with(user))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.content[?(@.name == 'rule-a-" + s + "')].maintenanceWindow.id").value((int) window))
                .andExpect(jsonPath("$.content[?(@.name == 'rule-b-" + s + "')]").isNotEmpty())
                .andReturn().getResponse().getContentAsString();
        // A JSONPath filter always yields a list. Its single element is rule-a's id, which is
        // reused for the put, the delete and the later put.
        List<Integer> ids = com.jayway.jsonpath.JsonPath.read(page, "$.content[?(@.name == 'rule-a-" + s + "')].id");

        // The put renames rule-a to rule-c. After the delete, the regex rule-[ac] checks that
        // neither the old nor the new name remains.
        mvc.perform(put("/experimental/maintenance/rules/" + ids.get(0)).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                .content(rule("rule-c-" + s, window))).andExpect(status().isOk());
        mvc.perform(delete("/experimental/maintenance/rules/" + ids.get(0)).with(csrf()).with(user)).andExpect(status().isOk());
        mvc.perform(get("/experimental/maintenance/rules").param("limit", "100").with(user))
                .andExpect(jsonPath("$.content[?(@.name =~ /rule-[ac]-" + s + "/)]").isEmpty());

        // an update of a rule that is not there changes nothing
        mvc.perform(put("/experimental/maintenance/rules/" + ids.get(0)).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                .content(rule("rule-d-" + s, window))).andExpect(status().isOk());
        // The put on the deleted id still answered 200, so this listing shows it stored nothing
        // and left rule-b untouched.
        mvc.perform(get("/experimental/maintenance/rules").param("limit", "100").with(user))
                .andExpect(jsonPath("$.content[?(@.name == 'rule-d-" + s + "')]").isEmpty())
                .andExpect(jsonPath("$.content[?(@.name == 'rule-b-" + s + "')]").isNotEmpty());
    }

    /** In one transaction: {an admin, the ids of windows wa-s and wb-s, then the ids of the admin's smart groups}. */
    private Object[] adminWithTwoWindows(String username, String s, Function<AppUser, Stream<Long>> smartGroups) {
        // Everything runs in one committed transaction, and the ids are read right after persist.
        // The array holds the user, window a, window b, then whatever ids the smartGroups function
        // returns in order, so callers read them at index 3 onwards.
        return tx.execute(t -> {
            AppUser u = new AppUser();
            u.setUsername(username);
            u.setFirstName("Test");
            u.setLastName("Admin");
            u.setAdmin(true);
            u.setEnabled(true);
            em.persist(u);
            MaintenanceWindow a = new MaintenanceWindow().setName("wa-" + s);
            MaintenanceWindow b = new MaintenanceWindow().setName("wb-" + s);
            em.persist(a);
            em.persist(b);
            return Stream.concat(Stream.of(u, a.getId(), b.getId()), smartGroups.apply(u)).toArray();
        });
    }

    /** A smart group (saved filter, matching no endpoint) with one group, holding the given computers. */
    private long smartGroup(AppUser creator, String name, PgComputer... members) {
        // The filter matches no computer by name, so a computer belongs to the group only through
        // the explicit addGroups calls below.
        ComputerGroup group = new ComputerGroup().setName(name).setUid(name).setSource(ComputerGroupSource.INTERNAL).setStatus(GroupStatus.READY);
        SavedFilter filter = new SavedFilter().setName(name).setFilter("{\"name\":\"none-" + name + "\"}").setType(SavedFilterType.GLOBAL).setCreator(creator);
        filter.addComputerGroup(group);
        // The filter is persisted before its group. This method must be called inside a
        // transaction, as adminWithTwoWindows does.
        em.persist(filter);
        em.persist(group);
        for (PgComputer member : members) {
            // The members were created in other transactions. Each one is looked up again so the
            // group is added to a managed copy and gets stored on commit.
            em.find(PgComputer.class, member.getId()).addGroups(List.of(group));
        }
        return filter.getId();
    }

    /**
     * Reads the window in a fresh transaction so the result reflects what the requests committed,
     * or null when the computer has none.
     */
    private Long windowOf(PgComputer computer) {
        return tx.execute(t -> {
            MaintenanceWindow mw = em.find(PgComputer.class, computer.getId()).getMaintenanceWindow();
            return mw == null ? null : mw.getId();
        });
    }

    @Test
    void rulesGiveTheirWindowToTheComputersOfTheirSmartGroupsTheHigherPriorityFirst() throws Exception {
        String s = UUID.randomUUID().toString().substring(0, 8);
        PgComputer c1 = computers.create(new PgComputer().setUid("mr1-" + s));
        PgComputer c2 = computers.create(new PgComputer().setUid("mr2-" + s));
        // sg1 holds c1 and c2, while sg2 holds only c2. Their filter ids land at made[3] and
        // made[4].
        Object[] made = adminWithTwoWindows("rules-" + s, s, u -> Stream.of(smartGroup(u, "sg1-" + s, c1, c2), smartGroup(u, "sg2-" + s, c2)));
        AppUser admin = (AppUser) made[0];
        RequestPostProcessor user = authentication(new UsernamePasswordAuthenticationToken(admin, null, admin.getAuthorities()));
        long wa = (Long) made[1];
        long wb = (Long) made[2];

        // the rule made first has the higher priority: c2, in both smart groups, keeps its window
        for (Object[] rule : new Object[][] {{"ra-" + s, wa, made[3]}, {"rb-" + s, wb, made[4]}}) {
            mvc.perform(post("/experimental/maintenance/rules").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"name\":\"" + rule[0] + "\",\"maintenanceWindow\":" + rule[1] + ",\"enabled\":true,\"smartGroups\":[" + rule[2] + "]}"))
                    .andExpect(status().isCreated());
        }
        // c1 is only in sg1, so it gets window a. c2 is in both groups and also gets window a,
        // because ra ranks higher.
        assertThat(windowOf(c1)).isEqualTo(wa);
        assertThat(windowOf(c2)).isEqualTo(wa);

        // The count of 2 is c1 and c2, the members of sg1.
        String page = mvc.perform(get("/experimental/maintenance/rules").param("limit", "100").with(user))
                .andExpect(jsonPath("$.content[?(@.name == 'ra-" + s + "')].affectedEndpointsCount").value(2))
                .andReturn().getResponse().getContentAsString();
        // The ids are kept as Object so they are spliced into the priorities JSON exactly as the
        // listing returned them.
        Object ra = com.jayway.jsonpath.JsonPath.<List<Object>>read(page, "$.content[?(@.name == 'ra-" + s + "')].id").get(0);
        Object rb = com.jayway.jsonpath.JsonPath.<List<Object>>read(page, "$.content[?(@.name == 'rb-" + s + "')].id").get(0);

        // rb moves above ra: c2 takes rb's window, c1 keeps ra's
        mvc.perform(patch("/experimental/maintenance/rules/priorities").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                .content("{\"previousPriorities\":[" + ra + "," + rb + "],\"desiredPriorities\":[" + rb + "," + ra + "]}"))
                .andExpect(status().isOk());
        // After the swap, rb ranks first: c2 takes window b, and c1, outside sg2, stays on window
        // a.
        assertThat(windowOf(c1)).isEqualTo(wa);
        assertThat(windowOf(c2)).isEqualTo(wb);
    }

    @Test
    void aComputerJoiningTheGroupOfALowerRuleKeepsTheWindowOfTheHigherRule() throws Exception {
        String s = UUID.randomUUID().toString().substring(0, 8);
        PgComputer c1 = computers.create(new PgComputer().setUid("mj1-" + s));
        PgComputer c2 = computers.create(new PgComputer().setUid("mj2-" + s));
        // This time sg1 holds only c1, and sg2 starts empty.
        Object[] made = adminWithTwoWindows("joins-" + s, s, u -> Stream.of(smartGroup(u, "sg1-" + s, c1), smartGroup(u, "sg2-" + s)));
        AppUser admin = (AppUser) made[0];
        RequestPostProcessor user = authentication(new UsernamePasswordAuthenticationToken(admin, null, admin.getAuthorities()));
        long wa = (Long) made[1];
        long wb = (Long) made[2];
        // the rule made first has the higher priority
        for (Object[] rule : new Object[][] {{"ja-" + s, wa, made[3]}, {"jb-" + s, wb, made[4]}}) {
            mvc.perform(post("/experimental/maintenance/rules").with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"name\":\"" + rule[0] + "\",\"maintenanceWindow\":" + rule[1] + ",\"enabled\":true,\"smartGroups\":[" + rule[2] + "]}"))
                    .andExpect(status().isCreated());
        }
        // c2 is in no group yet, so only c1 is checked.
        assertThat(windowOf(c1)).isEqualTo(wa);

        // both computers join the lower rule's group (the handler runs for the server's product type): c2 takes the lower
        // rule's window, c1 keeps the higher one's
        List<PgComputer> joined = tx.execute(t -> {
            // The computer group behind sg2's filter (made[4]) is added to both computers.
            // addGroups returns the computer, so the list holds the two changed computers for the
            // event.
            ComputerGroup group = em.find(SavedFilter.class, made[4]).getComputerGroups().iterator().next();
            return List.of(em.find(PgComputer.class, c1.getId()).addGroups(List.of(group)),
                    em.find(PgComputer.class, c2.getId()).addGroups(List.of(group)));
        });
        // The field is written on the bean behind the proxy, and its old value is saved so finally
        // can restore it.
        BranoviaProperties target = AopTestUtils.getUltimateTargetObject(properties);
        Object productType = ReflectionTestUtils.getField(target, "productType");
        ReflectionTestUtils.setField(target, "productType", "Server");
        try {
            // The handler's target is invoked directly with an event naming both changed
            // computers.
            AopTestUtils.<PgComputerChangeGroupHandler>getUltimateTargetObject(groupHandler)
                    .onApplicationEvent(new PgComputerChangeEvent(this).setChanged(joined));
        } finally {
            ReflectionTestUtils.setField(target, "productType", productType);
        }
        // c2 is only in sg2 and takes window b. c1 is in both groups and keeps window a from the
        // higher rule.
        assertThat(windowOf(c2)).isEqualTo(wb);
        assertThat(windowOf(c1)).isEqualTo(wa);
    }
}
