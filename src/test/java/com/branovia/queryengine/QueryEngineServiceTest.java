/*
 * Tests the query engine's JSON filter operators against three endpoint servers persisted before
 * each test inside the test's transaction. The servers are alpha (OK, 2 CPUs, a host name, tag
 * qe-web), beta (UNACCESSIBLE, 8 CPUs, a host name, tags qe-web and qe-db) and gamma (OK, with no
 * hardware state, host name or tags). The tests cover equality, enum lookup, ranges, collection
 * joins, null handling, rejection of bad input, and sorting, paging and facets. Every query goes
 * through names or executeQuery with OWN_ROWS as the narrowing filter.
 */
package com.branovia.queryengine;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.model.EndpointServer;
import com.branovia.model.HardwareState;
import com.branovia.model.Tag;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.TagSource;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.entities.SortDirection;
import com.branovia.queryengine.services.QueryEngineService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

/**
 * The predicate rules of the query engine, run on endpoint servers (searched through the fields
 * of the Server DTO) stored in PostgreSQL. Every query is narrowed by a sub-query to this test's
 * rows, which are rolled back afterwards.
 */
@SpringBootTest
@AutoConfigureMockMvc
@Transactional
class QueryEngineServiceTest {

    /**
     * All three fixture server names start with "qe-", so each query sees at most these three
     * rows, whatever else is stored.
     */
    private static final String OWN_ROWS = "{\"name\":{\"$starts_with\":\"qe-\"}}";

    @Autowired
    private QueryEngineService queryEngine;

    @Autowired
    private EntityManager em;

    @BeforeEach
    void storeServers() {
        Tag web = tag("qe-web");
        Tag db = tag("qe-db");
        server("qe-alpha", EndpointServerStatus.OK, 2L, "alpha.local", web);
        server("qe-beta", EndpointServerStatus.UNACCESSIBLE, 8L, "beta.local", web, db);
        // Gamma carries every missing value (no CPU count, host name or tag), so it is the only
        // row the null tests can match.
        server("qe-gamma", EndpointServerStatus.OK, null, null);
        // Flushing writes the pending inserts to the database, so the engine's queries in the same
        // transaction can see them.
        em.flush();
    }

    @Test
    void equalityMatchesLiteralsAndEnumValuesByTheirQueryName() {
        assertThat(names("{\"name\":\"qe-beta\"}")).containsExactly("qe-beta");
        // enum values are looked up by name, ignoring case
        assertThat(names("{\"status\":\"ok\"}")).containsExactlyInAnyOrder("qe-alpha", "qe-gamma");
        // $in with both statuses covers all three servers.
        assertThat(names("{\"status\":{\"$in\":[\"UNACCESSIBLE\",\"OK\"]}}"))
                .containsExactlyInAnyOrder("qe-alpha", "qe-beta", "qe-gamma");
        // Alpha matches by name and beta by $ne OK; gamma is OK and named differently, so it
        // matches neither branch.
        assertThat(names("{\"$or\":[{\"name\":\"qe-alpha\"},{\"status\":{\"$ne\":\"OK\"}}]}"))
                .containsExactlyInAnyOrder("qe-alpha", "qe-beta");
        // An enum value that does not exist raises IllegalArgumentException, and the message names
        // the value.
        assertThatThrownBy(() -> names("{\"status\":\"sleeping\"}"))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("sleeping");
    }

    @Test
    void rangesCompareAsTheFieldTypeAndNestedFieldsFollowTheirJoins() {
        // cpuCount is hardwareState.cpuCount; the bounds are read as longs, even from text
        assertThat(names("{\"cpuCount\":{\"$gte\":2,\"$lt\":\"8\"}}")).containsExactly("qe-alpha");
        assertThat(names("{\"cpuCount\":{\"$gt\":2}}")).containsExactly("qe-beta");
        // tagName is tags.name, a collection: each server is found once, however many tags match
        assertThat(names("{\"tagName\":{\"$like\":\"qe-\"}}")).containsExactlyInAnyOrder("qe-alpha", "qe-beta");
        // Plain equality on the collection field matches only beta, the one server that has qe-db
        // among its tags.
        assertThat(names("{\"tagName\":\"qe-db\"}")).containsExactly("qe-beta");
    }

