/*
 * Runs the Nexpose job directly against a NexposeStandIn listening on the configured Nexpose port.
 * It checks that assets become computers whose update statuses carry KB ids taken from their
 * vulnerabilities' mskb references. A report is then requested over one computer through the REST
 * API, completed by the monitor run and downloaded as CSV. Flags changed by reflection are
 * restored in finally. Two smaller tests read and delete saved NexposeReport rows through the
 * service.
 */
package com.branovia.management.nexpose;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.management.nexpose.entities.NexposeReport;
import com.branovia.management.nexpose.entities.NexposeReportStatus;
import com.branovia.management.nexpose.services.NexposeJob;
import com.branovia.management.nexpose.services.NexposeReportService;
import com.branovia.properties.BranoviaProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.nexpose.NexposeStandIn;

/**
 * The Nexpose job imports the console's assets as computers and their vulnerabilities as
 * patches; a report is generated over a computer, followed by the monitor and downloaded; a
 * request without computers is refused.
 */
@SpringBootTest
@AutoConfigureMockMvc
class NexposeJobTest {

    @Autowired
    private MockMvc mvc;
    /**
     * Called directly instead of waiting for its schedule, so each step finishes before the next
     * assertion.
     */
    @Autowired
    private NexposeJob job;
    @Autowired
    private NexposeReportService reports;
    @Autowired
    private BranoviaProperties properties;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    @Test
    void importsAssetsAndMakesAReportOverAComputer() throws Exception {
        // The NexposeStandIn opens on the port of nexposeHostUrl, so the job's client reaches it
        // without further configuration.
        NexposeStandIn nexpose = new NexposeStandIn(URI.create(properties.getNexposeHostUrl()).getPort(), "branovia", "branovia");
        RequestPostProcessor admin = SignedInUsers.admin(tx, em);
        // Keeps asset ids and host names apart from earlier runs. For example, base 123456789
        // gives asset ids 123456790 and 123456791.
        long base = System.nanoTime() % 1_000_000_000L;
        // Saved so that finally can put back the value replaced by "Server" below.
        Object productType = ReflectionTestUtils.getField(properties, "productType");
        ReflectionTestUtils.setField(properties, "nexposeEnable", "true");
        ReflectionTestUtils.setField(properties, "productType", "Server");
        // Private methods are not reachable through a Spring proxy, so the target object is
        // unwrapped before invokeMethod is used.
        NexposeJob target = AopTestUtils.getTargetObject(job);
        try {
            // The mskb references become the patch ids KB3001 and KB3002 asserted below.
            nexpose.addVulnerability("msft-cve-2024-3001", "Windows update", "Critical", true, "mskb:3001", "cve:CVE-2024-3001");
            nexpose.addVulnerability("msft-cve-2024-3002", "Office update", "Severe", false, "mskb:3002");
            // Asset 1 carries both vulnerabilities and asset 2 only the second, which gives the
            // differing patch lists checked at 261 and 262.
            nexpose.addAsset(base + 1, "10.2.0.1", "app01-" + base + ".example.test", "Microsoft Windows Server 2019", "x86_64",
                    "msft-cve-2024-3001", "msft-cve-2024-3002");
            nexpose.addAsset(base + 2, "10.2.0.2", "app02-" + base + ".example.test", "Microsoft Windows Server 2019", "x86_64",
                    "msft-cve-2024-3002");
            nexpose.addReport(7, "Patch governance", "csv-export");
            // Initialises the client now that nexposeEnable is true, before the import below runs.
            ReflectionTestUtils.invokeMethod(target, "initNexposeClientIfNeeded");

            job.runReferenceVulnerabilitiesUpdate();
            assertThat(patchesOfAsset(base + 1)).containsExactlyInAnyOrder("KB3001", "KB3002");
            assertThat(patchesOfAsset(base + 2)).containsExactly("KB3002");

            // getSingleResult requires exactly one computer with this asset id, which the
            // run-unique base provides.
            Long computerId = tx.execute(t -> em.createQuery("select c.id from PgComputer c where c.assetId = :a", Long.class)
                    .setParameter("a", base + 1).getSingleResult());
            // An empty ids list must give 400 before any report is created.
            mvc.perform(post("/experimental/patch-governance/reports").with(admin).with(csrf())
                    .contentType(MediaType.APPLICATION_JSON).content("{\"ids\":[]}")).andExpect(status().isBadRequest());
            String created = mvc.perform(post("/experimental/patch-governance/reports").with(admin).with(csrf())
                    .contentType(MediaType.APPLICATION_JSON).content("{\"ids\":[" + computerId + "]}"))
                    .andExpect(status().isCreated()).andExpect(jsonPath("$.status").value("RUNNING"))
                    .andReturn().getResponse().getContentAsString();
            // The report id is taken from the JSON body of the 201 response.
            long reportId = new ObjectMapper().readTree(created).get("id").asLong();

            // One monitor run must move the report from RUNNING to COMPLETE.
            job.runReportMonitor();
            mvc.perform(get("/experimental/patch-governance/reports/" + reportId).with(admin))
                    .andExpect(status().isOk()).andExpect(jsonPath("$.status").value("COMPLETE"));
            String csv = mvc.perform(get("/experimental/patch-governance/reports/" + reportId + "/download").with(admin))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
            // Only the requested computer's host name may appear in the CSV.
            assertThat(csv).contains("app01-" + base).doesNotContain("app02-" + base);
        } finally {
            ReflectionTestUtils.setField(properties, "nexposeEnable", "false");
            ReflectionTestUtils.setField(properties, "productType", productType);
            nexpose.stop();
        }
    }

    @Test
    void aReportIsReadByItsName() {
        // nanoTime in the file name keeps readByName matching only this row.
        String name = "report-" + System.nanoTime() + ".csv";
        NexposeReport report = new NexposeReport();
        report.setFileName(name);
        report.setStatus(NexposeReportStatus.COMPLETE);
        long id = reports.save(report).getId();
        try {
            assertThat(reports.readByName(name).getId()).isEqualTo(id);
        } finally {
            // Removes the row in its own transaction, so no saved report outlives the test.
            tx.executeWithoutResult(t -> em.remove(em.find(NexposeReport.class, id)));
        }
    }

    @Test
    void aReportWhoseDownloadFailedIsDeleted() {
        NexposeReport report = new NexposeReport();
        report.setStatus(NexposeReportStatus.FAILED);
        long id = reports.save(report).getId();

        // After delete, readById must return null for the same id.
        reports.delete(id);
        assertThat(reports.readById(id)).isNull();
    }

    /**
     * Returns the updateUid of every ComputerUpdateStatus row whose computer has the given asset
     * id, for example ["KB3001", "KB3002"].
     */
    private List<String> patchesOfAsset(long assetId) {
        return tx.execute(t -> em.createQuery("select s.update.updateUid from ComputerUpdateStatus s where s.computer.assetId = :a",
                String.class).setParameter("a", assetId).getResultList());
    }
}
