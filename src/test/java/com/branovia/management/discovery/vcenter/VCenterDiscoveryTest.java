package com.branovia.management.discovery.vcenter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.VmToolsStatus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.vcenter.VCenterStandIn;

/**
 * A vCenter discovery source made through the REST API (against the vCenter stand-in on loopback)
 * stores the vCenter's virtual machines as endpoints with what vCenter reports of them, follows a
 * VM's removal through its long poll, and is listed and deactivated by the old API; wrong
 * credentials and a second source for the same vCenter account are refused, and a source whose
 * account vCenter refuses is kept with its monitor's error.
 */
@SpringBootTest
@AutoConfigureMockMvc
class VCenterDiscoveryTest {

    private final String run = Long.toString(System.nanoTime(), 36);

    @Autowired
    private MockMvc mvc;
    @Autowired
    private ObjectMapper mapper;
    @Autowired
    private EndpointServerService endpointServerService;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    @Test
    void vCenterSourceDiscoversVirtualMachinesAsEndpoints(@TempDir Path guests) throws Exception {
        RequestPostProcessor admin = SignedInUsers.admin(tx, em);
        try (VCenterStandIn vcenter = new VCenterStandIn(0, "administrator", "s3cret", "guest", "guest", guests)) {
            String esx = vcenter.addHost("esx-" + run + ".test");
            String web = "vc-web-" + run;
            String db = "vc-db-" + run;
            vcenter.addVm(web, UUID.randomUUID().toString(), "Ubuntu Linux (64-bit)", web + ".test", "10.20.0.11", esx);
            String dbRef = vcenter.addVm(db, UUID.randomUUID().toString(), "Microsoft Windows Server 2019 (64-bit)", db + ".test", "10.20.0.12", esx);

            String host = "127.0.0.1:" + vcenter.getPort();
            String name = "vc-source-" + run;
            // The connection test with a wrong password answers 400 with the refusal message, and
            // the same body with the right password answers 200.
            mvc.perform(patch("/discovery-sources/v1/vcenter/test-connection").with(admin).contentType(MediaType.APPLICATION_JSON)
                            .content(source(name, host, "wrong")))
                    .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("The discovery source's credentials were refused"));
            mvc.perform(patch("/discovery-sources/v1/vcenter/test-connection").with(admin).contentType(MediaType.APPLICATION_JSON)
                    .content(source(name, host, "s3cret"))).andExpect(status().isOk());

            mvc.perform(post("/discovery-sources/v1/vcenter").with(admin).contentType(MediaType.APPLICATION_JSON).content(source(name, host, "s3cret")))
                    .andExpect(status().isCreated()).andExpect(jsonPath("$.host").value(host));
            // The second source has a different name but the same host and account, and it is
            // refused with a message naming the existing source; so uniqueness here is checked by
            // vCenter account, not by name.
            mvc.perform(post("/discovery-sources/v1/vcenter").with(admin).contentType(MediaType.APPLICATION_JSON)
                            .content(source(name + "-again", host, "s3cret")))
                    .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("The vCenter source " + name + " already exists"));
            // a source whose account vCenter refuses is stored; its monitor reports the refusal
            String refusedName = name + "-refused";
            mvc.perform(post("/discovery-sources/v1/vcenter").with(admin).contentType(MediaType.APPLICATION_JSON)
                    .content(source(refusedName, host, "wrong").replace("administrator", "operator"))).andExpect(status().isCreated());

            // the VM is stored first and its ESX host set once the host is read
            EndpointServer webVm = await(web, found -> found != null && found.getEsxHostName() != null);
            assertThat(webVm.getType()).isEqualTo(MachineType.VM);
            assertThat(webVm.getIps()).containsExactly("10.20.0.11");
            assertThat(webVm.getDnsName()).isEqualTo(web + ".test");
            assertThat(webVm.getEsxHostName()).isEqualTo("esx-" + run + ".test");
            assertThat(webVm.getPowerState()).isEqualTo(EndpointServerPowerState.ON);
            assertThat(webVm.getToolsStatus()).isEqualTo(VmToolsStatus.TOOLS_OK);
            assertThat(webVm.getRefValue()).isNotBlank();
            // For the Windows VM it is enough that an endpoint exists, since only its guest OS
            // name is checked.
            assertThat(await(db, found -> found != null).getGuestOSFullName()).isEqualTo("Microsoft Windows Server 2019 (64-bit)");

