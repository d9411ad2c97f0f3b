/*
 * Checks the computer-group rules that WSUS synchronisation and smart groups rely on, through
 * PgComputerService, ComputerGroupsService and PgWsusServerService. The class is @Transactional,
 * so each test's data is rolled back when it ends, and em.flush() writes pending changes before a
 * service call queries them. Helpers create groups through the service and computers together with
 * their memberships, while status() persists an update status with an optional failure reason.
 * Other test classes commit data that stays, so queries over whole tables are checked with
 * contains where foreign rows could show up.
 */
package com.branovia.patchgovernance.services;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateFailureReason;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgWsusServer;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.collections4.CollectionUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.transaction.annotation.Transactional;

/** Rules of computer groups the WSUS and smart-group jobs rest on: group statuses, group choice, counters, WSUS targeting. */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
@Transactional
class PgComputerGroupRulesTest {

    @Autowired
    private PgComputerService computerService;

    @Autowired
    private ComputerGroupsService groupsService;

    @Autowired
    private PgWsusServerService wsusServerService;

    @PersistenceContext
    private EntityManager em;

    private ComputerGroup group(String name, ComputerGroupSource source, GroupStatus status) throws Exception {
        // Each group's uid is its name followed by "-uid".
        return groupsService.create(new ComputerGroup().setName(name).setUid(name + "-uid").setSource(source).setStatus(status));
    }

    private PgComputer computer(String uid, ComputerGroup... groups) {
        // The computer is created first, then given its groups and saved again; the computer
        // returned by update is the one the tests keep using.
        PgComputer computer = computerService.create(new PgComputer().setUid(uid).setFullDomainName(uid + ".test"));
        computer.addGroups(Arrays.asList(groups));
        return computerService.update(computer);
    }

    @Test
    void groupStatusesMoveOnlyFromTheGivenStatusAndOnlyForTheGivenComputers() throws Exception {
        ComputerGroup w1 = group("w1", ComputerGroupSource.WSUS, GroupStatus.READY);
        ComputerGroup w2 = group("w2", ComputerGroupSource.WSUS, GroupStatus.READY);
        PgComputer c1 = computer("c1", w1, w2);
        PgComputer c2 = computer("c2", w1);
        // c1 is synchronising in w1 and has failed in w2; c2 is synchronising in w1.
        c1.setComputerToGroupStatus(w1, GroupStatus.SYNCHRONIZING).setComputerToGroupStatus(w2, GroupStatus.SYNC_FAILED);
        c2.setComputerToGroupStatus(w1, GroupStatus.SYNCHRONIZING);
        em.flush();

        // Only memberships that are SYNCHRONIZING, and only those of c1, should move to READY.
        computerService.updateComputerGroupStatusByStatus(GroupStatus.SYNCHRONIZING, GroupStatus.READY, Collections.singletonList(c1.getId()));

        assertThat(c1.getComputerToGroupStatus(w1)).isEqualTo(GroupStatus.READY);
        assertThat(c1.getComputerToGroupStatus(w2)).isEqualTo(GroupStatus.SYNC_FAILED);
        // the overall status is the one of highest priority among the memberships
        assertThat(c1.getGroupStatus()).isEqualTo(GroupStatus.SYNC_FAILED);
        assertThat(c2.getComputerToGroupStatus(w1)).isEqualTo(GroupStatus.SYNCHRONIZING);
        // c2 alone is still synchronising, so exactly one computer is counted.
        assertThat(computerService.countComputersByGroupStatus(Collections.singletonList(GroupStatus.SYNCHRONIZING))).isEqualTo(1);
    }

