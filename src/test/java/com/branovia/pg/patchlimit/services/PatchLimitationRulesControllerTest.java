/*
 * Exercises the patch-limitation rules API and the effect of a rule on the update statuses of
 * computers in its smart group. The first test creates a valid and an invalid patch filter as a
 * signed-in admin and posts a rule for each; only the rule with the valid filter stays enabled. It
 * then covers listing, updating, updating an unknown id and deleting. The second test saves a
 * smart group, a computer and two missing patches, attaches an enabled rule whose filter matches
 * one patch, and moves the computer in and out of the group. Under the default product type the
 * statuses do not change; under "Server" the limited patch becomes IGNORED_MISSING and returns to
 * MISSING.
 */
package com.branovia.pg.patchlimit.services;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.event.AsyncContext;
import com.branovia.model.AppUser;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.services.PatchFilterService;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.properties.BranoviaProperties;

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
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * /experimental/patch-governance/patch-limitation/rules: rules are created, listed, read, updated and
 * deleted; a rule asked to be enabled stays disabled without a valid patch filter. A computer joining a
 * limited smart group has the rule's missing patches ignored, and missing again when it leaves (not for
 * the default product type, whose listener skips the change); it is among the rule's affected computers.
 */
@SpringBootTest
@AutoConfigureMockMvc
class PatchLimitationRulesControllerTest {

    private static final String URL = "/experimental/patch-governance/patch-limitation/rules";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private PatchFilterService patchFilterService;
    @Autowired
    private PgComputerService computerService;
    @Autowired
    private BranoviaProperties properties;
    @Autowired
    private AsyncContext asyncContext;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    /**
     * Builds a rule body that asks to be enabled, with no smart groups and a single patch filter
     * referenced by id; the name is inserted without escaping.
     */
    private static String rule(String name, long filterId) {
        return "{\"name\":\"" + name + "\",\"description\":\"d\",\"enabled\":true,\"smartGroups\":[],"
                + "\"patchFilters\":[{\"id\":" + filterId + "}]}";
    }

    @Test
    void rulesAreKeptAndOnlyRulesWithAValidFilterStayEnabled() throws Exception {
        String s = UUID.randomUUID().toString().substring(0, 8);
        // The admin is saved in its own transaction so the filter service and later HTTP requests
        // can find it.
        AppUser admin = admin("pl-admin-" + s);
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(admin, null, List.of());
        // PatchFilterService reads the user from the thread's security context, so the token is
        // set around the create calls and cleared right after.
        SecurityContextHolder.getContext().setAuthentication(token);
        PatchFilter valid;
        PatchFilter invalid;
        try {
            // A filter on an existing field counts as valid, while one on an unknown field is
            // stored but treated as invalid, which later keeps its rule disabled.
            valid = patchFilterService.create(new PatchFilter().setName("pl-ok-" + s).setFilters("{\"category\":\"Security\"}"));
            invalid = patchFilterService.create(new PatchFilter().setName("pl-bad-" + s).setFilters("{\"noSuchField\":1}"));
        } finally {
            SecurityContextHolder.clearContext();
        }
        // The same token is passed to each MockMvc request, since requests do not see the security
        // context of the test thread.
        RequestPostProcessor user = authentication(token);

        String created = mvc.perform(post(URL).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content(rule("pl-a-" + s, valid.getId())))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.enabled").value(true))
                .andExpect(jsonPath("$.patchFilters[0].valid").value(true))
                .andReturn().getResponse().getContentAsString();
        // The body asks for enabled true, yet the rule with the invalid filter is stored as
        // disabled.
        mvc.perform(post(URL).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content(rule("pl-b-" + s, invalid.getId())))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.enabled").value(false));

        // A limit of 100 keeps both new rules on the first page, even with rules left by earlier
        // runs in the database.
        mvc.perform(get(URL).param("limit", "100").with(user))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.content[?(@.name == 'pl-a-" + s + "')].enabled").value(true))
                .andExpect(jsonPath("$.content[?(@.name == 'pl-b-" + s + "')].enabled").value(false));

        // The id of the first rule is used to update, fetch and delete that same rule.
        Integer id = com.jayway.jsonpath.JsonPath.read(created, "$.id");
        mvc.perform(put(URL + "/" + id).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content(rule("pl-c-" + s, valid.getId())))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("pl-c-" + s));
        // Updating an id that cannot exist answers 412 Precondition Failed rather than creating a
        // rule.
        mvc.perform(put(URL + "/" + Long.MAX_VALUE).with(csrf()).with(user).contentType(MediaType.APPLICATION_JSON)
                        .content(rule("pl-d-" + s, valid.getId())))
                .andExpect(status().isPreconditionFailed());

