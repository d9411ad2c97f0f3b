/*
 * Tests the zipped CSV report of servers in a maintenance window, built end to end through the
 * REST endpoints. The first test commits an admin and creates a window whose description holds a
 * comma and quotes. It then creates two computers (one without an IP), assigns both to the window
 * through a uid query, downloads the report and checks every CSV line. The second test calls
 * ReportUtil.createCSV directly for two users in a row and checks that the first file still holds
 * its own user's header line.
 */
package com.branovia.reports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.management.maintenancewindow.dtos.ServerMaintenanceWindowReportDto;
import com.branovia.model.AppUser;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.services.PgComputerService;
import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The bean-mapped CSV report kind, reached through the endpoints' maintenance-window report: the user
 * line, then the named columns in their positions and one row per selected computer, sent zipped.
 */
@SpringBootTest
@AutoConfigureMockMvc
class MaintenanceWindowsReportTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private PgComputerService computers;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;
    @Autowired
    private ReportUtil reports;

    @Test
    void theReportListsTheComputersOfAWindowUnderTheUsersLine() throws Exception {
        String s = UUID.randomUUID().toString().substring(0, 8);
        // The user is committed so the HTTP requests below, which run outside this transaction,
        // can load it.
        AppUser admin = tx.execute(t -> {
            AppUser u = new AppUser();
            u.setUsername("mwr-" + s);
            u.setFirstName("Report");
            u.setLastName("Admin");
            u.setAdmin(true);
            u.setEnabled(true);
            em.persist(u);
            return u;
        });
        RequestPostProcessor user = authentication(new UsernamePasswordAuthenticationToken(admin, null, admin.getAuthorities()));
        // Through the Java and JSON escaping, the stored description is: nightly, "quoted".
        String created = mvc.perform(post("/experimental/patch-governance/maintenance-windows").with(csrf()).with(user)
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"mwr-" + s + "\",\"description\":\"nightly, \\\"quoted\\\"\",\"timezone\":\"UTC\"}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        // JsonPath can return an Integer or a Long depending on the size of the value, so the id
        // is read through Number.
        long window = ((Number) JsonPath.read(created, "$.id")).longValue();
        computers.create(new PgComputer().setUid("mwr1-" + s).setEndpointName("mwr1-" + s).setIpAddress("10.1.0.1"));
        computers.create(new PgComputer().setUid("mwr2-" + s).setEndpointName("mwr2-" + s));
        // The query is a JSON document sent as a string inside the JSON body, which is why its
        // quotes are escaped twice. It selects both computers by uid.
        mvc.perform(post("/experimental/patch-governance/servers-maintenance-windows").with(csrf()).with(user)
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"maintenanceWindowId\":" + window + ",\"action\":\"ASSIGN\",\"query\":\"{\\\"uid\\\":{\\\"$in\\\":[\\\"mwr1-"
                                + s + "\\\",\\\"mwr2-" + s + "\\\"]}}\"}"))
                .andExpect(status().isOk());

        MockHttpServletResponse response = mvc.perform(get("/experimental/patch-governance/servers-maintenance-windows/report")
                        .with(user).param("query", "{\"maintenanceWindowId\":" + window + "}"))
                .andExpect(status().isOk()).andReturn().getResponse();
        assertThat(response.getHeader("Content-Disposition")).startsWith("attachment; filename=Endpoints_Maintenance_Report-").endsWith(".zip");
        byte[] zip = response.getContentAsByteArray();
        String csv;
        // The archive is expected to hold the CSV as its first entry; only that entry is read.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            assertThat(entry.getName()).startsWith("Endpoints_Maintenance_Report-").endsWith(".csv");
            csv = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The split accepts both \n and \r\n. String.split drops trailing empty strings, so a
        // final line break adds no element. The expected lines show that every field is quoted,
        // that embedded quotes are doubled, that a missing IP gives an empty field, and that mwr2
        // is listed before mwr1.
        assertThat(csv.split("\\r?\\n")).containsExactly(
                "Generated by the user mwr-" + s + " with administrator privileges",
                "",
                "\"Endpoint Name\",\"Endpoint IPs\",\"Endpoint Group\",\"Maintenance Name\",\"Description\",\"Next Slot Start\","
                        + "\"Next Slot End\",\"Timezone\",\"Tags\"",
                "\"mwr2-" + s + "\",\"\",\"\",\"mwr-" + s + "\",\"nightly, \"\"quoted\"\"\",\"\",\"\",\"UTC\",\"\"",
                "\"mwr1-" + s + "\",\"10.1.0.1\",\"\",\"mwr-" + s + "\",\"nightly, \"\"quoted\"\"\",\"\",\"\",\"UTC\",\"\"");
    }

    @Test
    void reportsOfTwoUsersInOneMinuteKeepTheirOwnFiles() throws Exception {
        String s = UUID.randomUUID().toString().substring(0, 8);
        List<File> files = new ArrayList<>();
        try {
            for (String name : List.of("mwr-a-" + s, "mwr-b-" + s)) {
                AppUser u = new AppUser();
                u.setUsername(name);
                u.setAdmin(true);
                // The users are not persisted; createCSV reads the current user from this thread's
                // security context for the header line.
                SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(u, null));
                // No rows are passed, so the file holds only the user line and the header.
                files.add(reports.createCSV(List.of(), "Endpoints_Maintenance_Report", ServerMaintenanceWindowReportDto.class));
            }
            // The first file is read after the second one has been written, so this fails if user
            // b's report replaced user a's file.
            assertThat(Files.readString(files.get(0).toPath())).startsWith("Generated by the user mwr-a-" + s + " ");
        } finally {
            // The context is cleared and both files are deleted in finally, so a failed assertion
            // leaves no user and no files behind; deleteQuietly does not throw for files that are
            // already gone.
            SecurityContextHolder.clearContext();
            files.forEach(FileUtils::deleteQuietly);
        }
    }
}
