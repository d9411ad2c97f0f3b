/*
 * Read queries over ComputerUpdateStatus. The three data queries return flat Object[] rows built
 * by joining a computer's group memberships, and the plan-based queries reach updates through
 * RemediationPlanUpdateStatus rows.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.model.ComputerGroup;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Update statuses of computers. The Object[] rows of the data queries hold computer id, update id,
 * group id, status and failure reason.
 */
public interface ComputerUpdateStatusRepository extends JpaRepository<ComputerUpdateStatus, Long> {

    List<ComputerUpdateStatus> findByComputer(PgComputer computer);

    List<ComputerUpdateStatus> findByComputerAndUpdate(PgComputer computer, UpdatePatch update);

    /**
     * The join over c.groups gives one row per matching membership, so a computer in two of the
     * requested groups repeats each status. A null deleted flag counts as not deleted.
     */
    @Query("select c.id, s.update.id, cg.group.id, s.status, s.failureReason from ComputerUpdateStatus s join s.computer c"
            + " join c.groups cg where s.update in :updates and cg.group in :groups and (c.deleted = false or c.deleted is null)")
    List<Object[]> findStatusDataByUpdatesAndGroups(@Param("updates") Collection<UpdatePatch> updates,
            @Param("groups") Collection<ComputerGroup> groups);

    /**
     * RemediationPlanUpdateStatus is joined in the where clause, which limits statuses to the
     * updates listed for the plan; the other filters match findStatusDataByUpdatesAndGroups.
     */
    @Query("select c.id, s.update.id, cg.group.id, s.status, s.failureReason from ComputerUpdateStatus s join s.computer c"
            + " join c.groups cg, RemediationPlanUpdateStatus rps where rps.remediationPlan.id = :rpId and rps.updatePatch = s.update"
            + " and cg.group in :groups and (c.deleted = false or c.deleted is null)")
    List<Object[]> findStatusDataByPlanAndGroups(@Param("rpId") Long remediationPlanId,
            @Param("groups") Collection<ComputerGroup> groups);

    /**
     * Unlike the interface comment, these rows hold status id, computer id, endpoint name, status
     * and failure reason. A computer in several of the groups repeats its rows.
     */
    @Query("select s.id, c.id, c.endpointName, s.status, s.failureReason from ComputerUpdateStatus s join s.computer c join c.groups cg"
            + " where cg.group.id in :groupIds and (c.deleted = false or c.deleted is null)")
    List<Object[]> findComplianceDataByGroupIds(@Param("groupIds") Collection<Long> groupIds);

    /**
     * There is no deleted filter here, so soft-deleted computers that have a status for a plan
     * update are returned too.
     */
    @Query("select distinct s.computer.id from ComputerUpdateStatus s, RemediationPlanUpdateStatus rps"
            + " where rps.remediationPlan.id in :rpIds and rps.updatePatch = s.update")
    List<Long> findComputerIdsByRemediationPlanIds(@Param("rpIds") Collection<Long> remediationPlanIds);
}
