/*
 * Tests of how ComputerUpdateStatusService turns update reports into ComputerUpdateStatus rows: a
 * WSUS server's list for a computer, and a single endpoint report made without WSUS. Each test
 * runs in a transaction that is rolled back afterwards, so fixed uids such as wsus-c1 can repeat
 * between runs. em.flush() pushes pending writes before statuses() reads them back.
 */
package com.branovia.patchgovernance.services.updates;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.patchgovernance.dtos.EndpointUpdatesDto;
import com.branovia.patchgovernance.dtos.wsus.WindowsComputerUpdateItem;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusSource;
import com.branovia.patchgovernance.entities.EndpointUpdateFailureReason;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.services.PgComputerService;

import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.transaction.annotation.Transactional;

/** Update statuses of a computer as a WSUS server reports them, and as the endpoint reports them without WSUS. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
@Transactional
class ComputerUpdateStatusServiceTest {

    @Autowired
    private ComputerUpdateStatusService service;

    @Autowired
    private PgComputerService computerService;

    @PersistenceContext
    private EntityManager em;

    private static WindowsComputerUpdateItem item(String updateId, String status) {
        WindowsComputerUpdateItem item = new WindowsComputerUpdateItem();
        item.setUpdateId(updateId);
        item.setStatus(status);
        return item;
    }

    /**
     * Sorted by update uid so list positions are stable; in the first test, index 1 is always
     * upd-b.
     */
    private List<ComputerUpdateStatus> statuses(PgComputer computer) {
        return em.createQuery("select s from ComputerUpdateStatus s where s.computer = :c order by s.update.updateUid", ComputerUpdateStatus.class)
                .setParameter("c", computer).getResultList();
    }

    @Test
    void wsusStatesMapToInstalledOrMissingAndFailuresKeepTheirReason() {
        PgComputer computer = computerService.create(new PgComputer().setUid("wsus-c1").setFullDomainName("wsus-c1.test"));
        // Only these four uids get an UpdatePatch row. The report's not-known update has none.
        for (String uid : Arrays.asList("upd-a", "upd-b", "upd-c", "upd-d")) {
            em.persist(new UpdatePatch().setUpdateUid(uid));
        }
        em.flush();

        // Installed and InstalledPendingReboot map to INSTALLED, and Failed maps to MISSING with
        // INSTALL_FAILED. NotApplicable and the update with no UpdatePatch row produce no row,
        // which leaves three rows.
        service.createWindowsWsusServerComputerUpdateStatuses(Arrays.asList(
                item("upd-a", "Installed"), item("upd-b", "Failed"), item("upd-c", "NotApplicable"),
                item("upd-d", "InstalledPendingReboot"), item("not-known", "NotInstalled")), computer);
        em.flush();

        List<ComputerUpdateStatus> statuses = statuses(computer);
        assertThat(statuses).extracting(s -> s.getUpdate().getUpdateUid()).containsExactly("upd-a", "upd-b", "upd-d");
        assertThat(statuses).extracting(ComputerUpdateStatus::getStatus)
                .containsExactly(EndpointUpdateStatus.INSTALLED, EndpointUpdateStatus.MISSING, EndpointUpdateStatus.INSTALLED);
        assertThat(statuses.get(1).getFailureReason()).isEqualTo(EndpointUpdateFailureReason.INSTALL_FAILED);
        assertThat(statuses).allMatch(s -> s.getSource() == ComputerUpdateStatusSource.WSUS);

        // a later report of the same update changes the one status and clears the failure
        service.createWindowsWsusServerComputerUpdateStatuses(Arrays.asList(item("upd-b", "Installed")), computer);
        em.flush();
        ComputerUpdateStatus updated = statuses(computer).get(1);
        assertThat(updated.getStatus()).isEqualTo(EndpointUpdateStatus.INSTALLED);
        assertThat(updated.getFailureReason()).isNull();
        assertThat(statuses(computer)).hasSize(3);
    }

    @Test
    void withoutWsusTheEndpointsInstalledFlagDecides() {
        PgComputer computer = computerService.create(new PgComputer().setUid("ep-c1").setFullDomainName("ep-c1.test"));
        UpdatePatch patch = new UpdatePatch().setUpdateUid("ep-upd");
        em.persist(patch);

        // installed=false gives MISSING, marked as coming from the endpoint, and the install id is
        // kept on the row.
        ComputerUpdateStatus missing = service.createWindowsWsuslessUpdateStatus(
                new EndpointUpdatesDto().setInstalled(false).setInstallId("inst-1"), computer, patch);
        assertThat(missing.getStatus()).isEqualTo(EndpointUpdateStatus.MISSING);
        assertThat(missing.getSource()).isEqualTo(ComputerUpdateStatusSource.ENDPOINT);
        assertThat(missing.getInstallId()).isEqualTo("inst-1");

        // Same computer and patch, so the existing row is updated in place with the same id. The
        // change to installed sets lastTimeInstallChanged.
        ComputerUpdateStatus installed = service.createWindowsWsuslessUpdateStatus(new EndpointUpdatesDto().setInstalled(true), computer, patch);
        assertThat(installed.getId()).isEqualTo(missing.getId());
        assertThat(installed.getStatus()).isEqualTo(EndpointUpdateStatus.INSTALLED);
        assertThat(installed.getLastTimeInstallChanged()).isNotNull();
    }
}
