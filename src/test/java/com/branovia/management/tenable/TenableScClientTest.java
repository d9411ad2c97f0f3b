package com.branovia.management.tenable;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.management.tenable.client.TenableScClient;
import com.branovia.management.tenable.entities.ITenableScResponseHandler;
import com.branovia.management.tenable.entities.TenableScConfig;
import com.branovia.management.tenable.entities.TenableScSimpleDto;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.properties.BranoviaProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

import stubs.tenablesc.TenableScStandIn;

/** The Tenable.sc client lists plugin families, pages through the asset analysis, and gives up after its retries. */
@SpringBootTest
@AutoConfigureMockMvc
class TenableScClientTest {

    @Autowired
    private TenableScClient client;
    @Autowired
    private BranoviaProperties properties;

    @Test
    void listsFamiliesAndPagesAssetsUntilTheLastRecord() throws Exception {
        int port = java.net.URI.create(properties.getTenableScHostname()).getPort();
        TenableScStandIn tenable = new TenableScStandIn(port, "branovia", "branovia");
        try {
            tenable.addRepository("1", "Servers");
            tenable.addFamily("41", "Windows : Microsoft Bulletins");
            tenable.addPlugin("10001", "KB10001: Security update", "41", 4, "CVE-2024-0001", "9.8");
            tenable.addPlugin("10002", "KB10002: Security update", "41", 2, "CVE-2024-0002", "5.0");
            // web01 carries both plugins, web02 one and db01 none, which gives the order the
            // "total" sort produces below; only web01 carries plugin 10001, so only its
            // severityCritical count is 1.
            tenable.addAsset("1", "10.0.0.1", "web01.example.test", "cpe:/o:microsoft:windows", 1, "10001", "10002");
            tenable.addAsset("1", "10.0.0.2", "web02.example.test", "cpe:/o:microsoft:windows", 1, "10002");
            tenable.addAsset("1", "10.0.0.3", "db01.example.test", "cpe:/o:microsoft:windows", 30);

            // setup must run before any request, since the host, keys and retry limit all come
            // from the config.
            client.setup(config(properties.getTenableScApiKey()));
            List<TenableScSimpleDto> families = client.getPluginsFamilies();
            assertThat(families).extracting(TenableScSimpleDto::getId, TenableScSimpleDto::getName)
                    .containsExactly(org.assertj.core.groups.Tuple.tuple("41", "Windows : Microsoft Bulletins"));

            // Two assets a page, the biggest total first; the handler stops at the last record
            List<String> ips = new ArrayList<>();
            // A one-element array lets the anonymous handler change the count, since a local
            // captured by it must be effectively final.
            int[] pages = {0};
            ObjectMapper mapper = new ObjectMapper();
            // Sort field "total", two assets a page, starting at offset 0; the handler's boolean
            // result tells the client whether to fetch the next page.
            client.postPageableAssets("total", 2, 0, new ITenableScResponseHandler() {
                @Override
                public boolean onSuccess(String body) throws BranoviaException {
                    pages[0]++;
                    JsonNode response;
                    try {
                        response = mapper.readTree(body).path("response");
                    } catch (IOException e) {
                        // onSuccess may only throw BranoviaException, so Jackson's IOException is
                        // wrapped.
                        throw new BranoviaException("Unreadable analysis page", e);
                    }
                    response.path("results").forEach(r -> ips.add(r.path("ip").asText() + "/" + r.path("severityCritical").asText()));
                    // With 3 records and pages of 2, the first page ends at offset 2 (2 < 3, so go
                    // on) and the second at 3 (3 < 3 is false, so stop), giving the two pages
                    // asserted below.
                    return response.path("endOffset").asInt() < response.path("totalRecords").asInt();
                }

                @Override
                public void onError() {
                    // Setting -1 makes any error fail the page-count assertion instead of leaving
                    // the count looking plausible.
                    pages[0] = -1;
                }
            });
            assertThat(pages[0]).isEqualTo(2);
            assertThat(ips).containsExactly("10.0.0.1/1", "10.0.0.2/0", "10.0.0.3/0");

            // A wrong key is refused on every retry, and the list comes back empty
            client.setup(config("wrong"));
            // Every request with the wrong key is refused; after its two retries the client
            // returns an empty list rather than throwing.
            assertThat(client.getPluginsFamilies()).isEmpty();
        } finally {
            client.setup(config(properties.getTenableScApiKey()));
            tenable.stop();
        }
    }

    /**
     * Builds the config from the application properties, varying only the access key, and allows
     * two retries.
     */
    private TenableScConfig config(String accessKey) {
        return new TenableScConfig().setTenableHostUrl(properties.getTenableScHostname()).setTenableApiKey(accessKey)
                .setTenableSecretKey(properties.getTenableScSecretKey()).setTenableMaxRetries(2);
    }
}
