/*
 * Stores a newly uploaded agent discovery file and notifies the configuration change listener only
 * when its content-derived version differs from the newest stored file.
 */
package com.branovia.management.agents.discovery.services;

import com.branovia.management.agents.discovery.dto.AgentDiscoveryFileDto;
import com.branovia.management.agents.discovery.entities.AgentDiscoveryFile;
import com.branovia.service.ConfigurationChangeListener;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AgentDiscoveryComponent {

    @Autowired
    private AgentDiscoveryFileService agentDiscoveryFileService;

    @Autowired
    private ConfigurationChangeListener configurationChangeListener;

    public void updateDiscoveryFile(String content, String fileName, long fileSize) {
        // The newest file is read before create saves the new row, because reading afterwards
        // could return the new file itself and hide the change.
        AgentDiscoveryFileDto dto = agentDiscoveryFileService.readMostUpdated();
        AgentDiscoveryFile newDiscovery = agentDiscoveryFileService.create(content, fileName, fileSize);
        // A null dto means nothing was stored yet, so the first upload notifies; re-uploading
        // identical content yields the same hash version and does not.
        if (dto == null || !Objects.equals(dto.getVersion(), newDiscovery.getVersion())) {
            configurationChangeListener.onDiscoveryConfigChange(newDiscovery.getContent().getContent(), newDiscovery.getVersion());
        }
    }
}
