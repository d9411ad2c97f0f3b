/*
 * Seeds the per-OS default patch workflows as soon as Spring builds this bean. It does this by
 * calling createDefaultWorkflowIfAbsent through the async context's runAsSystemUser, passed to the
 * transactional executor.
 */
package com.branovia.management.patch.workflow.management.impl.services;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.event.AsyncContext;
import com.branovia.management.patch.workflow.management.api.services.WorkFlowService;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component
@DependsOn("builtInTasksCreator")
public class WorkflowDefaultInitializer {
    private final AsyncContext asyncContext;
    private final WorkFlowService workFlowService;
    private final TransactionalExecutor transactionalExecutor;

    @Autowired
    public WorkflowDefaultInitializer(final AsyncContext asyncContext, final WorkFlowService workFlowService, final TransactionalExecutor transactionalExecutor) {
        this.asyncContext = asyncContext;
        this.workFlowService = workFlowService;
        this.transactionalExecutor = transactionalExecutor;

    }

    /**
     * Runs once, after constructor injection. create stamps the logged-in user on new rows, and
     * this call runs through runAsSystemUser.
     */
    @PostConstruct
    void initDefaultWorkflowsIfNeeded() {
        transactionalExecutor.execute(() -> asyncContext.runAsSystemUser(workFlowService::createDefaultWorkflowIfAbsent));
    }
}
