/*
 * Exposes JMX operations, under a testing object name, that force the status of a stored
 * EndpointVagent. Each operation loads the entity by id and builds a detached copy with the
 * requested status and the other listed fields copied over. It then passes the copy with the id to
 * EndpointVagentRuntimeUpdater, so a forced status goes through the same update path as a runtime
 * report.
 */
package com.branovia.service;

import com.branovia.dao.EndpointVagentDao;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.EndpointVagentStatus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@Component
@ManagedResource("com.branovia.jmx.testing:name=EndpointVagent")
public class EndpointVagentMBean {

    @Autowired
    private EndpointVagentRuntimeUpdater vagentRuntimeUpdater;
    @Autowired
    private EndpointVagentDao dao;

    @ManagedOperation
    public void markRunning(long id) {
        setStatus(id, EndpointVagentStatus.RUNNING);
    }

    @ManagedOperation
    public void markStopped(long id) {
        setStatus(id, EndpointVagentStatus.STOPPED);
    }

    @ManagedOperation
    public void markAlerted(long id) {
        setStatus(id, EndpointVagentStatus.ALERTED);
    }

    @ManagedOperation
    public void markInitializing(long id) {
        setStatus(id, EndpointVagentStatus.INITIALIZING);
    }

    @ManagedOperation
    public void markError(long id) {
        setStatus(id, EndpointVagentStatus.ERROR);
    }

    /**
     * The entity is read only to seed the detached copy; the write itself is done by the runtime
     * updater from the id.
     */
    private void setStatus(long id, EndpointVagentStatus status) {
        EndpointVagent endpointVagent = dao.get(id);

        EndpointVagent detached = createDetached(endpointVagent, status);
        vagentRuntimeUpdater.updateRuntimePropertiesFrom(id, detached);
    }

    /**
     * Apart from status, each field set here is taken from the stored entity, so the detached copy
     * carries the current values next to the new status.
     */
    private EndpointVagent createDetached(EndpointVagent endpointVagent, EndpointVagentStatus status) {
        EndpointVagent detached = new EndpointVagent();
        detached.setToolsOverviewLastUpdated(endpointVagent.getToolsOverviewLastUpdated());
        detached.setAgent(endpointVagent.getAgent());
        detached.setAgentPackage(endpointVagent.getAgentPackage());
        detached.setAgentPackageFullName(endpointVagent.getAgentPackageFullName());
        detached.setAgentPackageUniqueName(endpointVagent.getAgentPackageUniqueName());
        detached.setAgentStatus(endpointVagent.getAgentStatus());
        detached.setAgentStatusMessage(endpointVagent.getAgentStatusMessage());;
        detached.setBackend(endpointVagent.getBackend());
        detached.setConfigSignature(endpointVagent.getConfigSignature());
        detached.setEndpointServer(endpointVagent.getEndpointServer());
        detached.setGroupNames(endpointVagent.getGroupNames());
        detached.setStatus(status);
        detached.setTimestamp(endpointVagent.getTimestamp());
        return detached;
    }
}