        mvc.perform(delete(URL + "/" + id).with(csrf()).with(user)).andExpect(status().isOk());
        // Reading a deleted rule still answers 200, but with an empty body, so the JSON root does
        // not exist.
        mvc.perform(get(URL + "/" + id).with(user)).andExpect(status().isOk())
                .andExpect(jsonPath("$").doesNotExist());
    }

    @Test
    void computersJoiningALimitedSmartGroupHaveItsMissingPatchesIgnored() throws Exception {
        String s = UUID.randomUUID().toString().substring(0, 8);
        AppUser admin = admin("pl-join-" + s);
        // All fixtures are saved and committed in one transaction; the ids come back in the order
        // group, computer, limited status, other status, the order join() and statuses() rely on.
        Long[] ids = tx.execute(t -> {
            // The smart group's filter matches only a computer name that does not exist, so
            // membership changes here come only from the explicit join() calls.
            SavedFilter group = new SavedFilter().setName("pl-sg-" + s).setFilter("{\"name\":{\"$eq\":\"pl-none-" + s + "\"}}")
                    .setType(SavedFilterType.GLOBAL).setCreator(em.find(AppUser.class, admin.getId()));
            group.addComputerGroup(new ComputerGroup().setName("pl-sg-" + s).setUid("pl-sg-" + s).setSource(ComputerGroupSource.INTERNAL));
            em.persist(group);
            group.getComputerGroups().forEach(em::persist);
            UpdatePatch limited = new UpdatePatch().setUpdateUid("pl-u-" + s).setTitle("pl-u-" + s);
            UpdatePatch other = new UpdatePatch().setUpdateUid("pl-o-" + s).setTitle("pl-o-" + s);
            em.persist(limited);
            em.persist(other);
            PgComputer computer = new PgComputer().setUid("pl-c-" + s).setEndpointName("pl-c-" + s);
            em.persist(computer);
            ComputerUpdateStatus a = new ComputerUpdateStatus().setComputer(computer).setUpdate(limited).setStatus(EndpointUpdateStatus.MISSING);
            ComputerUpdateStatus b = new ComputerUpdateStatus().setComputer(computer).setUpdate(other).setStatus(EndpointUpdateStatus.MISSING);
            em.persist(a);
            em.persist(b);
            return new Long[] {group.getId(), computer.getId(), a.getId(), b.getId()};
        });
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(admin, null, List.of()));
        PatchFilter filter;
        try {
            // The filter selects only the limited patch by its update UID, so the other missing
            // patch must stay MISSING throughout.
            filter = patchFilterService.create(new PatchFilter().setName("pl-f-" + s).setFilters("{\"updateUid\":\"pl-u-" + s + "\"}"));
        } finally {
            SecurityContextHolder.clearContext();
        }
        String rule = mvc.perform(post(URL).with(csrf()).with(authentication(new UsernamePasswordAuthenticationToken(admin, null, List.of())))
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"pl-j-" + s + "\",\"enabled\":true,\"smartGroups\":[{\"id\":" + ids[0] + "}],"
                                + "\"patchFilters\":[{\"id\":" + filter.getId() + "}]}"))
                .andExpect(status().isCreated()).andExpect(jsonPath("$.enabled").value(true)).andReturn().getResponse().getContentAsString();

        // Under the default product type the listener skips the change, so both statuses stay
        // MISSING even though the computer joined the limited group.
        join(ids, true);
        assertThat(statuses(ids)).as("default product type").containsExactly(EndpointUpdateStatus.MISSING, EndpointUpdateStatus.MISSING);
        // the computer of the rule's smart group misses the rule's patch
        mvc.perform(get(URL + "/affected-computers").param("rulesIds", com.jayway.jsonpath.JsonPath.read(rule, "$.id").toString())
                        .with(authentication(new UsernamePasswordAuthenticationToken(admin, null, List.of()))))
                .andExpect(status().isOk()).andExpect(jsonPath("$[0].affectedComputers[0]").value(ids[1]));
        // Leaving the group again resets membership before the product type changes, so the next
        // join is a fresh change.
        join(ids, false);

        // The properties bean is unwrapped from any proxy so the product type set by reflection is
        // what the listener reads; the shared context makes the restore in the finally block
        // necessary.
        BranoviaProperties target = AopTestUtils.getUltimateTargetObject(properties);
        Object productType = ReflectionTestUtils.getField(target, "productType");
        ReflectionTestUtils.setField(target, "productType", "Server");
        try {
            join(ids, true);
            // With the "Server" product type only the status for the rule's patch turns
            // IGNORED_MISSING; the other patch is outside the filter.
            assertThat(statuses(ids)).containsExactly(EndpointUpdateStatus.IGNORED_MISSING, EndpointUpdateStatus.MISSING);
            join(ids, false);
            // Leaving the smart group turns the ignored patch back to MISSING.
            assertThat(statuses(ids)).containsExactly(EndpointUpdateStatus.MISSING, EndpointUpdateStatus.MISSING);
        } finally {
            ReflectionTestUtils.setField(target, "productType", productType);
        }
    }

    /** The smart group's membership change as the smart-group listener makes it. */
    private void join(Long[] ids, boolean join) {
        // Runs as the system user inside a transaction so both entities are managed when the
        // service changes membership; the checked PermissionException is wrapped because the
        // lambda cannot throw it.
        asyncContext.runAsSystemUser(() -> tx.executeWithoutResult(t -> {
            try {
                SavedFilter group = em.find(SavedFilter.class, ids[0]);
                List<PgComputer> computers = List.of(em.find(PgComputer.class, ids[1]));
                if (join) {
                    computerService.addSmartGroupToComputers(group, computers);
                } else {
                    computerService.removeSmartGroupFromComputers(group, computers);
                }
            } catch (PermissionException e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    /**
     * Reads both statuses in a fresh transaction, in the fixed order limited then other, to match
     * containsExactly.
     */
    private List<EndpointUpdateStatus> statuses(Long[] ids) {
        return tx.execute(t -> List.of(em.find(ComputerUpdateStatus.class, ids[2]).getStatus(),
                em.find(ComputerUpdateStatus.class, ids[3]).getStatus()));
    }

    /**
     * Saves and commits an enabled admin user with the given username; callers pass a name with a
     * random suffix so it stays unique.
     */
    private AppUser admin(String name) {
        return tx.execute(t -> {
            AppUser u = new AppUser();
            u.setUsername(name);
            u.setFirstName("Patch");
            u.setLastName("Limit");
            u.setAdmin(true);
            u.setEnabled(true);
            em.persist(u);
            return u;
        });
    }
}
