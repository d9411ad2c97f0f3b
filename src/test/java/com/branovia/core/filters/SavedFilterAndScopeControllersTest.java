/*
 * Exercises the saved filter endpoints and the per-user scope endpoints through MockMvc, acting as
 * users persisted directly in a transaction. Each write goes through json(), which adds the CSRF
 * token and the JSON content type. Random name suffixes keep the filters of one run apart from any
 * others in the list. The tests cover creating, listing, renaming and deleting filters, the
 * refusals for bad input, and scopes added to and removed from a user, including the rule that a
 * scope filter can't be deleted.
 */
package com.branovia.core.filters;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.model.AppUser;

import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Saved filters under /v1/filters and user scopes under /v1/users/{id}/scopes, as an application user
 * managing global smart groups and users.
 */
@SpringBootTest
@AutoConfigureMockMvc
class SavedFilterAndScopeControllersTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TransactionTemplate tx;

    @PersistenceContext
    private EntityManager em;

    @Test
    void savedFiltersAreCreatedListedRenamedAndDeletedAndABadFilterIsRefused() throws Exception {
        // An admin user is needed here to manage the filters.
        AppUser admin = appUser(true);
        String a = "sf-a-" + UUID.randomUUID();
        String b = "sf-b-" + UUID.randomUUID();

        // The filter is a JSON string that itself holds JSON, so it is escaped twice in the Java
        // literal. The response gives it back as the plain text {"name":"web"}.
        mvc.perform(json(post("/v1/filters"), "{\"name\":\"" + a + "\",\"filter\":\"{\\\"name\\\":\\\"web\\\"}\"}").with(user(admin)))
                .andExpect(status().isCreated()).andExpect(jsonPath("$.name").value(a))
                .andExpect(jsonPath("$.filter").value("{\"name\":\"web\"}"));
        mvc.perform(json(post("/v1/filters"), "{\"name\":\"" + b + "\",\"filter\":\"{}\"}").with(user(admin)))
                .andExpect(status().isCreated());
        // The list is matched by name, since other filters may exist in the database.
        mvc.perform(get("/v1/filters").with(user(admin))).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.name == '" + a + "')].filter").value("{\"name\":\"web\"}"))
                .andExpect(jsonPath("$[?(@.name == '" + b + "')].filter").value("{}"));

        // a filter on a field the servers don't have is refused before anything is stored
        mvc.perform(json(post("/v1/filters"), "{\"name\":\"sf-bad\",\"filter\":\"{\\\"colour\\\":\\\"red\\\"}\"}").with(user(admin)))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("Unknown field [colour]"));
        // the out-of-the-box filter can't be deleted, nor any filter named with it
        mvc.perform(delete("/v1/filters/All Servers," + a).with(csrf()).with(user(admin)))
                .andExpect(status().isForbidden());
        // The refused delete removed nothing: filter a is still listed.
        mvc.perform(get("/v1/filters").with(user(admin))).andExpect(jsonPath("$[?(@.name == '" + a + "')]").isNotEmpty());

        // a rename to a free name is listed under it; a taken name and an unknown one are refused
        String c = "sf-c-" + UUID.randomUUID();
        // A PUT on the old name with a new name in the body renames the filter.
        mvc.perform(json(put("/v1/filters/" + a), "{\"name\":\"" + c + "\"}").with(user(admin))).andExpect(status().isNoContent());
        // The old name is gone, and the filter text moved over unchanged to the new name.
        mvc.perform(get("/v1/filters").with(user(admin))).andExpect(jsonPath("$[?(@.name == '" + a + "')]").isEmpty())
                .andExpect(jsonPath("$[?(@.name == '" + c + "')].filter").value("{\"name\":\"web\"}"));
        // Renaming c to b, a name already taken, is refused with 409.
        mvc.perform(json(put("/v1/filters/" + c), "{\"name\":\"" + b + "\"}").with(user(admin))).andExpect(status().isConflict());
        // The name a no longer exists after the rename, so this is 404.
        mvc.perform(json(put("/v1/filters/" + a), "{\"name\":\"" + a + "\"}").with(user(admin))).andExpect(status().isNotFound());

        // Several filters are deleted in one call by listing their names separated by commas.
        mvc.perform(delete("/v1/filters/" + c + "," + b).with(csrf()).with(user(admin))).andExpect(status().isNoContent());
        mvc.perform(get("/v1/filters").with(user(admin))).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.name == '" + c + "' || @.name == '" + b + "')]").isEmpty());
    }

    @Test
    void aFilterNamedWithASpaceIsCreatedWithItsLocation() throws Exception {
        AppUser admin = appUser(true);
        String name = "sf d-" + UUID.randomUUID();
        // The Location header carries the /rest prefix and encodes the space as %20.
        mvc.perform(json(post("/v1/filters"), "{\"name\":\"" + name + "\",\"filter\":\"{}\"}").with(user(admin)))
                .andExpect(status().isCreated()).andExpect(header().string("Location", "/rest/v1/filters/" + name.replace(" ", "%20")));
        // The delete URL uses the raw name with its space.
        mvc.perform(delete("/v1/filters/" + name).with(csrf()).with(user(admin))).andExpect(status().isNoContent());
    }

    @Test
    void scopesAreAddedReadAndRemovedOnAUserAndAnAdminCantBeScoped() throws Exception {
        AppUser admin = appUser(true);
        AppUser scoped = appUser(false);
        String a = "scope-a-" + UUID.randomUUID();
        String b = "scope-b-" + UUID.randomUUID();
        // Both scope filters must exist first, or adding them as scopes is refused as shown at the
        // end of the test.
        for (String name : new String[] { a, b }) {
            mvc.perform(json(post("/v1/filters"), "{\"name\":\"" + name + "\",\"filter\":\"{}\"}").with(user(admin)))
                    .andExpect(status().isCreated());
        }
        // A non-admin user is scoped by id.
        String scopes = "/v1/users/" + scoped.getId() + "/scopes";

        // Both POST and PUT add a scope here: the list afterwards holds both a and b, so the PUT
        // did not replace a.
        mvc.perform(json(post(scopes), "{\"name\":\"" + a + "\"}").with(user(admin))).andExpect(status().isNoContent());
        mvc.perform(json(put(scopes), "{\"name\":\"" + b + "\"}").with(user(admin))).andExpect(status().isNoContent());
        mvc.perform(get(scopes).with(user(admin))).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$[?(@.name == '" + a + "')]").isNotEmpty())
                .andExpect(jsonPath("$[?(@.name == '" + b + "')]").isNotEmpty());
        // a filter used to scope a user isn't deleted
        mvc.perform(delete("/v1/filters/" + a).with(csrf()).with(user(admin))).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message").value("The saved filter " + a + " scopes users or groups and can't be deleted"));

        // Removing scope a leaves only b.
        mvc.perform(delete(scopes + "/" + a).with(csrf()).with(user(admin))).andExpect(status().isNoContent());
        mvc.perform(get(scopes).with(user(admin))).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].name").value(b));

        // a user holding every permission can't be scoped; an unknown filter name is refused
        mvc.perform(json(post("/v1/users/" + admin.getId() + "/scopes"), "{\"name\":\"" + b + "\"}").with(user(admin)))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("A user who manages global smart groups can't be scoped"));
        // A name that matches no saved filter is refused with 400 and a message.
        mvc.perform(json(post(scopes), "{\"name\":\"no-such-filter\"}").with(user(admin)))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("One or more of the saved filters don't exist"));
    }

    /**
     * Adds the CSRF token, the JSON content type and the body to the request builder it is given.
     */
    private static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        return request.with(csrf()).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    /**
     * Persists an enabled user with a random username and returns it for user() and for its id in
     * the scope URLs. The admin flag decides whether the user may be scoped.
     */
    private AppUser appUser(boolean admin) {
        return tx.execute(t -> {
            AppUser user = new AppUser();
            user.setUsername((admin ? "sf-admin-" : "sf-user-") + UUID.randomUUID());
            user.setFirstName("Saved");
            user.setLastName("Filter");
            user.setAdmin(admin);
            user.setEnabled(true);
            em.persist(user);
            return user;
        });
    }
}
