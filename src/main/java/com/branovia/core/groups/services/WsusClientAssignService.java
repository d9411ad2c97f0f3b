package com.branovia.core.groups.services;

import com.branovia.automation.tasks.services.TaskResultListener;

import java.util.Collection;
import java.util.Set;

/**
 * Unlike WsusClientCommunicateService, submitEndpoints here returns the endpoints that were newly
 * added.
 */
public interface WsusClientAssignService {
    void invokeNextIteration();

    /**
     * @param endpointIds - endpoint ids from which to proceed operations
     * @return set of newly present endpoints to proceed
     */
    Set<Long> submitEndpoints(Collection<Long> endpointIds);

    int removeEndpointIfFinished(Long endpointId);

    void reportTaskEnd(Long taskItemId, boolean error);

    void setTaskResultListener(TaskResultListener taskResultListener);

}
