/*
 * Moves an agent task to a new status, but only if the task is not yet COMPLETED or FAILED. After
 * the change it tells the model change informer that this task changed.
 */
package com.branovia.core.activities.services;

import com.branovia.dao.AgentTaskDao;
import com.branovia.model.AgentTask;
import com.branovia.model.shared.AgentTaskStatus;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.shared.DefaultRefreshDetailsEvent;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ActivityUpdaterServiceImpl implements ActivityUpdaterService {
    private ModelChangeInformer eventGenerator;
    private AgentTaskDao agentTaskDao;

    @Autowired
    public void setEventGenerator(@Lazy ModelChangeInformer eventGenerator) {
        this.eventGenerator = eventGenerator;
    }

    @Autowired
    public void setAgentTaskDao(AgentTaskDao agentTaskDao) {
        this.agentTaskDao = agentTaskDao;
    }

    @Override
    @Transactional
    @PermitAll
    public void updateCompletedOrFailedAgentTask(Long taskId, AgentTaskStatus currentStatus) {
        AgentTask agentTask = agentTaskDao.get(taskId);
        if(agentTask != null && !AgentTaskStatus.COMPLETED.equals(agentTask.getStatus()) && !AgentTaskStatus.FAILED.equals(agentTask.getStatus())){
            agentTask.setStatus(currentStatus);

            // The refresh event carries only this task's id and the CHANGED kind, so listeners can
            // reload just that task.
            eventGenerator.modelChanged(new RefreshEventDetails[]{new DefaultRefreshDetailsEvent(RefreshEventType.ACTIVITY_TASK, RefreshEventDetails.RefreshDetailsEventType.CHANGED, new long[]{agentTask.getId().longValue()})});
        }
    }
}
