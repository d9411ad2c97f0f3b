/*
 * Runs the installation download endpoints against the full application context as a mock
 * signed-in user, writing real files into the folders named by the configured properties. Each
 * test creates uniquely named files and fetches their bodies and SHA-256 digests over MockMvc. It
 * deletes the files in a finally block, so the folders are left without them even when an
 * expectation fails. Digests are compared with a lowercase hex string computed locally from the
 * same text.
 */
package com.branovia.installations;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.properties.BranoviaProperties;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;

/** Installation downloads: connector installers and WSUS certificates with their SHA-256, a missing file, and a file name that climbs out of the folder. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class ConnectorAndCertificatesDownloadControllerTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Test
    void servesCertificatesWithTheirDigestsAndRefusesParentPaths() throws Exception {
        // createDirectories returns normally when the folder already exists, so the test works
        // whether or not an earlier run created it.
        Path folder = Files.createDirectories(Path.of(branoviaProperties.getWsusCertificatesPath()));
        // Random UUIDs keep these names from clashing with files already in the folder or with
        // files left by another run.
        String first = "first-" + UUID.randomUUID() + ".cer";
        String second = "second-" + UUID.randomUUID() + ".cer";
        Files.writeString(folder.resolve(first), "cert one");
        Files.writeString(folder.resolve(second), "cert two");
        try {
            mvc.perform(get("/install/wsus-certificate/body/" + first)).andExpect(status().isOk())
                    .andExpect(content().string("cert one"));
            mvc.perform(get("/install/wsus-certificate/body/" + second)).andExpect(content().string("cert two"));
            mvc.perform(get("/install/wsus-certificate/sha256/" + second)).andExpect(status().isOk())
                    .andExpect(content().string(sha256("cert two")));
            // A name containing the parent-directory dots is expected to give a server error
            // rather than file content.
            mvc.perform(get("/install/wsus-certificate/body/..cer")).andExpect(status().isInternalServerError());
        } finally {
            Files.delete(folder.resolve(first));
            Files.delete(folder.resolve(second));
        }
    }

    @Test
    void servesConnectorInstallersByNameAndFailsByPolicyWithoutAConnectorTool() throws Exception {
        // Same pattern for installers, using the binaries folder from the properties.
        Path folder = Files.createDirectories(Path.of(branoviaProperties.getBinariesPath()));
        String first = "connector-" + UUID.randomUUID() + "-win.msi";
        String second = "connector-" + UUID.randomUUID() + "-linux.sh";
        Files.writeString(folder.resolve(first), "installer one");
        Files.writeString(folder.resolve(second), "installer two");
        try {
            mvc.perform(get("/install/connector/bin/" + first)).andExpect(status().isOk())
                    .andExpect(content().string("installer one"));
            // The digest endpoint takes the target OS as a request parameter; LINUX is paired here
            // with the .sh installer.
            mvc.perform(get("/install/connector/sha256/" + second).param("os", "LINUX"))
                    .andExpect(status().isOk()).andExpect(content().string(sha256("installer two")));
            // The same name with a prefix was never written, so the lookup must answer 404 rather
            // than serve a different file.
            mvc.perform(get("/install/connector/bin/missing-" + first)).andExpect(status().isNotFound());
            // no installer here is of the top policy's connector (404), or no connector is known at all (500)
            mvc.perform(get("/install/connector/bin/by-policy"))
                    .andExpect(result -> assertThat(result.getResponse().getStatus()).isIn(404, 500));
        } finally {
            Files.delete(folder.resolve(first));
            Files.delete(folder.resolve(second));
        }
    }

    /**
     * Encodes the text as UTF-8, the charset Files.writeString used above, and formats each digest
     * byte as two lowercase hex digits. For example, byte 0x0a becomes "0a", so the 32-byte digest
     * yields a 64-character string.
     */
    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
