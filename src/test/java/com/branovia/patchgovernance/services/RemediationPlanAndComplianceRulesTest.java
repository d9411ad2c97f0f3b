/*
 * Integration tests that drive the remediation and compliance services, and two web endpoints,
 * against the started application and its database. Each test builds its own rows inside
 * TransactionTemplate callbacks and commits them. It then calls the services outside those
 * callbacks and reads the results back in fresh transactions. data() and computer() supply the
 * shared fixture, while scored() and complianceRows() support the scored compliance test. Plan
 * state counts are compared against values read before the test acts, because other plans may
 * already be stored.
 */
package com.branovia.patchgovernance.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.model.AppUser;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.RemediationPlanComputerComplianceDataDto;
import com.branovia.patchgovernance.entities.CVE;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.ComputerComplianceType;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComputerSuspension;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.CycleStep;
import com.branovia.patchgovernance.entities.CycleStepAction;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.entities.EndpointUpdateFailureReason;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationCycle;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.entities.SuspensionType;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Remediation plan status counters (per plan state, and per smart group of a plan through the
 * smart-group endpoint) and the compliance calculation, run through the started server against
 * PostgreSQL.
 */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class RemediationPlanAndComplianceRulesTest {

    @Autowired
    private RemediationService remediationService;
    @Autowired
    private ComputerComplianceService complianceService;
    @Autowired
    private PatchFilterService patchFilterService;
    @Autowired
    private MockMvc mvc;
    @Autowired
    private TransactionTemplate tx;
    /**
     * Shared EntityManager that is only used inside tx callbacks here, where a transaction is
     * bound to the thread.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Random eight-character suffix added to every name and uid, so rows left by earlier runs or
     * other tests do not clash with these. JUnit's default per-method lifecycle creates a new
     * instance, and so a new suffix, for each test.
     */
    private final String s = UUID.randomUUID().toString().substring(0, 8);

    /** Group with two computers; c1 has u1 installed and misses u2, c2 failed u1 and misses u2. */
    private Object[] data() {
        // The returned array has a fixed order that callers index and cast: group, workflow, the
        // list of u1 and u2, then c1 and c2. c1 has u1 installed and u2 missing. c2 has both
        // missing, and its u1 row also carries INSTALL_FAILED.
        return tx.execute(t -> {
            ComputerGroup g = new ComputerGroup().setName("g-" + s).setUid("g-" + s).setSource(ComputerGroupSource.INTERNAL);
            em.persist(g);
            WorkFlow wf = new WorkFlow();
            wf.setName("wf-" + s);
            wf.setOsName(OsName.ALL_WINDOWS);
            wf.setPrePatchingTasksOrder("");
            wf.setPostPatchingTasksOrder("");
            em.persist(wf);
            UpdatePatch u1 = new UpdatePatch().setUpdateUid("u1-" + s).setTitle("U1 " + s);
            UpdatePatch u2 = new UpdatePatch().setUpdateUid("u2-" + s).setTitle("U2 " + s);
            em.persist(u1);
            em.persist(u2);
            // Both computers join the one group, so configuring a plan with this group covers
            // both.
            PgComputer c1 = computer("c1-" + s, g);
            PgComputer c2 = computer("c2-" + s, g);
            em.persist(new ComputerUpdateStatus().setComputer(c1).setUpdate(u1).setStatus(EndpointUpdateStatus.INSTALLED));
            em.persist(new ComputerUpdateStatus().setComputer(c1).setUpdate(u2).setStatus(EndpointUpdateStatus.MISSING));
            // c2's u1 row is MISSING with INSTALL_FAILED. The tests below expect this to be
            // reported as failed rather than as plain missing.
            em.persist(new ComputerUpdateStatus().setComputer(c2).setUpdate(u1).setStatus(EndpointUpdateStatus.MISSING)
                    .setFailure(EndpointUpdateFailureReason.INSTALL_FAILED));
            em.persist(new ComputerUpdateStatus().setComputer(c2).setUpdate(u2).setStatus(EndpointUpdateStatus.MISSING));
            return new Object[]{g, wf, List.of(u1, u2), c1, c2};
        });
    }

    /**
     * Must run inside a transaction. It flushes after persisting and again after addGroup, so both
     * the computer row and its group membership are written before the caller adds update statuses
     * for it.
     */
    private PgComputer computer(String name, ComputerGroup g) {
        PgComputer c = new PgComputer().setUid(name).setEndpointName(name).setOsName(OsName.ALL_WINDOWS);
        em.persist(c);
        em.flush();
        c.addGroup(g);
        em.flush();
        return c;
    }

    /**
     * A new plan starts in PENDING_CONFIGURATION, and activating it before configuration throws.
     * Filling the matrix with the group, both updates and the workflow moves it to NEW. Activation
     * then moves it to ITSM_APPROVED: the new count drops back to its baseline and the pending
     * count rises by one.
     */
    @Test
    @SuppressWarnings("unchecked")
    void planMovesFromMissingConfigurationToApprovedAndCountsByState() throws Exception {
        Object[] d = data();
        // Baselines taken before this test creates anything; the later checks are relative to
        // these two values.
        long newBefore = remediationService.getRemediationPlanStateCount(null).getNewRp();
        long pendingBefore = remediationService.getRemediationPlanStateCount(null).getPendingRp();

        RemediationPlan rp = remediationService.createRemediationPlan(new RemediationPlan().setName("rp-" + s));
        assertThat(rp.getStatus()).isEqualTo(RemediationPlanStatus.PENDING_CONFIGURATION);
        // Same suffix with only the prefix in upper case. For this to throw, the service must
        // compare plan names without regard to letter case.
        assertThatThrownBy(() -> remediationService.createRemediationPlan(new RemediationPlan().setName("RP-" + s)))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("already exists");
        // rp has no matrix yet, so activation is expected to fail with IllegalStateException.
        assertThatThrownBy(() -> remediationService.activatePlan(rp)).isInstanceOf(IllegalStateException.class);

        // Group, updates and workflow come from the fixture array by position. The last argument
        // is passed as null.
        remediationService.fillRemediationPlanMatrix(rp, List.of((ComputerGroup) d[0]), (List<UpdatePatch>) d[2],
                List.of((WorkFlow) d[1]), null);
        // Re-read through the service so the check sees the stored status after configuration.
        RemediationPlan configured = remediationService.read(rp.getId());
        assertThat(configured.getStatus()).isEqualTo(RemediationPlanStatus.NEW);
        assertThat(remediationService.getRemediationPlanStateCount(null).getNewRp()).isEqualTo(newBefore + 1);
        // With the plan now NEW, the workflow counts as used by an active plan, so NEW is one of
        // the states the service treats as active.
        assertThat(remediationService.checkIfWorkflowUsedByActiveRemediationPlan((WorkFlow) d[1])).isTrue();

        // Keyed by computer name. Collectors.toMap throws on a duplicate key, so this also
        // requires each computer to appear once.
        Map<String, RemediationPlanComputerComplianceDataDto> byName = remediationService
                .getRemediationPlanComputerComplianceDataHolders(configured).stream()
                .collect(Collectors.toMap(RemediationPlanComputerComplianceDataDto::getComputerName, c -> c));
        // c1, with one installed and one missing update, comes out MISSING with 1 installed. c2,
        // with u1 failed and u2 missing, comes out FAILED with 1 failed, so the failure decides
        // c2's status over its plain missing update.
        assertThat(byName.get("c1-" + s).getStatus()).isEqualTo(EndpointUpdateStatus.MISSING);
        assertThat(byName.get("c1-" + s).getInstalledUpdates()).isEqualTo(1);
        assertThat(byName.get("c2-" + s).getStatus()).isEqualTo(EndpointUpdateStatus.FAILED);
        assertThat(byName.get("c2-" + s).getFailedUpdates()).isEqualTo(1);

        remediationService.activatePlan(configured);
        // Activating a NEW plan gives ITSM_APPROVED, which the state count reports under
        // pendingRp.
        assertThat(remediationService.read(rp.getId()).getStatus()).isEqualTo(RemediationPlanStatus.ITSM_APPROVED);
        assertThat(remediationService.getRemediationPlanStateCount(null).getNewRp()).isEqualTo(newBefore);
        assertThat(remediationService.getRemediationPlanStateCount(null).getPendingRp()).isEqualTo(pendingBefore + 1);
    }

    /**
     * c2 is calculated twice, yet the query still finds exactly two ALL rows for the two
     * computers, so recalculating replaces a computer's row rather than adding one. c2's failed u1
     * counts only as failed, not also as not installed: 0 installed, 1 not installed (u2), 1
     * failed.
     */
    @Test
    void complianceCountsInstalledMissingAndFailedUpdatesPerComputer() {
        Object[] d = data();
        PgComputer c1 = (PgComputer) d[3], c2 = (PgComputer) d[4];
        complianceService.calculateCompliance(c1.getId());
        complianceService.calculateCompliance(c2.getId());
        complianceService.calculateCompliance(c2.getId());

        // join fetch loads each row's computer inside the transaction, so getEndpointName can be
        // called after tx.execute returns.
        List<ComputerCompliance> rows = tx.execute(t -> em.createQuery("select cc from ComputerCompliance cc join fetch cc.computer "
                + "where cc.computer.id in :ids and cc.type = :all", ComputerCompliance.class)
                .setParameter("ids", List.of(c1.getId(), c2.getId())).setParameter("all", ComputerComplianceType.ALL).getResultList());
        Map<String, ComputerCompliance> byName = rows.stream().collect(Collectors.toMap(cc -> cc.getComputer().getEndpointName(), cc -> cc));
        assertThat(rows).hasSize(2);
        assertThat(byName.get("c1-" + s).getInstalledCount()).isEqualTo(1);
        assertThat(byName.get("c1-" + s).getNotInstalledCount()).isEqualTo(1);
        assertThat(byName.get("c1-" + s).getFailedCount()).isZero();
        assertThat(byName.get("c2-" + s).getInstalledCount()).isZero();
        assertThat(byName.get("c2-" + s).getNotInstalledCount()).isEqualTo(1);
        assertThat(byName.get("c2-" + s).getFailedCount()).isEqualTo(1);
    }

    /**
     * A computer belongs to the group of the APPLY step in an IN_PROGRESS plan's cycle, and that
     * plan approves only the installed and missing updates. The computer reports four updates:
     * installed, limited (IGNORED_MISSING), missing (VP_MISSING) and failed (MISSING with
     * INSTALL_FAILED). It also has a suspension that is active now.
     */
    @Test
    void complianceCountsLimitedAndFailedUpdatesScoresWhatIsOpenAndKeepsARowPerRunningPlan() {
        Long[] ids = tx.execute(t -> {
            ComputerGroup g = new ComputerGroup().setName("cc-" + s).setUid("cc-" + s).setSource(ComputerGroupSource.INTERNAL);
            em.persist(g);
            RemediationCycle cycle = new RemediationCycle();
            em.persist(cycle);
            em.persist(new CycleStep().setCycle(cycle).setGroup(g).setAction(CycleStepAction.APPLY).setOrderNumber(1));
            RemediationPlan plan = new RemediationPlan().setName("cc-" + s).setRemediationCycle(cycle).setStatus(RemediationPlanStatus.IN_PROGRESS);
            em.persist(plan);
            // Scores are stored as integers, and the cvss assertions expect them in tenths: 81 is
            // read as 8.1 and 75 as 7.5.
            UpdatePatch installed = scored("cc1-" + s, 95), limited = scored("cc2-" + s, 90), missing = scored("cc3-" + s, 75),
                    failed = scored("cc4-" + s, 81);
            // Only installed and missing are approved in the plan; limited and failed appear only
            // in the ALL row.
            em.persist(new RemediationPlanUpdateStatus().setRemediationPlan(plan).setUpdatePatch(installed).setApprovalStatus(ApprovalStatus.APPROVED_INSTALL));
            em.persist(new RemediationPlanUpdateStatus().setRemediationPlan(plan).setUpdatePatch(missing).setApprovalStatus(ApprovalStatus.APPROVED_INSTALL));
            PgComputer c = computer("cc-c-" + s, g);
            em.persist(new ComputerUpdateStatus().setComputer(c).setUpdate(installed).setStatus(EndpointUpdateStatus.INSTALLED));
            em.persist(new ComputerUpdateStatus().setComputer(c).setUpdate(limited).setStatus(EndpointUpdateStatus.IGNORED_MISSING));
            em.persist(new ComputerUpdateStatus().setComputer(c).setUpdate(missing).setStatus(EndpointUpdateStatus.VP_MISSING));
            em.persist(new ComputerUpdateStatus().setComputer(c).setUpdate(failed).setStatus(EndpointUpdateStatus.MISSING)
                    .setFailure(EndpointUpdateFailureReason.INSTALL_FAILED));
            // The window runs from one minute before now (60,000 ms) to one hour after (3,600,000
            // ms), so it covers the moment calculateCompliance runs.
            ComputerSuspension suspension = new ComputerSuspension().setType(SuspensionType.BETWEEN_DATES)
                    .setFromDate(new Date(System.currentTimeMillis() - 60_000)).setToDate(new Date(System.currentTimeMillis() + 3_600_000))
                    .setComputer(c);
            em.persist(suspension);
            return new Long[] {c.getId(), plan.getId()};
        });
        complianceService.calculateCompliance(ids[0]);

        Map<ComputerComplianceType, ComputerCompliance> rows = complianceRows(ids[0]);
        // Exactly two rows are expected: ALL over every update, and RP for the one running plan.
        assertThat(rows).containsOnlyKeys(ComputerComplianceType.ALL, ComputerComplianceType.RP);
        ComputerCompliance all = rows.get(ComputerComplianceType.ALL);
        // One of each in the ALL row: installed cc1, not installed cc3, limited cc2, failed cc4,
        // and the active suspension counted as 1.
        assertThat(new int[] {all.getInstalledCount(), all.getNotInstalledCount(), all.getNotInstalledLimitedCount(), all.getFailedCount(),
                all.getSuspension()}).containsExactly(1, 1, 1, 1, 1);
        // the highest score among the updates still to install: the failed one, not the installed or limited ones
        assertThat(all.getCvss()).isEqualTo(8.1f);
        // The RP row is linked to this plan and counts only its two approved updates: cc1
        // installed, cc3 not installed, no failures. Its cvss of 7.5 is cc3's score, the only open
        // update in the plan.
        ComputerCompliance plan = rows.get(ComputerComplianceType.RP);
        assertThat(plan.getRemediationPlan().getId()).isEqualTo(ids[1]);
        assertThat(new int[] {plan.getInstalledCount(), plan.getNotInstalledCount(), plan.getFailedCount()}).containsExactly(1, 1, 0);
        assertThat(plan.getCvss()).isEqualTo(7.5f);

        // a completed plan no longer keeps a row
        tx.executeWithoutResult(t -> em.find(RemediationPlan.class, ids[1]).setStatus(RemediationPlanStatus.COMPLETED));
        // Runs after the COMPLETED status has committed in its own transaction, so the service
        // reads the plan in that state.
        complianceService.calculateCompliance(ids[0]);
        assertThat(complianceRows(ids[0])).containsOnlyKeys(ComputerComplianceType.ALL);
    }

    /**
     * Must be called inside a transaction. Only the patch is persisted here; the CVE is attached
     * through addCve with its back reference set to the patch.
     */
    private UpdatePatch scored(String uid, int score) {
        UpdatePatch patch = new UpdatePatch().setUpdateUid(uid).setTitle(uid);
        patch.addCve(new CVE().setName("CVE-" + uid).setScore(score).setUpdate(patch));
        em.persist(patch);
        return patch;
    }

    /**
     * Keyed by type, and toMap throws on a duplicate key, so this also requires at most one row of
     * each type per computer. left join fetch loads the plan of an RP row and leaves it null for
     * the ALL row.
     */
    private Map<ComputerComplianceType, ComputerCompliance> complianceRows(Long computerId) {
        return tx.execute(t -> em.createQuery("select cc from ComputerCompliance cc left join fetch cc.remediationPlan where cc.computer.id = :id",
                        ComputerCompliance.class).setParameter("id", computerId).getResultList().stream()
                .collect(Collectors.toMap(ComputerCompliance::getType, cc -> cc)));
    }

    /**
     * A GLOBAL saved filter acts as the smart group; its rule names a computer that does not
     * exist, and the plan's group is attached to it directly. Without limitation the counts are:
     * installed 2 (c1's u1 and c2's superseding-installed u1), failed 1 (c1's u2), and pending 1
     * (c2's u2). c1's third update is not in the plan and is not counted.
     */
    @Test
    void theSmartGroupsOfAPlanCountItsUpdatesAndNameTheRulesLimitingThem() throws Exception {
        AppUser admin = SignedInUsers.savedAdmin(tx, em);
        Long[] ids = tx.execute(t -> {
            // The smart group's filter matches no computer by name; its link to g comes only from
            // addComputerGroup.
            SavedFilter smartGroup = new SavedFilter().setName("rpc-sg-" + s).setFilter("{\"name\":{\"$eq\":\"rpc-none-" + s + "\"}}")
                    .setType(SavedFilterType.GLOBAL).setCreator(em.find(AppUser.class, admin.getId()));
            ComputerGroup g = new ComputerGroup().setName("rpc-sg-" + s).setUid("rpc-sg-" + s).setSource(ComputerGroupSource.INTERNAL);
            smartGroup.addComputerGroup(g);
            em.persist(smartGroup);
            em.persist(g);
            RemediationCycle cycle = new RemediationCycle();
            em.persist(cycle);
            em.persist(new CycleStep().setCycle(cycle).setGroup(g).setAction(CycleStepAction.APPLY).setOrderNumber(1));
            RemediationPlan plan = new RemediationPlan().setName("rpc-" + s).setRemediationCycle(cycle).setStatus(RemediationPlanStatus.NEW);
            em.persist(plan);
            UpdatePatch u1 = new UpdatePatch().setUpdateUid("rpc1-" + s).setTitle("rpc1 " + s);
            UpdatePatch u2 = new UpdatePatch().setUpdateUid("rpc2-" + s).setTitle("rpc2 " + s);
            UpdatePatch other = new UpdatePatch().setUpdateUid("rpc3-" + s).setTitle("rpc3 " + s);
            em.persist(u1);
            em.persist(u2);
            em.persist(other);
            em.persist(new RemediationPlanUpdateStatus().setRemediationPlan(plan).setUpdatePatch(u1).setApprovalStatus(ApprovalStatus.APPROVED_INSTALL));
            em.persist(new RemediationPlanUpdateStatus().setRemediationPlan(plan).setUpdatePatch(u2).setApprovalStatus(ApprovalStatus.APPROVED_INSTALL));
            PgComputer c1 = computer("rpc-c1-" + s, g);
            PgComputer c2 = computer("rpc-c2-" + s, g);
            em.persist(new ComputerUpdateStatus().setComputer(c1).setUpdate(u1).setStatus(EndpointUpdateStatus.INSTALLED));
            em.persist(new ComputerUpdateStatus().setComputer(c1).setUpdate(u2).setStatus(EndpointUpdateStatus.MISSING)
                    .setFailure(EndpointUpdateFailureReason.INSTALL_FAILED));
            em.persist(new ComputerUpdateStatus().setComputer(c1).setUpdate(other).setStatus(EndpointUpdateStatus.MISSING));
            // SUPERSEDING_INSTALLED is expected to count as installed in the plan counters, giving
            // 2 installed together with c1's u1.
            em.persist(new ComputerUpdateStatus().setComputer(c2).setUpdate(u1).setStatus(EndpointUpdateStatus.SUPERSEDING_INSTALLED));
            em.persist(new ComputerUpdateStatus().setComputer(c2).setUpdate(u2).setStatus(EndpointUpdateStatus.MISSING));
            return new Long[] {plan.getId(), smartGroup.getId()};
        });
        // Requests authenticate as the saved admin entity through this post-processor rather than
        // as the class-level mock user.
        RequestPostProcessor user = authentication(new UsernamePasswordAuthenticationToken(admin, null, List.of()));
        String groups = "/experimental/patch-governance/computer-groups";

        // forPlanOnly limits the list to the plan's single smart group, so only one entry is
        // returned.
        mvc.perform(get(groups).with(user).param("planId", ids[0].toString()).param("forPlanOnly", "true"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(1))
                .andExpect(jsonPath("$[0].counters.installedCount").value(2))
                .andExpect(jsonPath("$[0].counters.failedCount").value(1))
                .andExpect(jsonPath("$[0].counters.pendingCount").value(1))
                .andExpect(jsonPath("$[0].counters.inProgressCount").value(0))
                .andExpect(jsonPath("$[0].limitationRules").doesNotExist());

        // a rule limiting the second update over the group takes its missing (also failed) statuses out of the counters
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(admin, null, List.of()));
        PatchFilter filter;
        try {
            // The filter selects the plan's second update by its uid.
            filter = patchFilterService.create(new PatchFilter().setName("rpc-f-" + s).setFilters("{\"updateUid\":\"rpc2-" + s + "\"}"));
        } finally {
            SecurityContextHolder.clearContext();
        }
        // The enabled rule ties the smart group, by id, to the new patch filter. csrf() adds a
        // token for this POST.
        mvc.perform(post("/experimental/patch-governance/patch-limitation/rules").with(csrf()).with(user)
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"rpc-r-" + s + "\",\"enabled\":true,\"smartGroups\":[{\"id\":" + ids[1] + "}],"
                                + "\"patchFilters\":[{\"id\":" + filter.getId() + "}]}"))
                .andExpect(status().isCreated());
        // With patchLim set, u2 is limited on both computers, so c1's failed u2 and c2's pending
        // u2 both drop to 0. Installed stays at 2, and the response names the limiting rule.
        mvc.perform(get(groups).with(user).param("planId", ids[0].toString()).param("forPlanOnly", "true").param("patchLim", "true"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].counters.installedCount").value(2))
                .andExpect(jsonPath("$[0].counters.failedCount").value(0))
                .andExpect(jsonPath("$[0].counters.pendingCount").value(0))
                .andExpect(jsonPath("$[0].limitationRules[0].name").value("rpc-r-" + s));
    }
}