    @Test
    void nullFollowsTheFieldsNullValueStrategy() {
        // FIELD: the column is NULL
        assertThat(names("{\"hostname\":null}")).containsExactly("qe-gamma");
        // Gamma has no HardwareState row at all but is still found, so the path through
        // hardwareState keeps servers that have none.
        assertThat(names("{\"cpuCount\":{\"$eq\":null}}")).containsExactly("qe-gamma");
        // $ne null is the complement: every server that has a host name.
        assertThat(names("{\"hostname\":{\"$ne\":null}}")).containsExactlyInAnyOrder("qe-alpha", "qe-beta");
        // ENTITY: the related objects are absent (no tag at all)
        assertThat(names("{\"tagName\":null}")).containsExactly("qe-gamma");
        // Null and a value mix inside one $in. Gamma matches by having no tags and beta by qe-db;
        // alpha has only qe-web.
        assertThat(names("{\"tagName\":{\"$in\":[null,\"qe-db\"]}}")).containsExactlyInAnyOrder("qe-beta", "qe-gamma");
    }

    @Test
    void unknownFieldsAndOperatorsAreRejected() {
        // The message must match exactly, unlike the partial match for bad enum values above.
        assertThatThrownBy(() -> names("{\"colour\":\"red\"}"))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("Unknown field [colour]");
        assertThatThrownBy(() -> names("{\"name\":{\"$near\":1}}"))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("Unsupported operator: $near");
    }

    @Test
    void sortsPagesCountsAndFacetsOverTheWholeFilter() {
        // "{}" matches all three. Sorted by name descending they are gamma, beta, alpha, and
        // offset 1 with limit 1 leaves only beta.
        JsonQuery query = new JsonQuery(new Filter("{}", OWN_ROWS))
                .addSortField("name", SortDirection.DESCENDING).setOffset(1).setLimit(1).addFacets("status");
        SearchResult<EndpointServer> result = queryEngine.executeQuery(EndpointServer.class, query);

        assertThat(result.getResults()).extracting(EndpointServer::getName).containsExactly("qe-beta");
        // The total counts the whole filter (3), not the one-row page.
        assertThat(result.getTotalResults()).isEqualTo(3);
        // The facet counts cover all three rows as well: two OK and one UNACCESSIBLE.
        assertThat(result.getFieldFacets().get(0).getValues())
                .containsEntry(EndpointServerStatus.OK, 2L).containsEntry(EndpointServerStatus.UNACCESSIBLE, 1L);

        // by default the facet's own field is left out of its group query, so every value is counted
        SearchResult<EndpointServer> okOnly = queryEngine.executeQuery(EndpointServer.class,
                new JsonQuery(new Filter("{\"status\":\"OK\"}", OWN_ROWS)).addFacets("status"));
        // The total follows the status filter (alpha and gamma), while the facet below still
        // counts beta.
        assertThat(okOnly.getTotalResults()).isEqualTo(2);
        assertThat(okOnly.getFieldFacets().get(0).getValues()).containsEntry(EndpointServerStatus.UNACCESSIBLE, 1L);
    }

    /**
     * Runs the query narrowed by OWN_ROWS and returns the server names in the order the engine
     * gives them.
     */
    private List<String> names(String query) {
        return queryEngine.executeQuery(EndpointServer.class, new JsonQuery(new Filter(query, OWN_ROWS)))
                .getResults().stream().map(EndpointServer::getName).collect(Collectors.toList());
    }

    private Tag tag(String name) {
        Tag tag = new Tag();
        tag.setName(name);
        tag.setSource(TagSource.BRANOVIA);
        em.persist(tag);
        return tag;
    }

    private void server(String name, EndpointServerStatus status, Long cpuCount, String hostName, Tag... tags) {
        EndpointServer server = new EndpointServer();
        server.setName(name);
        server.setStatus(status);
        server.setPowerState(EndpointServerPowerState.UNKNOWN);
        server.setHostName(hostName);
        // With no tags given, the server gets an empty set.
        server.setTags(new HashSet<>(Arrays.asList(tags)));
        // A null count leaves the server without any HardwareState, rather than with one holding a
        // null count; gamma depends on this.
        if (cpuCount != null) {
            server.setHardwareState(new HardwareState().setCpuCount(cpuCount));
        }
        em.persist(server);
    }
}
