/*
 * Exercises the patch-governance services inside the started Spring context: patch filters and who
 * may change them, auto remediation-plan rules, updates coming from endpoints and WSUS, scan-file
 * imports, and plan compliance reports. Fixtures are committed through TransactionTemplate blocks
 * and are not rolled back, so each name carries the random suffix s. The signed-in user is
 * switched with as(), which puts an AppUser made by user() into the security context; before that
 * only the mock user of @WithMockUser is present. The persisting helpers use the shared
 * EntityManager directly and so must be called inside an open transaction.
 */
package com.branovia.patchgovernance.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.management.patch.workflow.management.api.dtos.UsedByAutoRPRuleDto;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.model.AppUser;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.EndpointUpdatesDto;
import com.branovia.patchgovernance.dtos.WsusUpdateDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.AutoRPRule;
import com.branovia.patchgovernance.entities.ComplianceReport;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.CycleStep;
import com.branovia.patchgovernance.entities.CycleStepAction;
import com.branovia.patchgovernance.entities.EndpointUpdateFailureReason;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.OriginType;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationCycle;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.utils.Pair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Patch filters, auto remediation-plan rules, updates, vulnerability scan imports and plan
 * compliance, run through the started server's services against PostgreSQL.
 */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class PatchGovernanceServicesTest {

    @Autowired
    private PatchFilterService patchFilterService;
    @Autowired
    private AutoRPRuleService autoRPRuleService;
    @Autowired
    private UpdatesService updatesService;
    @Autowired
    private VulnerabilitiesParsersService parsersService;
    @Autowired
    private ComplianceReportService complianceReportService;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own
     * suffix.
     */
    private final String s = UUID.randomUUID().toString().substring(0, 8);

    @Test
    void patchFiltersKeepQueryErrorsAndOnlyManagersChangeThem() throws Exception {
        AppUser admin = user(true);
        AppUser other = user(false);
        // Only the mock user is present and no AppUser has been signed in yet, so creating a
        // filter is refused.
        assertThatThrownBy(() -> patchFilterService.create(filter("pf-nouser-" + s, "{}")))
                .isInstanceOf(PermissionException.class);

        as(admin);
        PatchFilter ok = patchFilterService.create(filter("pf-ok-" + s, "{\"category\":\"Security\"}"));
        // A query naming an unknown field is still saved, but marked invalid with one error whose
        // text names the field; a known field gives a valid filter.
        PatchFilter bad = patchFilterService.create(filter("pf-bad-" + s, "{\"noSuchField\":\"x\"}"));
        assertThat(ok.isValid()).isTrue();
        assertThat(bad.isValid()).isFalse();
        assertThat(bad.getErrors()).singleElement().satisfies(e -> assertThat(e.getError()).contains("noSuchField"));

        // Updating by id with a corrected query validates it again, so the stored filter turns
        // valid.
        PatchFilter fixed = patchFilterService.update(filter("pf-bad-" + s, "{\"severity\":\"CRITICAL\"}").setId(bad.getId()));
        assertThat(fixed.isValid()).isTrue();
        assertThat(patchFilterService.validateAndUpdate(fixed, true).isValid()).isTrue();

        // A non-admin user may read a filter made by the admin, but neither update nor delete it.
        as(other);
        assertThat(patchFilterService.read(ok.getId()).getName()).isEqualTo("pf-ok-" + s);
        assertThatThrownBy(() -> patchFilterService.update(filter("pf-ok-" + s, "{}").setId(ok.getId())))
                .isInstanceOf(PermissionException.class);
        assertThatThrownBy(() -> patchFilterService.delete(ok.getId())).isInstanceOf(PermissionException.class);

        as(admin);
        patchFilterService.delete(ok.getId());
        // Once the admin has deleted the filter, read returns null instead of throwing.
        assertThat(patchFilterService.read(ok.getId())).isNull();
    }

    @Test
    void patchFiltersNameTheComputerGroupsTheyQuery() throws Exception {
        as(user(true));
        // Ids are built from the suffix's hash: Math.abs of the hash modulo 1000 lies in 0 to 999,
        // so a remainder of -123 gives g1 = 900000123 and g2 = 900000124. The groups need not
        // exist, because only the filter's query names them.
        long g1 = 900_000_000L + Math.abs(s.hashCode() % 1000), g2 = g1 + 1;
        assertThat(patchFilterService.create(filter("pf-groups-" + s, "{\"computerGroupIds\":{\"$in\":[" + g1 + "," + g2 + "]}}"))
                .isValid()).isTrue();
        // Of the ids asked for, g2 and 1, only g2 is named by this filter, so its pair lists just
        // g2.
        List<Pair<String, List<Long>>> used = patchFilterService.getFilterNameToGroupIds(List.of(g2, 1L));
        assertThat(used).filteredOn(p -> p.getFirst().equals("pf-groups-" + s))
                .singleElement().satisfies(p -> assertThat(p.getSec()).containsExactly(g2));
        // An id that none of this run's filters names leaves all of them out of the result.
        assertThat(patchFilterService.getFilterNameToGroupIds(List.of(g1 + 5))).noneMatch(p -> p.getFirst().endsWith(s));
    }

    @Test
    void autoRemediationPlanRulesNeedAValidFilterAndAWorkflow() throws Exception {
        AppUser admin = user(true);
        as(admin);
        PatchFilter valid = patchFilterService.create(filter("ar-ok-" + s, "{\"category\":\"Security\"}"));
        PatchFilter invalid = patchFilterService.create(filter("ar-bad-" + s, "{\"nope\":1}"));
        // The workflow is persisted directly and committed, so the rules can refer to it.
        WorkFlow workFlow = tx.execute(t -> {
            WorkFlow wf = new WorkFlow();
            wf.setName("wf-" + s);
            em.persist(wf);
            return wf;
        });

        // Every rule is sent in with enabled TRUE; only the one with a valid filter and a workflow
        // stays enabled, and the other two are turned off.
        AutoRPRule kept = autoRPRuleService.create(rule("rule-ok-" + s, valid, workFlow));
        AutoRPRule disabled = autoRPRuleService.create(rule("rule-bad-" + s, invalid, workFlow));
        AutoRPRule noWorkflow = autoRPRuleService.create(rule("rule-nowf-" + s, valid, null));
        assertThat(kept.getEnabled()).isTrue();
        assertThat(disabled.getEnabled()).isFalse();
        assertThat(noWorkflow.getEnabled()).isFalse();
        // A second rule with a name already in use is refused with IllegalArgumentException.
        assertThatThrownBy(() -> autoRPRuleService.create(rule("rule-ok-" + s, valid, workFlow)))
                .isInstanceOf(IllegalArgumentException.class);

        // Both rules tied to the workflow are listed, enabled or not; the rule with no workflow is
        // absent.
        assertThat(autoRPRuleService.findAllByWorkflow(workFlow.getId())).extracting(UsedByAutoRPRuleDto::getName)
                .containsExactlyInAnyOrder("rule-ok-" + s, "rule-bad-" + s);

        as(user(false));
        // The result pairs the rules with a list of flags in the same order, so the flag of the
        // kept rule is found at its position in the first list.
        Pair<List<AutoRPRule>, List<Boolean>> scoped = autoRPRuleService.readAllScopedSorted();
        int index = scoped.getFirst().stream().map(AutoRPRule::getId).collect(Collectors.toList()).indexOf(kept.getId());
        assertThat(scoped.getSec().get(index)).isFalse();
        // A non-admin cannot delete the rule; the admin can, after which read returns null.
        assertThatThrownBy(() -> autoRPRuleService.delete(kept)).isInstanceOf(PermissionException.class);
        as(admin);
        autoRPRuleService.delete(kept);
        assertThat(autoRPRuleService.read(kept.getId())).isNull();
    }

    @Test
    void updatesFromEndpointsAndWsusGroupApprovals() {
        String uid = "upd-" + s;
        // One endpoint report carries an update id, an install id, a title, one KB article, a CVE
        // string mixing a well-formed name with junk, and a creation time in /Date(millis)/ form;
        // get(0) takes the single patch it yields.
        UpdatePatch patch = updatesService.updatePatchFromEndpoint(new EndpointUpdatesDto().setUpdateId(uid).setInstallId("inst1-" + s)
                .setTitle("Fix KB77" + s).setKBArticles(List.of("77" + s)).setCves("CVE-2024-1234, bogus")
                .setCreationTime("/Date(1700000000000)/"), OsName.ALL_WINDOWS, new HashMap<>()).get(0);
        // A second report with the same update id but another install id resolves to the same
        // patch.
        UpdatePatch again = updatesService.updatePatchFromEndpoint(new EndpointUpdatesDto().setUpdateId(uid).setInstallId("inst2-" + s),
                OsName.ALL_WINDOWS, new HashMap<>()).get(0);
        assertThat(again.getId()).isEqualTo(patch.getId());
        assertThat(updatesService.findByInstallId("inst2-" + s)).extracting(UpdatePatch::getId).containsExactly(patch.getId());
        assertThat(updatesService.findByKBArticleName("77" + s)).extracting(UpdatePatch::getId).containsExactly(patch.getId());
        assertThat(updatesService.readByTitleContaining("KB77" + s)).extracting(UpdatePatch::getId).containsExactly(patch.getId());
        // Read back in a transaction so lazy collections can load. A missing category falls back
        // to DEF_CATEGORY, the milliseconds become the creation time, only the well-formed CVE is
        // kept, both install ids are stored, and the patch is managed.
        tx.executeWithoutResult(t -> {
            UpdatePatch stored = em.find(UpdatePatch.class, patch.getId());
            assertThat(stored.getCategory()).isEqualTo(VulnerabilitiesParsersService.DEF_CATEGORY);
            assertThat(stored.getCreationTime().getTime()).isEqualTo(1700000000000L);
            assertThat(stored.getCves()).extracting("name").containsExactly("CVE-2024-1234");
            assertThat(stored.getInstallId()).hasSize(2);
            assertThat(stored.getManaged()).isTrue();
        });

        // Two internal groups are committed and only their ids are kept.
        List<Long> groups = tx.execute(t -> List.of(group("ga-" + s).getId(), group("gb-" + s).getId()));
        // Approved for installation in one group and declined in the other, the patch's status
        // becomes MIXED once updateApprovalStatus recalculates it; the call returns the patches it
        // touched.
        updatesService.changeOrCreateUpdateStatusPerGroup(List.of(groups.get(0)), patch.getId(), ApprovalStatus.APPROVED_INSTALL);
        updatesService.changeOrCreateUpdateStatusPerGroup(List.of(groups.get(1)), patch.getId(), ApprovalStatus.DECLINED);
        assertThat(updatesService.updateApprovalStatus()).extracting(UpdatePatch::getId).contains(patch.getId());
        assertThat(updatesService.readById(patch.getId()).getApprovalStatus()).isEqualTo(ApprovalStatus.MIXED);
        // Once the second group also approves installation, the recalculated status follows to
        // APPROVED_INSTALL.
        updatesService.changeOrCreateUpdateStatusPerGroup(List.of(groups.get(1)), patch.getId(), ApprovalStatus.APPROVED_INSTALL);
        updatesService.updateApprovalStatus();
        assertThat(updatesService.readById(patch.getId()).getApprovalStatus()).isEqualTo(ApprovalStatus.APPROVED_INSTALL);
    }

    @Test
    void wsusUpdatesOfAnOriginAndTheirSupersession() {
        // A WSUS origin is committed first, since each WSUS patch is stored under an origin.
        UpdateOrigin origin = tx.execute(t -> {
            UpdateOrigin o = new UpdateOrigin().setName("wsus-" + s).setType(OriginType.WSUS);
            em.persist(o);
            return o;
        });
        // The same map, from commons-lang3 and keyed by string, is passed to every call so that
        // patches stored earlier in the sync can be found by later calls and by the reference
        // step.
        HashMap<String, org.apache.commons.lang3.tuple.Pair<String, UpdatePatch>> byKey = new HashMap<>();
        // The old update names the new one as superseding it before the new one has been stored.
        WsusUpdateDto old = wsus("old-" + s, "Security Updates", List.of("new-" + s));
        updatesService.updatePatchFromWsus(origin, old, byKey);
        updatesService.updatePatchFromWsus(origin, wsus("new-" + s, null, null), byKey);
        // This runs only after both patches are stored, so the link from old to new can be
        // resolved.
        updatesService.setReferencesBetweenPatches(old, byKey);
        tx.executeWithoutResult(t -> {
            UpdatePatch stored = updatesService.readByUpdateUid("old-" + s);
            assertThat(stored.getSupersededBy()).extracting(UpdatePatch::getUpdateUid).containsExactly("new-" + s);
            assertThat(stored.getCategory()).isEqualTo("Security Updates");
            // The new update has no classification, so it gets DEF_CATEGORY, while the old one
            // keeps its WSUS classification.
            assertThat(updatesService.readByUpdateUid("new-" + s).getCategory()).isEqualTo(VulnerabilitiesParsersService.DEF_CATEGORY);
        });

        // Of this origin's patches, only the one whose uid is outside the list is deleted, so the
        // count is 1 and only the new patch survives.
        assertThat(updatesService.deleteByUidNotInAndOrigin(List.of("new-" + s), origin)).isEqualTo(1);
        assertThat(updatesService.readByUpdateUid("old-" + s)).isNull();
        assertThat(updatesService.readByUpdateUid("new-" + s)).isNotNull();
    }

    @Test
    void scanImportMapsAdvisoriesToKnownPatchesAndDropsWhatIsNoLongerReported() throws Exception {
        // The KB number is made from the suffix's hash: Math.abs of the hash modulo 8000000 lies
        // in 0 to 7999999, so the result lies between 1000000 and 8999999 and always has seven
        // digits. The OS name is null here.
        UpdatePatch known = updatesService.updatePatchFromEndpoint(new EndpointUpdatesDto().setUpdateId("known-" + s)
                .setTitle("Cumulative update").setKBArticles(List.of(String.valueOf(1_000_000 + Math.abs(s.hashCode() % 8_000_000)))),
                null, new HashMap<>()).get(0);
        // The KB text is read back as the service stored it, so the CSV names it exactly.
        String kb = tx.execute(t -> em.find(UpdatePatch.class, known.getId()).getKbArticles().get(0).getKbArticle());
        Long computerId = tx.execute(t -> {
            PgComputer c = new PgComputer().setUid("host-" + s).setFullDomainName("host-" + s + ".example.com").setIpAddress("10.9.0.5");
            em.persist(c);
            return c.getId();
        });
        String parser = "Scanner-" + s;
        // The CSV host name differs from the stored domain name in case, yet the row still reaches
        // the computer, whether matched by that name or by its IP address.
        String host = "host-" + s + ".EXAMPLE.com";
        // The first import holds two rows for the computer. The KB row maps to the known patch and
        // attaches the CVE to it; the vendor fix matches no patch and creates an unmanaged one.
        // Both statuses become VP_MISSING.
        Pair<Collection<PgComputer>, Exception> first = parsersService.parseFile(csv("IP Address,Host Name,Patch,CVE\n"
                + "10.9.0.5," + host + ",KB" + kb + ",CVE-2023-0001\n"
                + "10.9.0.5," + host + ",VENDOR-FIX-" + s + ",\n"), "csv", parser);
        // A successful import returns a null exception in the second half of the pair and the
        // affected computers in the first.
        assertThat(first.getSec()).isNull();
        assertThat(first.getFirst()).extracting(PgComputer::getId).containsExactly(computerId);
        assertThat(statuses(computerId)).containsOnlyKeys(known.getId(), updatesService.readByUpdateUid("VENDOR-FIX-" + s).getId())
                .allSatisfy((id, st) -> assertThat(st).isEqualTo(EndpointUpdateStatus.VP_MISSING));
        assertThat(updatesService.readByUpdateUid("VENDOR-FIX-" + s).getManaged()).isFalse();
        assertThat(updatesService.findByCVEName("CVE-2023-0001")).extracting(UpdatePatch::getId).contains(known.getId());

        // A second import from the same parser, with lower-case headers and no CVE column, reports
        // only the vendor fix, so the known patch's status is dropped.
        parsersService.parseFile(csv("ip,hostname,patch\n10.9.0.5,host-" + s + ",VENDOR-FIX-" + s + "\n"), "csv", parser);
        assertThat(statuses(computerId)).containsOnlyKeys(updatesService.readByUpdateUid("VENDOR-FIX-" + s).getId());

        // The origin is looked up with the same file name and parser that the imports used.
        UpdateOrigin origin = parsersService.getUpdateOrigin("scan.csv", false, parsersService.getVulnerabilityParserByName(parser));
        // Given a table and a foreign-key column, the call returns this origin's unmanaged patches
        // that no row of that table references. The vendor fix still has a status row, so none
        // come back, but no compliance row points to it.
        assertThat(updatesService.getUnmanagedDisconnectedPatchesByOriginAndFK(origin, new String[] {"PG_COMPUTER_UPDATE_STATUS", "UPDATE_ID"}))
                .isEmpty();
        assertThat(updatesService.getUnmanagedDisconnectedPatchesByOriginAndFK(origin, new String[] {"PG_COMPLIANCE_UPDATE_STATUS", "COMPLIANCE_ID"}))
                .extracting(UpdatePatch::getUpdateUid).containsExactly("VENDOR-FIX-" + s);
        // A table name holding a space and a semicolon is refused with IllegalArgumentException.
        assertThatThrownBy(() -> updatesService.getUnmanagedDisconnectedPatchesByOriginAndFK(origin, new String[] {"PG_UPDATE t;", "ID"}))
                .isInstanceOf(IllegalArgumentException.class);

        // A file with no patch column returns its exception inside the pair instead of throwing
        // it, and the one remaining status is left untouched.
        Pair<Collection<PgComputer>, Exception> bad = parsersService.parseFile(csv("ip,hostname\n1.2.3.4,x\n"), "csv", parser);
        assertThat(bad.getSec()).isInstanceOf(IllegalArgumentException.class);
        assertThat(statuses(computerId)).hasSize(1);
    }

    @Test
    void complianceCountsPlanActionsAndFollowsStatusChanges() throws Exception {
        // Computer c1 installs both patches approved for installation, one of them through a
        // superseding patch, and lacks the patch approved for removal. Computer c2 failed one
        // install, ignores another, and still has the patch approved for removal. The returned ids
        // are the plan, the failed status, the leftover status and c2.
        Long[] ids = tx.execute(t -> {
            ComputerGroup group = group("cg-" + s);
            PgComputer c1 = computer("c1-" + s, group);
            PgComputer c2 = computer("c2-" + s, group);
            RemediationCycle cycle = new RemediationCycle();
            em.persist(cycle);
            em.persist(new CycleStep().setCycle(cycle).setGroup(group).setAction(CycleStepAction.APPLY).setOrderNumber(1));
            RemediationPlan plan = new RemediationPlan().setName("rp-" + s).setRemediationCycle(cycle).setStatus(RemediationPlanStatus.IN_PROGRESS);
            em.persist(plan);
            UpdatePatch u1 = patch("u1-" + s), u2 = patch("u2-" + s), u3 = patch("u3-" + s);
            approve(plan, u1, ApprovalStatus.APPROVED_INSTALL);
            approve(plan, u2, ApprovalStatus.APPROVED_INSTALL);
            approve(plan, u3, ApprovalStatus.APPROVED_REMOVE);
            status(c1, u1, EndpointUpdateStatus.INSTALLED);
            status(c1, u2, EndpointUpdateStatus.SUPERSEDING_INSTALLED);
            status(c1, u3, EndpointUpdateStatus.MISSING);
            Long failed = status(c2, u1, EndpointUpdateStatus.MISSING).setFailure(EndpointUpdateFailureReason.INSTALL_FAILED).getId();
            status(c2, u2, EndpointUpdateStatus.IGNORED_MISSING);
            Long removeLeft = status(c2, u3, EndpointUpdateStatus.INSTALLED).getId();
            return new Long[] {plan.getId(), failed, removeLeft, c2.getId()};
        });
        // In a read-only transaction the report is computed but not stored, so its id stays null
        // while the counts are already filled in.
        TransactionTemplate readOnly = new TransactionTemplate(tx.getTransactionManager());
        readOnly.setReadOnly(true);
        ComplianceReport unsaved = readOnly.execute(t -> {
            try {
                return complianceReportService.getComplianceReport(ids[0], false);
            } catch (PermissionException e) {
                throw new IllegalStateException(e);
            }
        });
        assertThat(unsaved.getId()).isNull();
        assertThat(unsaved.getNonCompliantQty()).isEqualTo(1);

        ComplianceReport report = complianceReportService.getComplianceReport(ids[0], false);
        assertThat(report.getId()).isNotNull();
        // The counts trace as follows. c1's three actions are applied, so c1 is compliant. On c2
        // the failed install counts as failed, the leftover patch as not applied, and the ignored
        // status counts nowhere, giving 1, 1, 3, 1, 1, 0.
        assertThat(new int[] {report.getCompliantQty(), report.getNonCompliantQty(), report.getAppliedActions(),
                report.getNotAppliedActions(), report.getFailedActions(), report.getInProgressActions()})
                .containsExactly(1, 1, 3, 1, 1, 0);
        RemediationPlan plan = tx.execute(t -> em.find(RemediationPlan.class, ids[0]));
        // Only c2 still has unfinished actions, so it alone is listed.
        assertThat(complianceReportService.readNotUpdatedDevicesIds(plan)).containsExactly(ids[3]);
        assertThat(complianceReportService.resolveStatus(plan)).isEqualTo(RemediationPlanStatus.IN_PROGRESS);

        // The failed install is turned to INSTALLED through setNotFailedStatus, and the leftover
        // patch to MISSING, as its remove approval asks. Both entities are found in one
        // transaction and passed on together.
        List<ComputerUpdateStatus> changed = tx.execute(t -> new ArrayList<>(List.of(
                em.find(ComputerUpdateStatus.class, ids[1]).setNotFailedStatus(EndpointUpdateStatus.INSTALLED),
                em.find(ComputerUpdateStatus.class, ids[2]).setStatus(EndpointUpdateStatus.MISSING))));
        updatesService.updateComputerUpdateStatus(changed);
        report = complianceReportService.getComplianceReport(ids[0], false);
        // With both changes stored, c2 is compliant as well, since its ignored status does not
        // hold it back. That gives two compliant computers, 100 percent, and a COMPLETED plan.
        assertThat(report.getCompliantQty()).isEqualTo(2);
        assertThat(report.getCompletedPercents()).isEqualTo(100f);
        assertThat(complianceReportService.resolveStatus(plan)).isEqualTo(RemediationPlanStatus.COMPLETED);
    }

    /**
     * Maps each patch id to this computer's status for it; Collectors.toMap throws on a repeated
     * key, so two statuses for one patch would also fail the test.
     */
    private Map<Long, EndpointUpdateStatus> statuses(Long computerId) {
        return tx.execute(t -> updatesService.getUpdateStatuses(em.find(PgComputer.class, computerId)).stream()
                .collect(Collectors.toMap(cus -> cus.getUpdate().getId(), ComputerUpdateStatus::getStatus)));
    }

    private static WsusUpdateDto wsus(String id, String classification, List<String> supersededBy) {
        WsusUpdateDto dto = new WsusUpdateDto();
        dto.setUpdateId(id);
        // Revision number 1 is set on every DTO, alongside the id, title, classification and
        // supersession list.
        dto.setRevisionNumber(1);
        dto.setTitle("Update " + id);
        dto.setClassification(classification);
        dto.setSupersededBy(supersededBy);
        return dto;
    }

    private static MockMultipartFile csv(String content) {
        // The file name scan.csv is the one later used to look up the import's origin; the content
        // is encoded as UTF-8.
        return new MockMultipartFile("file", "scan.csv", "text/csv", content.getBytes(StandardCharsets.UTF_8));
    }

    private ComputerGroup group(String name) {
        ComputerGroup group = new ComputerGroup().setName(name).setUid(name).setSource(ComputerGroupSource.INTERNAL);
        em.persist(group);
        return group;
    }

    private PgComputer computer(String name, ComputerGroup group) {
        PgComputer computer = new PgComputer().setUid(name).setFullDomainName(name);
        em.persist(computer);
        // The flush writes the computer's row before its group membership is set.
        em.flush();
        computer.setGroups(List.of(group));
        return computer;
    }

    private UpdatePatch patch(String uid) {
        UpdatePatch patch = new UpdatePatch().setUpdateUid(uid).setTitle(uid);
        em.persist(patch);
        return patch;
    }

    private void approve(RemediationPlan plan, UpdatePatch patch, ApprovalStatus approval) {
        // Links a patch to the plan with the given approval; used, like the other persisting
        // helpers, inside an open transaction.
        em.persist(new RemediationPlanUpdateStatus().setRemediationPlan(plan).setUpdatePatch(patch).setApprovalStatus(approval));
    }

    private ComputerUpdateStatus status(PgComputer computer, UpdatePatch patch, EndpointUpdateStatus status) {
        ComputerUpdateStatus cus = new ComputerUpdateStatus().setComputer(computer).setUpdate(patch).setStatus(status);
        em.persist(cus);
        return cus;
    }

    private static PatchFilter filter(String name, String query) {
        return new PatchFilter().setName(name).setFilters(query);
    }

    private static AutoRPRule rule(String name, PatchFilter filter, WorkFlow workFlow) {
        // Every rule is sent with enabled TRUE, so any rule that comes back disabled was turned
        // off by the service.
        AutoRPRule rule = new AutoRPRule().setName(name).setPatchFilter(filter).setEnabled(Boolean.TRUE);
        if (workFlow != null) {
            rule.setWorkFlows(new ArrayList<>(List.of(workFlow)));
        }
        return rule;
    }

    private AppUser user(boolean admin) {
        return tx.execute(t -> {
            AppUser user = new AppUser();
            // Each user is committed in its own transaction, and a random UUID keeps the username
            // unique.
            user.setUsername((admin ? "admin-" : "user-") + UUID.randomUUID());
            user.setFirstName("Patch");
            user.setLastName("Governance");
            user.setAdmin(admin);
            user.setEnabled(true);
            em.persist(user);
            return user;
        });
    }

    private static void as(AppUser user) {
        // The current thread's authentication is replaced by a token whose principal is the
        // AppUser itself, with no credentials or authorities. As the tests show, that user's admin
        // flag decides who may change filters and rules.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, List.of()));
    }
}
