package com.branovia.amp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.amp.poll.AzureConnectivityTestJob;
import com.jayway.jsonpath.JsonPath;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.azure.AzureStandIn;

/**
 * The Azure migration wizard signs the user in to Azure by a device code (against the Azure
 * stand-in), AzureConnectivityTestJob tests the connection when the proxy changes and on its
 * schedule, and AzureAuthRefreshJob renews the tenant tokens before they expire.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AzureMigrationWorkflowTest {

    private static final String AMP = "/experimental/amp/workflows/";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private AzureTenantTokenRepository tokens;
    @Autowired
    private AzureMigrationWorkflowRepository workflows;
    @Autowired
    private AzureAuthRefreshJob refreshJob;
    @Autowired
    private AzureConnectivityTestJob connectivityJob;
    @Autowired
    private AzureMigrationWorkflowService workflowService;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;
    @Value("${azure.login.url}")
    private URI azureUrl;

    private RequestPostProcessor user;

    private String read(String path, String jsonPath) throws Exception {
        return String.valueOf((Object) JsonPath.read(mvc.perform(get(path).with(user)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(), jsonPath));
    }

    /** Waits (up to 20 s) until the wizard reports the given sign-in status. */
    private void awaitStatus(long workflow, String expected) throws Exception {
        String status = null;
        for (int i = 0; i < 100 && !expected.equals(status); i++) {
            Thread.sleep(200);
            status = read(AMP + workflow + "/azure-auth-status", "$.status");
        }
        assertThat(status).isEqualTo(expected);
    }

    private void proxy(long workflow, String body, int expected) throws Exception {
        mvc.perform(post(AMP + workflow + "/azure-config-connection").with(csrf()).with(user)
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().is(expected));
    }

    private List<Long> tokenExpiries(long workflow) {
        return tx.execute(t -> tokens.findByWorkflowId(workflow).stream().map(k -> k.getExpiresAt().getTime()).collect(Collectors.toList()));
    }

    private void expireTokensIn(long workflow, long millis) {
        tx.executeWithoutResult(t -> tokens.findByWorkflowId(workflow).forEach(k -> k.setExpiresAt(new Date(System.currentTimeMillis() + millis))));
    }

    @Test
    void userSignsInByDeviceCodeTheConnectionIsTestedAndTokensAreRefreshed() throws Exception {
        user = SignedInUsers.admin(tx, em);
        AzureStandIn azure = new AzureStandIn(azureUrl.getPort(), "tenant-a", "tenant-b");
        try {
            long workflow = Long.parseLong(read("/experimental/amp/workflows", "$.value[0].id"));
            // a code an earlier stand-in gave is unknown to this one, and it is reachable
            tx.executeWithoutResult(t -> {
                workflows.getOne(workflow).setAzureAuthUserCode(null);
                workflows.getOne(workflow).setAzureNetworkStatusAndMessage(null, null);
            });
            // only a plain http proxy is taken
            proxy(workflow, "{\"url\":\"https://proxy.test:3128\",\"useForAgents\":false}", 400);

            mvc.perform(post(AMP + workflow + "/azure-wizard-entered").with(csrf()).with(user)).andExpect(status().isOk());
            mvc.perform(post(AMP + workflow + "/before-azure-auth-page/i1").with(csrf()).with(user)).andExpect(status().isOk());
            String location = mvc.perform(get(AMP + workflow + "/azure-auth-page/i1").with(user))
                    .andExpect(status().isFound()).andReturn().getResponse().getHeader("Location");
            Matcher code = Pattern.compile("azureDeviceAuth\\.html\\?code=(\\w+)&verificationUrl=(.*)").matcher(location);
            assertThat(code.find()).isTrue();
            assertThat(code.group(2)).isEqualTo(azureUrl.toString().replaceAll("/$", "") + "/common/oauth2/deviceauth");
            awaitStatus(workflow, "PENDING_CONSENT");

            // the user enters the code on Azure's page; the poll gets the tokens of both tenants
            assertThat(azure.enterUserCode(code.group(1), "ann@example.test")).isTrue();
            awaitStatus(workflow, "AUTHENTICATED");
            assertThat(read(AMP + workflow + "/azure-auth-status", "$.loggedInUsername")).isEqualTo("ann@example.test");
            assertThat(tx.<List<String>>execute(t -> tokens.findByWorkflowId(workflow).stream().map(AzureTenantToken::getTenantId)
                    .sorted().collect(Collectors.toList()))).containsExactly("tenant-a", "tenant-b");

            // a proxy that does not answer makes Azure unreachable, until the proxy is taken away again
            proxy(workflow, "{\"url\":\"http://127.0.0.1:9\",\"useForAgents\":true}", 200);
            awaitStatus(workflow, "AZURE_UNREACHABLE");
            proxy(workflow, "", 200);
            awaitStatus(workflow, "AUTHENTICATED");

            // tokens about to expire are renewed
            expireTokensIn(workflow, 10_000);
            refreshJob.refreshTokenIfNeeded();
            assertThat(tokenExpiries(workflow)).hasSize(2).allMatch(e -> e > System.currentTimeMillis() + 1_800_000);
        } finally {
            azure.stop();
        }

        // Azure cannot be reached: an expired token is dropped and the user has to sign in again
        long workflow = Long.parseLong(read("/experimental/amp/workflows", "$.value[0].id"));
        expireTokensIn(workflow, -1_000);
        refreshJob.refreshTokenIfNeeded();
        assertThat(tokenExpiries(workflow)).isEmpty();
        assertThat(read(AMP + workflow + "/azure-auth-status", "$.status")).isEqualTo("NEW_LOGIN_REQUIRED");

        // with the feature on, the periodic connectivity check finds Azure unreachable
        Object service = AopTestUtils.getUltimateTargetObject(workflowService);
        ReflectionTestUtils.setField(service, "featureEnabled", "true");
        try {
            connectivityJob.checkAzureConnectivity();
            awaitStatus(workflow, "AZURE_UNREACHABLE");
        } finally {
            ReflectionTestUtils.setField(service, "featureEnabled", "false");
        }
    }
}
