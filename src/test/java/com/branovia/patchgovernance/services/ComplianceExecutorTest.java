/*
 * Checks the scheduled compliance job end to end, called directly with no signed-in user, as its
 * schedule would run it. One committed transaction stores two patches, a kept computer and a
 * computer marked deleted, and their per-update statuses. After the job runs, separate
 * transactions read back the compliance rows. The kept computer must end with one ALL row counting
 * one installed and one not-installed update, and the deleted computer with none.
 */
package com.branovia.patchgovernance.services;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.ComputerComplianceType;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The scheduled computer compliance job, run as its schedule runs it (no signed-in user): every
 * computer not deleted gets its overall compliance row from its update statuses.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ComplianceExecutorTest {

    @Autowired
    private ComplianceExecutor complianceExecutor;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    @Test
    void theScheduledJobCalculatesTheComplianceOfComputersNotDeleted() {
        // Eight random characters make this run's uids and titles distinct, since the fixture is
        // committed and stays in the shared database.
        String s = UUID.randomUUID().toString().substring(0, 8);
        // The fixture is committed in its own transaction so the job, which opens its own, can see
        // it; only the two ids are carried out.
        Long[] ids = tx.execute(t -> {
            UpdatePatch u1 = new UpdatePatch().setUpdateUid("cx1-" + s).setTitle("cx1 " + s);
            UpdatePatch u2 = new UpdatePatch().setUpdateUid("cx2-" + s).setTitle("cx2 " + s);
            em.persist(u1);
            em.persist(u2);
            PgComputer kept = new PgComputer().setUid("cx-kept-" + s).setEndpointName("cx-kept-" + s);
            // This computer is marked deleted yet still gets a MISSING status, so an empty result
            // below shows it was skipped for the flag and not for lack of statuses.
            PgComputer deleted = new PgComputer().setUid("cx-del-" + s).setEndpointName("cx-del-" + s).setDeleted(true);
            em.persist(kept);
            em.persist(deleted);
            // The INSTALLED status here and the MISSING one on the next line give the expected
            // counts of one installed and one not installed.
            em.persist(new ComputerUpdateStatus().setComputer(kept).setUpdate(u1).setStatus(EndpointUpdateStatus.INSTALLED));
            em.persist(new ComputerUpdateStatus().setComputer(kept).setUpdate(u2).setStatus(EndpointUpdateStatus.MISSING));
            em.persist(new ComputerUpdateStatus().setComputer(deleted).setUpdate(u2).setStatus(EndpointUpdateStatus.MISSING));
            return new Long[] {kept.getId(), deleted.getId()};
        });

        complianceExecutor.calculateCompliance();

        // singleElement fails unless the job wrote exactly one row for the kept computer.
        assertThat(rows(ids[0])).singleElement().satisfies(cc -> {
            assertThat(cc.getType()).isEqualTo(ComputerComplianceType.ALL);
            assertThat(cc.getInstalledCount()).isEqualTo(1);
            assertThat(cc.getNotInstalledCount()).isEqualTo(1);
        });
        assertThat(rows(ids[1])).isEmpty();
    }

    /**
     * Each read runs in a new transaction, so it sees what the job committed.
     */
    private List<ComputerCompliance> rows(Long computerId) {
        return tx.execute(t -> em.createQuery("select cc from ComputerCompliance cc where cc.computer.id = :id", ComputerCompliance.class)
                .setParameter("id", computerId).getResultList());
    }
}
