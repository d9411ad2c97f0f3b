/*
 * Drives backend discovery through its services rather than through HTTP, with a freshly saved
 * admin placed in the security context. A plugin zip is built in memory and uploaded, and two
 * backends are created on it, each bound to its own endpoint server. The discovery job then runs
 * twice, and each backend's task item is compared across the runs. Discovery data is loaded for
 * the first backend, searched with a JSON query and rendered as a CSV report. The Backend rows are
 * reread through a transaction and a refresh, so the test sees what the job wrote.
 */
package com.branovia.core.discovery.backend;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.google.common.net.MediaType;
import com.branovia.SignedInUsers;
import com.branovia.core.backends.entities.Backend;
import com.branovia.core.discovery.backend.entities.BackendDiscoveryEntry;
import com.branovia.core.backends.services.BackendPluginService;
import com.branovia.core.backends.services.BackendService;
import com.branovia.core.discovery.backend.services.BackendDiscoveryJob;
import com.branovia.core.discovery.backend.services.BackendDiscoveryService;
import com.branovia.core.discovery.reports.services.DiscoveryReportService;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.support.TransactionTemplate;

/** Backend discovery: the job starts one discovery for the due backends and none while it runs; the backend's report is stored and formatted as CSV, a malformed one refused. */
@SpringBootTest
@AutoConfigureMockMvc
class BackendDiscoveryJobTest {

    @Autowired
    private BackendDiscoveryJob job;

    @Autowired
    private BackendDiscoveryService discoveryService;

    @Autowired
    private DiscoveryReportService reportService;

    @Autowired
    private BackendPluginService pluginService;

    @Autowired
    private BackendService backendService;

    @Autowired
    private TransactionTemplate tx;

    @PersistenceContext
    private EntityManager em;

    @Test
    void discoversDueBackendsOnceAndReportsTheirData() throws Exception {
        // The random prefix keeps plugin, backend and server names apart from those of other runs.
        String prefix = "backend-" + UUID.randomUUID();
        AppUser admin = SignedInUsers.savedAdmin(tx, em);
        // Services called directly, not through MockMvc, see the admin only through this thread's
        // security context; it is cleared at the end of the test.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(admin, null, admin.getAuthorities()));
        Long pluginId = pluginService.create(prefix, new ByteArrayInputStream(plugin(prefix + "-tool")));
        // The environment JSON sets "host", the one variable that the plugin's environment
        // descriptor marks as required.
        long first = backendService.create(prefix + "-1", pluginId, server(prefix + "-1", "10.7.3.1"), "{\"host\":\"10.7.3.1\"}").getId();
        long second = backendService.create(prefix + "-2", pluginId, server(prefix + "-2", "10.7.3.2"), "{\"host\":\"10.7.3.2\"}").getId();

        // After the first run, each due backend should hold a task item, and the two should be
        // different.
        job.run();
        Long[] items = taskItems(first, second);
        assertThat(items).doesNotContainNull().doesNotHaveDuplicates();
        // A second run while discovery is still going must leave both task items as they were, in
        // the same order.
        job.run();
        assertThat(taskItems(first, second)).containsExactly(items);

        // Each row has nine comma-separated fields. The second row leaves some empty and ends with
        // "stopped", which appears in the report below.
        discoveryService.updateDiscoveryData(first, csv("web-1,web-1.local,10.7.4.1,yes,group-a,2.0,true,yes,\n"
                + "web-2,web-2.local,10.7.4.2,no,,,false,no,stopped\n"));
        // A row of only three columns is rejected with IllegalArgumentException.
        assertThatThrownBy(() -> discoveryService.updateDiscoveryData(first, csv("only,three,columns\n")))
                .isInstanceOf(IllegalArgumentException.class);
        // Only web-1 has tool version "2.0", so the $and of backend id and version matches just
        // that row.
        assertThat(discoveryService.search(new JsonQuery(new Filter("{\"$and\":[{\"backendId\":" + first + "},{\"toolVersion\":\"2.0\"}]}")))
                .getResults()).extracting(BackendDiscoveryEntry::getEndpointName).containsExactly("web-1");

        // The CSV report is read whole and decoded as UTF-8.
        String report = new String(reportService.readByBackendIds(MediaType.CSV_UTF_8, first).readAllBytes(), StandardCharsets.UTF_8);
        // Three lines are expected: the header plus one line for each of the two discovered rows.
        assertThat(report.split("\n")).hasSize(3);
        // The yes/no field comes out as "Yes"/"No", and the plugin's tool name fills the
        // Management Tool column. The backend's name follows the Yes on web-1's row.
        assertThat(report).startsWith("\"Server Name\",\"Server Hostname\",\"Server IP\",\"Management Tool\"")
                .contains("\"web-1\",\"web-1.local\",\"10.7.4.1\",\"" + prefix + "-tool\",\"Yes\",\"" + prefix + "-1\"")
                .contains("\"web-2\",\"web-2.local\",\"10.7.4.2\",\"" + prefix + "-tool\",\"No\"", "\"stopped\"");
        SecurityContextHolder.clearContext();
    }

    /**
     * Both lookups run inside one transaction. Only the first two ids are read, whatever the
     * number of arguments.
     */
    private Long[] taskItems(long... backendIds) {
        return tx.execute(t -> new Long[] {item(backendIds[0]), item(backendIds[1])});
    }

    private Long item(long backendId) {
        Backend backend = em.find(Backend.class, backendId);
        // The refresh reloads the Backend from the database, so a task item set by the job's own
        // transaction is seen here and not a cached copy.
        em.refresh(backend);
        return backend.getTaskItem() == null ? null : backend.getTaskItem().getId();
    }

    /**
     * Persists a minimal OK, powered-on server in its own transaction, with host name equal to its
     * name, and returns the generated id.
     */
    private long server(String name, String ip) {
        return tx.execute(t -> {
            EndpointServer server = new EndpointServer();
            server.setName(name);
            server.setHostName(name);
            server.setIps(Collections.singletonList(ip));
            server.setStatus(EndpointServerStatus.OK);
            server.setPowerState(EndpointServerPowerState.ON);
            em.persist(server);
            return server.getId();
        });
    }

    private static ByteArrayInputStream csv(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The array alternates entry name and entry content, so the loop steps by two: the plugin and
     * environment descriptors, an icon and a run script.
     */
    private static byte[] plugin(String tool) throws Exception {
        String[] entries = {"plugin.descriptor", "{\"cmdLine\":\"run.sh\",\"executionType\":\"REMOTE_CLI\",\"tool\":\"" + tool + "\",\"supportedVersion\":\"1.0\"}",
                "environment.descriptor", "{\"variables\":[{\"id\":\"host\",\"type\":\"IP_ADDRESS\",\"required\":true}]}",
                "img/icon.png", "png", "bin/run.sh", "echo run"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                // Each content string is written as UTF-8 bytes into the entry just opened.
                // Closing the ZipOutputStream finishes the archive before the bytes are taken.
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }
}
