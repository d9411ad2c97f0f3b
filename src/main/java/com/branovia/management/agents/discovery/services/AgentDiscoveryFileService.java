/*
 * Contract for storing discovery files. Creation takes raw text, a version and a user id.
 * readMostUpdated returns a DTO rather than the entity.
 */
package com.branovia.management.agents.discovery.services;

import com.branovia.management.agents.discovery.dto.AgentDiscoveryFileDto;
import com.branovia.management.agents.discovery.entities.AgentDiscoveryFile;

import java.util.List;

public interface AgentDiscoveryFileService {
    AgentDiscoveryFile create(String content, String version,long appUserId);
    AgentDiscoveryFileDto readMostUpdated();
    List<AgentDiscoveryFile> readAll();
    void deleteAll();

}
