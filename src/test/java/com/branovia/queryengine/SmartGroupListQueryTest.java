/*
 * Tests the smart-group list endpoint with groups that a committed transaction stores under a
 * random name prefix. The fixture holds three global groups with the prefix (two for patching, one
 * not), one private group, and one global group whose name only contains the prefix. The requests
 * check the total, sorting, paging and the forPatching group counts, a second page, and that an
 * unknown field is rejected with the query engine's message. Each request runs as the admin who
 * created the groups.
 */
package com.branovia.queryengine;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.model.AppUser;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;

import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The smart group list endpoint answers a JSON query through the query engine: filter, sort, page,
 * total and groups come from the stored rows, narrowed to the global groups for a global manager.
 */
@SpringBootTest
@AutoConfigureMockMvc
class SmartGroupListQueryTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TransactionTemplate tx;

    @PersistenceContext
    private EntityManager em;

    @Test
    void listsTheMatchingGroupsSortedAndPagedWithTheirTotalAndGroups() throws Exception {
        // Nothing is rolled back, so the random prefix separates this run's groups from those
        // stored by earlier runs.
        String p = "qt-" + UUID.randomUUID().toString().substring(0, 8) + "-";
        // TransactionTemplate commits the user and the groups before the MockMvc requests, so the
        // requests can see them.
        AppUser admin = tx.execute(t -> {
            AppUser user = new AppUser();
            user.setUsername("sg-admin-" + UUID.randomUUID());
            user.setFirstName("Smart");
            user.setLastName("Group");
            user.setAdmin(true);
            user.setEnabled(true);
            em.persist(user);
            store(p + "a", SavedFilterType.GLOBAL, true, user);
            store(p + "b", SavedFilterType.GLOBAL, true, user);
            store(p + "c", SavedFilterType.GLOBAL, false, user);
            // This private group has the prefix but is not counted: the expected total of 3 covers
            // only a, b and c.
            store(p + "d", SavedFilterType.PRIVATE, false, user);
            // The prefix appears inside this name but not at its start, so it checks that
            // $starts_with tests only the beginning.
            store("qx-" + p, SavedFilterType.GLOBAL, false, user);
            return user;
        });

        // Sorted by name descending the groups are c, b, a, so page 0 of size 2 holds c and b. The
        // forPatching counts (2 true for a and b, 1 false for c) cover all three matches, not just
        // the page.
        mvc.perform(get("/experimental/smart-groups").with(user(admin))
                        .param("query", "{\"name\":{\"$starts_with\":\"" + p + "\"}}")
                        .param("sort", "name:desc").param("page", "0").param("size", "2").param("groupBy", "forPatching"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.total").value(3))
                .andExpect(jsonPath("$.content.length()").value(2))
                .andExpect(jsonPath("$.content[0].displayName").value(p + "c"))
                .andExpect(jsonPath("$.content[1].displayName").value(p + "b"))
                .andExpect(jsonPath("$.groups.forPatching.true").value(2))
                .andExpect(jsonPath("$.groups.forPatching.false").value(1));
        // With no sort given, the second page of size 2 holds only the third group, c.
        mvc.perform(get("/experimental/smart-groups").with(user(admin))
                        .param("query", "{\"name\":{\"$starts_with\":\"" + p + "\"}}").param("page", "1").param("size", "2"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.total").value(3))
                .andExpect(jsonPath("$.content.length()").value(1))
                .andExpect(jsonPath("$.content[0].displayName").value(p + "c"));

        // The query engine's unknown-field message reaches the client as a 400 JSON body.
        mvc.perform(get("/experimental/smart-groups").with(user(admin)).param("query", "{\"colour\":\"red\"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Unknown field [colour]"));
    }

    /**
     * Every group gets the filter "{}" and status READY; only the name, type, patching flag and
     * creator differ between them.
     */
    private void store(String name, SavedFilterType type, boolean forPatching, AppUser creator) {
        em.persist(new SavedFilter().setName(name).setFilter("{}").setType(type).setForPatching(forPatching)
                .setStatus(GroupStatus.READY).setCreator(creator));
    }
}