    @Test
    void aComputerTakesTheSmartGroupsGroupOfItsSourceOrElseTheDefaultGroup() throws Exception {
        // The two groups share the smart group's name but differ in source and uid.
        ComputerGroup wsus = new ComputerGroup().setName("sg").setUid("sg-WSUS").setSource(ComputerGroupSource.WSUS).setStatus(GroupStatus.READY);
        ComputerGroup internal = new ComputerGroup().setName("sg").setUid("sg").setSource(ComputerGroupSource.INTERNAL).setStatus(GroupStatus.READY);
        SavedFilter smartGroup = new SavedFilter().setName("sg").addComputerGroup(wsus).addComputerGroup(internal);
        PgComputer computer = new PgComputer().setUid("c3");

        // A new computer with only a uid gets the smart group's INTERNAL group, which is also
        // added to its group list.
        assertThat(computerService.resolveGroupForComputer(computer, smartGroup, true)).isSameAs(internal);
        assertThat(computer.getGroups()).containsExactly(internal);

        // a smart group being deleted gives no group of its own
        smartGroup.setStatus(GroupStatus.DELETING);
        ComputerGroup fallback = computerService.resolveGroupForComputer(new PgComputer().setUid("c4"), smartGroup, true);
        assertThat(fallback.getName()).isEqualTo(ComputerGroup.DEFAULT_INTERNAL_GROUP_NAME);
        assertThat(fallback.getSource()).isEqualTo(ComputerGroupSource.INTERNAL);
        // the default group is created once and then reused
        assertThat(computerService.resolveGroupForComputer(new PgComputer().setUid("c5"), null, true).getId()).isEqualTo(fallback.getId());
    }

    @Test
    void countersSortStatusesIntoInstalledMissingAndFailedAndSkipIgnoredOnes() throws Exception {
        ComputerGroup group = group("counted", ComputerGroupSource.WSUS, GroupStatus.READY);
        ComputerGroup other = group("other", ComputerGroupSource.WSUS, GroupStatus.READY);
        PgComputer c1 = computer("k1", group);
        PgComputer c2 = computer("k2", group);
        PgComputer c3 = computer("k3", other);
        // The patches are persisted directly, since only their statuses matter here.
        UpdatePatch u1 = new UpdatePatch().setUpdateUid("u1");
        UpdatePatch u2 = new UpdatePatch().setUpdateUid("u2");
        em.persist(u1);
        em.persist(u2);
        // In group "counted", c1's install of u1 and c2's superseding install of u1 make INSTALLED
        // 2, c1's missing u2 with a failed install counts as FAILED 1, and c2's ignored u2 is
        // skipped, leaving MISSING 0. In "other", c3's missing u1 gives MISSING 1.
        status(c1, u1, EndpointUpdateStatus.INSTALLED, null);
        status(c1, u2, EndpointUpdateStatus.MISSING, EndpointUpdateFailureReason.INSTALL_FAILED);
        status(c2, u1, EndpointUpdateStatus.SUPERSEDING_INSTALLED, null);
        status(c2, u2, EndpointUpdateStatus.IGNORED_MISSING, null);
        status(c3, u1, EndpointUpdateStatus.MISSING, null);
        em.flush();

        Map<ComputerGroup, Map<EndpointUpdateStatus, Integer>> counters =
                groupsService.calculateGroupCountersForUpdates(Arrays.asList(u1, u2), null, Arrays.asList(group, other));

        assertThat(counters.get(group)).containsEntry(EndpointUpdateStatus.INSTALLED, 2)
                .containsEntry(EndpointUpdateStatus.FAILED, 1).containsEntry(EndpointUpdateStatus.MISSING, 0);
        assertThat(counters.get(other)).containsEntry(EndpointUpdateStatus.MISSING, 1).containsEntry(EndpointUpdateStatus.INSTALLED, 0);
    }

