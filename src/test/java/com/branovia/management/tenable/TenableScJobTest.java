package com.branovia.management.tenable;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.management.tenable.services.TenableScJob;
import com.branovia.properties.BranoviaProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.tenablesc.TenableScStandIn;

/**
 * A full Tenable.sc scan requested through the API imports the assets as computers and their
 * findings as patches; a computer's CSV report is made and downloaded, an unknown one refused;
 * the next full scan drops an asset that is gone.
 */
@SpringBootTest
@AutoConfigureMockMvc
class TenableScJobTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private TenableScJob job;
    @Autowired
    private BranoviaProperties properties;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    /** Asks for a full scan and waits until it is done; while the job's own schedule scans, the request is taken up when that scan ends. */
    private void fullScan(RequestPostProcessor admin) throws Exception {
        // The test accepts either 200 or 412, so it does not depend on whether a scheduled scan
        // happened to be running when the request arrived.
        int status = mvc.perform(get("/experimental/patch-governance/tenable.sc/full-scan").with(admin)).andReturn().getResponse().getStatus();
        assertThat(status).isIn(200, 412);
        // The flags are read from the unproxied target, because ReflectionTestUtils reads the
        // fields of the exact object it is given and a proxy's own fields do not hold the job's
        // state.
        Object target = AopTestUtils.getUltimateTargetObject(job);
        // At most 600 polls of 100 ms, so about a minute. The loop ends once neither flag is true.
        // If the limit is hit, it returns without failing, and the assertions that follow report
        // the problem.
        for (int i = 0; i < 600 && (Boolean.TRUE.equals(ReflectionTestUtils.getField(target, "scanRunning"))
                || Boolean.TRUE.equals(ReflectionTestUtils.getField(target, "shouldScheduleFullScan"))); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void fullScanImportsAssetsAndFindingsAndReportsAComputer() throws Exception {
        RequestPostProcessor admin = SignedInUsers.admin(tx, em);
        TenableScStandIn tenable = new TenableScStandIn(URI.create(properties.getTenableScHostname()).getPort(), "branovia", "branovia");
        // The queries match on dnsName, so the eight-character random suffix keeps these hosts
        // apart from rows left by earlier runs in the same database.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String web01 = "web01-" + suffix + ".example.test";
        String web02 = "web02-" + suffix + ".example.test";
        // The original product type is kept so the finally block can restore it on the properties
        // bean the other tests share.
        Object productType = ReflectionTestUtils.getField(properties, "productType");
        ReflectionTestUtils.setField(properties, "tenableScEnabled", "true");
        ReflectionTestUtils.setField(properties, "productType", "Server");
        try {
            tenable.addRepository("1", "Servers");
            tenable.addFamily("41", "Windows : Microsoft Bulletins");
            tenable.addPlugin("20001", "KB20001: Security update", "41", 4, "CVE-2024-2001", "9.8");
            tenable.addPlugin("20002", "KB20002: Security update", "41", 2, "CVE-2024-2002", "5.0");
            tenable.addAsset("1", "10.1.0.1", web01, "cpe:/o:microsoft:windows_server_2019", 1, "20001", "20002");
            tenable.addAsset("1", "10.1.0.2", web02, "cpe:/o:microsoft:windows_server_2019", 1, "20002");
            // Called after the properties are changed and before the scan, so the job's client is
            // set up with the values in force for this test.
            ReflectionTestUtils.invokeMethod(job, "initTenableScClientIfNeeded");

            fullScan(admin);

            // The expected update uids are the KB part of the plugin names: web01 carries both
            // plugins, web02 only 20002.
            assertThat(patchesOf(web01)).containsExactlyInAnyOrder("KB20001", "KB20002");
            assertThat(patchesOf(web02)).containsExactly("KB20002");

            // The computer created for web01 is reached through the TenableScAsset row that links
            // to it.
            Long computerId = tx.execute(t -> em.createQuery("select a.computer.id from TenableScAsset a where a.dnsName = :n", Long.class)
                    .setParameter("n", web01).getSingleResult());
            // The report request answers with JSON whose "name" is the key used to download the
            // file.
            String body = mvc.perform(get("/experimental/patch-governance/tenable.sc/computer-report/" + computerId).with(admin))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
            String name = new ObjectMapper().readTree(body).get("name").asText();
            assertThat(name).isNotBlank();
            byte[] zip = mvc.perform(get("/experimental/patch-governance/tenable.sc/computer-report/download/" + name).with(admin))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
            // A ZIP archive starts with the bytes "PK", so this checks that the download is a ZIP
            // file.
            assertThat(new String(zip, 0, 2)).isEqualTo("PK");

            // No computer has the id Long.MAX_VALUE, so the report request must be refused with
            // 400.
            mvc.perform(get("/experimental/patch-governance/tenable.sc/computer-report/" + Long.MAX_VALUE).with(admin))
                    .andExpect(status().isBadRequest());

            // The next full scan drops the asset Tenable.sc no longer holds, and keeps the other
            tenable.removeAsset("10.1.0.2");
            fullScan(admin);
            List<String> assets = tx.execute(t -> em.createQuery("select a.dnsName from TenableScAsset a where a.dnsName like :s", String.class)
                    .setParameter("s", "%" + suffix + "%").getResultList());
            // The like pattern catches every asset of this run, so a leftover web02 row would make
            // this fail.
            assertThat(assets).containsExactly(web01);
            assertThat(patchesOf(web01)).containsExactlyInAnyOrder("KB20001", "KB20002");
        } finally {
            // tenableScEnabled is set back to "false" as a fixed value, not to a saved original.
            ReflectionTestUtils.setField(properties, "tenableScEnabled", "false");
            ReflectionTestUtils.setField(properties, "productType", productType);
            tenable.stop();
        }
    }

    @Test
    void fullScanReadsTheAssetPagesAfterAnAssetOfAnUnknownOs() throws Exception {
        RequestPostProcessor admin = SignedInUsers.admin(tx, em);
        TenableScStandIn tenable = new TenableScStandIn(URI.create(properties.getTenableScHostname()).getPort(), "branovia", "branovia");
        String web03 = "web03-" + UUID.randomUUID().toString().substring(0, 8) + ".example.test";
        Object productType = ReflectionTestUtils.getField(properties, "productType");
        Object pageSize = ReflectionTestUtils.getField(properties, "tenableScPageSize");
        ReflectionTestUtils.setField(properties, "tenableScEnabled", "true");
        ReflectionTestUtils.setField(properties, "productType", "Server");
        // With a page size of "1", each asset sits on a page of its own. web03 is then only
        // imported if the job moves on to page two after the unknown-OS asset on page one.
        ReflectionTestUtils.setField(properties, "tenableScPageSize", "1");
        try {
            tenable.addRepository("1", "Servers");
            tenable.addFamily("41", "Windows : Microsoft Bulletins");
            tenable.addPlugin("20003", "KB20003: Security update", "41", 4, "CVE-2024-2003", "9.8");
            tenable.addPlugin("20004", "KB20004: Security update", "41", 2, "CVE-2024-2004", "5.0");
            // The asset with more findings comes first, on a page of its own
            tenable.addAsset("1", "10.1.0.4", "other-" + web03, "cpe:/o:acme:unknown_os", 1, "20003", "20004");
            tenable.addAsset("1", "10.1.0.3", web03, "cpe:/o:microsoft:windows_server_2019", 1, "20003");
            ReflectionTestUtils.invokeMethod(job, "initTenableScClientIfNeeded");

            fullScan(admin);

            // web03 carries only plugin 20003; finding KB20003 here proves the page after the
            // unknown-OS asset was read.
            assertThat(patchesOf(web03)).containsExactly("KB20003");
        } finally {
            // The page size is restored before the client is initialised again, so the
            // re-initialisation picks up the normal page size for later tests.
            ReflectionTestUtils.setField(properties, "tenableScPageSize", pageSize);
            ReflectionTestUtils.invokeMethod(job, "initTenableScClientIfNeeded");
            ReflectionTestUtils.setField(properties, "tenableScEnabled", "false");
            ReflectionTestUtils.setField(properties, "productType", productType);
            tenable.stop();
        }
    }

    /**
     * Joins each update status to the asset sharing its computer and returns the update uids
     * recorded for the computer behind the given DNS name.
     */
    private List<String> patchesOf(String dnsName) {
        return tx.execute(t -> em.createQuery("select s.update.updateUid from ComputerUpdateStatus s, TenableScAsset a "
                + "where a.computer = s.computer and a.dnsName = :n", String.class).setParameter("n", dnsName).getResultList());
    }
}
