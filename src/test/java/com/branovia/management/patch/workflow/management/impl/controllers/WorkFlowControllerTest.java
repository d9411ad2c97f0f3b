/*
 * Drives the workflow endpoints with a saved admin as the authentication principal, checking
 * create, list and delete, and refusal of duplicate and blank names. Deleting a workflow must move
 * only the cycle steps that used it to the default workflow. Fixtures are built and committed with
 * TransactionTemplate before the MockMvc requests read them. The last test recreates the default
 * Linux workflow inside a transaction that it rolls back, so the built-in workflows stay
 * unchanged.
 */
package com.branovia.management.patch.workflow.management.impl.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.SignedInUsers;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.event.AsyncContext;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.management.patch.workflow.management.api.services.WorkFlowService;
import com.branovia.model.AppUser;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.CycleStep;
import com.branovia.patchgovernance.entities.CycleStepAction;
import com.branovia.patchgovernance.entities.RemediationCycle;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;

import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.transaction.support.TransactionTemplate;

/** /experimental/patch-governance/workflows creates, lists and deletes workflows; names must be set and unique. */
@SpringBootTest
@AutoConfigureMockMvc
class WorkFlowControllerTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;
    @Autowired
    private WorkFlowService wfService;
    /**
     * Lets the service call at 442 run as the system user instead of a request user.
     */
    @Autowired
    private AsyncContext asyncContext;

    /**
     * Inserts the name without escaping, so names must not contain quotes. Both task orders are
     * empty strings.
     */
    private static String workflow(String name) {
        return "{\"name\":\"" + name + "\",\"description\":\"d\",\"osName\":\"ALL_WINDOWS\",\"prePatchingTasksOrder\":\"\","
                + "\"postPatchingTasksOrder\":\"\"}";
    }

    @Test
    void workflowsAreCreatedListedAndDeletedAndNamesAreChecked() throws Exception {
        String s = UUID.randomUUID().toString().substring(0, 8);
        AppUser admin = SignedInUsers.savedAdmin(tx, em);
        // The AppUser entity itself becomes the principal, with no authorities. The createdBy
        // field asserted below is expected to be filled from it.
        RequestPostProcessor user = authentication(new UsernamePasswordAuthenticationToken(admin, null, List.of()));

        for (String name : List.of("wf-a-" + s, "wf-b-" + s)) {
            mvc.perform(post("/experimental/patch-governance/workflows").with(csrf()).with(user)
                            .contentType(MediaType.APPLICATION_JSON).content(workflow(name)))
                    .andExpect(status().isCreated())
                    .andExpect(jsonPath("$.osName").value("ALL_WINDOWS"))
                    .andExpect(jsonPath("$.createdBy").isNotEmpty());
        }
        // Posting an existing name again must give 400.
        mvc.perform(post("/experimental/patch-governance/workflows").with(csrf()).with(user)
                        .contentType(MediaType.APPLICATION_JSON).content(workflow("wf-a-" + s)))
                .andExpect(status().isBadRequest());
        // A name of one space must also give 400, so names made only of whitespace are refused,
        // not just empty ones.
        mvc.perform(post("/experimental/patch-governance/workflows").with(csrf()).with(user)
                        .contentType(MediaType.APPLICATION_JSON).content(workflow(" ")))
                .andExpect(status().isBadRequest());

        String list = mvc.perform(get("/experimental/patch-governance/workflows").with(user))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.name == 'wf-b-" + s + "')]").isNotEmpty())
                .andReturn().getResponse().getContentAsString();
        // Picks the ids of list entries named wf-a; JsonPath yields them as Integers, and the
        // first is the one deleted next.
        List<Integer> ids = com.jayway.jsonpath.JsonPath.read(list, "$[?(@.name == 'wf-a-" + s + "')].id");

        mvc.perform(delete("/experimental/patch-governance/workflows/" + ids.get(0)).with(csrf()).with(user))
                .andExpect(status().isOk());
        mvc.perform(get("/experimental/patch-governance/workflows").with(user))
                .andExpect(jsonPath("$[?(@.name == 'wf-a-" + s + "')]").isEmpty());
    }
    @Test
    void deletingAWorkflowMovesOnlyItsOwnStepsToTheDefault() throws Exception {
        String s = UUID.randomUUID().toString().substring(0, 8);
        AppUser admin = SignedInUsers.savedAdmin(tx, em);
        RequestPostProcessor user = authentication(new UsernamePasswordAuthenticationToken(admin, null, List.of()));
        // Commits two workflows, a cycle with one step per workflow, and a plan on that cycle. It
        // returns their ids in the order gone, kept, first step, second step.
        Long[] ids = tx.execute(t -> {
            WorkFlow gone = windowsWorkflow("wf-gone-" + s), kept = windowsWorkflow("wf-kept-" + s);
            RemediationCycle cycle = new RemediationCycle();
            em.persist(cycle);
            CycleStep first = new CycleStep().setCycle(cycle).setWorkFlow(gone).setAction(CycleStepAction.APPLY).setOrderNumber(1);
            CycleStep second = new CycleStep().setCycle(cycle).setWorkFlow(kept).setAction(CycleStepAction.APPLY).setOrderNumber(2);
            em.persist(first);
            em.persist(second);
            em.persist(new RemediationPlan().setName("rp-" + s).setRemediationCycle(cycle).setStatus(RemediationPlanStatus.COMPLETED));
            return new Long[] {gone.getId(), kept.getId(), first.getId(), second.getId()};
        });

        // Deletes only the "gone" workflow, which is used by the first step.
        mvc.perform(delete("/experimental/patch-governance/workflows/" + ids[0]).with(csrf()).with(user))
                .andExpect(status().isOk());
        // Reads in a fresh transaction, so the steps are loaded from the state the delete
        // committed.
        tx.execute(t -> {
            // The step that used the deleted workflow must now point to a default workflow.
            assertThat(em.find(CycleStep.class, ids[2]).getWorkFlow().isDefault()).isTrue();
            // The step that used the kept workflow must still point to it.
            assertThat(em.find(CycleStep.class, ids[3]).getWorkFlow().getId()).isEqualTo(ids[1]);
            return null;
        });
    }

    @Test
    void aNewDefaultLinuxWorkflowKeepsItsRebootTask() {
        tx.execute(t -> {
            // Set the built-in Linux workflows aside, so the default is created anew; rolled back below
            em.createQuery("update WorkFlow w set w.isDefault = false, w.name = concat(w.name, :suffix) where w.osName = :os "
                    + "and (w.isDefault = true or lower(w.name) = lower(:name))").setParameter("suffix", "-old")
                    .setParameter("name", "Patch Linux with Reboot if needed").setParameter("os", OsName.ALL_LINUX).executeUpdate();
            // With the old Linux default renamed and unflagged, this call has to create a new
            // default Linux workflow.
            asyncContext.runAsSystemUser(wfService::createDefaultWorkflowIfAbsent);
            // getSingleResult requires exactly one default Linux workflow after creation.
            WorkFlow linux = em.createQuery("select w from WorkFlow w where w.osName = :os and w.isDefault = true", WorkFlow.class)
                    .setParameter("os", OsName.ALL_LINUX).getSingleResult();
            assertThat(linux.getPostPatchingTasksOrdered()).extracting(AutomationTask::getName)
                    .containsExactly("Check if Linux Reboot is Required and Reboot if Needed");
            // Rolls back the rename and the newly created workflow together.
            t.setRollbackOnly();
            return null;
        });
    }

    /**
     * Persists in the caller's transaction; it must be called inside tx.execute.
     */
    private WorkFlow windowsWorkflow(String name) {
        WorkFlow wf = new WorkFlow().setOsName(OsName.ALL_WINDOWS);
        wf.setName(name);
        em.persist(wf);
        return wf;
    }
}