    @Test
    void equalGroupsAreFoundInSetsWhetherOrNotTheyHaveTheSameUid() {
        // a WSUS group made here has no uid until WSUS reports it back with one, under the same name
        ComputerGroup madeHere = new ComputerGroup().setName("wsus-made-here").setSource(ComputerGroupSource.WSUS).setStatus(GroupStatus.READY);
        ComputerGroup reported = new ComputerGroup().setName("wsus-made-here").setUid("6a1f0c2e").setSource(ComputerGroupSource.WSUS);
        assertThat(reported).isEqualTo(madeHere);
        // Subtracting one set from the other leaves nothing, so equals treats the two groups as
        // the same.
        assertThat(CollectionUtils.subtract(Collections.singleton(reported), Collections.singleton(madeHere))).isEmpty();
        // INTERNAL groups are the same group by name, whatever their uids
        ComputerGroup internal = new ComputerGroup().setName("internal-sg").setUid("internal-sg").setSource(ComputerGroupSource.INTERNAL);
        ComputerGroup sameName = new ComputerGroup().setName("internal-sg").setUid("internal-sg-2").setSource(ComputerGroupSource.INTERNAL);
        // A HashSet finds the group under another uid, so hashCode agrees with equals by name as
        // well.
        assertThat(new HashSet<>(Collections.singleton(internal))).contains(sameName);
    }

    private void status(PgComputer computer, UpdatePatch update, EndpointUpdateStatus value, EndpointUpdateFailureReason failure) {
        em.persist(new ComputerUpdateStatus().setComputer(computer).setUpdate(update).setStatus(value).setFailure(failure));
    }

    @Test
    void computersAreSearchedByNameAndGroupThroughTheQueryEngine() throws Exception {
        ComputerGroup group = group("searched", ComputerGroupSource.WSUS, GroupStatus.READY);
        PgComputer inGroup = computer("s1", group);
        computer("s2");
        em.flush();

        // A groupId filter returns only the computer in that group.
        assertThat(computerService.searchComputers(new JsonQuery(new Filter("{\"groupId\":{\"$eq\":" + group.getId() + "}}")), true)
                .getResults()).containsExactly(inGroup);
        // The computerName filter matches the full domain name, which the helper builds as uid
        // plus ".test".
        assertThat(computerService.searchComputers(new JsonQuery(new Filter("{\"computerName\":{\"$eq\":\"s2.test\"}}")), true)
                .getResults()).extracting(PgComputer::getUid).containsExactly("s2");
    }

    @Test
    void theMasterWsusServesComputersWithoutWsusUidAndAReplicaOnlyItsOwn() throws Exception {
        // The replica names the master as its parent WSUS server.
        PgWsusServer master = wsusServerService.create(new PgWsusServer().setUid("master").setFullDomainName("m.test"));
        PgWsusServer replica = wsusServerService.create(new PgWsusServer().setUid("replica").setFullDomainName("r.test").setParentWsus(master));
        PgComputer onPrimary = computer("p1");
        // A computer whose WSUS uid is NULL_WSUS_UID is counted with those that have none, so the
        // master serves it.
        PgComputer onNullUid = computerService.update(computer("p2").setWsusUid(PgComputer.NULL_WSUS_UID));
        PgComputer onReplica = computerService.update(computer("p3").setWsusUid("replica"));

        assertThat(wsusServerService.getWsusMaster()).isEqualTo(master);
        assertThat(wsusServerService.readReplicas()).containsExactly(replica);
        // other tests' committed computers (no WSUS uid) also target the master
        assertThat(computerService.getPgComputerIdsTargetingToPgWsusServerByWsusId(master.getId()))
                .contains(onPrimary.getId(), onNullUid.getId()).doesNotContain(onReplica.getId());
        assertThat(computerService.getPgComputerIdsTargetingToPgWsusServerByWsusId(replica.getId()))
                .containsExactly(onReplica.getId());
        // replicas no longer reported are removed, listed ones kept
        assertThat(wsusServerService.deleteByParentAndUuidNotIn(master, Collections.singletonList("replica"))).isZero();
        assertThat(wsusServerService.deleteByParentAndUuidNotIn(master, Collections.singletonList("other"))).isEqualTo(1);
    }
}
