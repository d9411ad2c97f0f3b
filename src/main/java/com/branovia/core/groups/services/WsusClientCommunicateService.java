/*
 * Declares how endpoint ids are submitted, how the next iteration is invoked, how the end of a
 * task item is reported with an error flag, and how a TaskResultListener is set.
 */
package com.branovia.core.groups.services;

import com.branovia.automation.tasks.services.TaskResultListener;

import java.util.Collection;

public interface WsusClientCommunicateService {
    void invokeNextIteration();

    /**
     * @param endpointIds - endpoint ids from which to proceed operations
     */
    void submitEndpoints(Collection<Long> endpointIds);

    void reportTaskEnd(Long taskItemId, boolean error);


    void setTaskResultListener(TaskResultListener taskResultListener);

    boolean findFailedByIterationCount(Long count);
}