            // the monitor's long poll reports the VM vCenter no longer holds, and its endpoint goes
            vcenter.removeVm(dbRef);
            // await returns null once no endpoint matches the name, so a null result confirms the
            // removal reached the endpoint store.
            assertThat(await(db, found -> found == null)).isNull();

            JsonNode refused = null;
            // The refused source's monitor sets its error asynchronously, so the list is polled up
            // to 60 × 500 ms until its connectionStatus reads ERROR.
            for (int i = 0; i < 60 && (refused == null || !"ERROR".equals(refused.get("connectionStatus").asText())); i++) {
                Thread.sleep(500);
                refused = listed(admin, "/discovery-sources/v1", refusedName);
            }
            assertThat(refused.get("connectionStatus").asText()).isEqualTo("ERROR");
            assertThat(refused.get("errorMsg").asText()).isEqualTo("Failed to connect to vCenter, check your username and password");
            mvc.perform(delete("/discovery-sources/v1/" + refused.get("id").asLong()).with(admin)).andExpect(status().isOk());

            // The old list endpoint returns the same source id, and that id is used for the old
            // password and activation calls.
            long id = listed(admin, "/v1/discovery-sources/vcenters", name).get("id").asLong();
            // Setting a password vCenter refuses answers 400 on this API.
            mvc.perform(put("/v1/discovery-sources/vcenters/" + id + "/password").with(admin).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"password\":\"wrong\"}")).andExpect(status().isBadRequest());
            // Deactivation through the old API answers 204, and the new list then shows the source
            // as DEACTIVATED.
            mvc.perform(put("/v1/discovery-sources/vcenters/" + id + "/active").with(admin).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"active\":false}")).andExpect(status().isNoContent());
            assertThat(listed(admin, "/discovery-sources/v1", name).get("connectionStatus").asText()).isEqualTo("DEACTIVATED");

            mvc.perform(delete("/discovery-sources/v1/" + id).with(admin)).andExpect(status().isOk());
            // Deleting the source also removes the endpoint of the VM it discovered; await polls
            // until no endpoint matches the web VM's name.
            assertThat(await(web, found -> found == null)).isNull();
        }
    }

    /**
     * Returns the listed object whose "name" equals the given name, or null when the list does not
     * hold it, so the polling loop can keep trying.
     */
    private JsonNode listed(RequestPostProcessor admin, String list, String name) throws Exception {
        JsonNode page = mapper.readTree(mvc.perform(get(list).with(admin)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        return page.findParents("name").stream().filter(n -> name.equals(n.get("name").asText())).findFirst().orElse(null);
    }

    /**
     * The userName is always "administrator", which is why the refused source's body is made by
     * replacing that word.
     */
    private String source(String name, String host, String password) {
        return "{\"name\":\"" + name + "\",\"host\":\"" + host + "\",\"userName\":\"administrator\",\"password\":\"" + password + "\"}";
    }

    /**
     * Polls up to 80 times at 500 ms, about 40 seconds, until the predicate holds. If it never
     * holds, the last lookup is returned anyway, so the caller's assertion fails on the actual
     * state.
     */
    private EndpointServer await(String name, Predicate<EndpointServer> until) throws InterruptedException {
        EndpointServer found = null;
        for (int i = 0; i < 80; i++) {
            List<EndpointServer> matches = endpointServerService.findMatchByName(name);
            // Only the first match is used; no match counts as null, which the removal checks rely
            // on.
            found = matches.isEmpty() ? null : matches.get(0);
            if (until.test(found)) {
                return found;
            }
            Thread.sleep(500);
        }
        return found;
    }
}
