/*
 * Declares which AgentPackage fields can be searched and what type each has, for the query
 * engine's EntitySearchDefinition contract.
 */
package com.branovia.core.agentpackages.services;

import com.branovia.model.AgentPackage;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

/**
 * Search definitions for the management service.
 *
 */
@Component
public class ManagementServiceSearchDefinition implements EntitySearchDefinition<AgentPackage> {
  @Override
  public void define(EntitySearchDefBuilder builder) {
    // Each call pairs a searchable field name with a property path. "lastUpdated" maps to
    // "updateDate", and the two managementTool fields reach into the package agent's name and
    // version.
    builder.addLongField("id", "id")
      .addStringField("name", "name")
      .addStringField("revision", "revision")
      .addStringField("comment", "comment")
      .addDateField("lastUpdated", "updateDate")
      .addDateField("createDate", "createDate")
      .addStringField("managementToolName", "agent.name")
      .addStringField("managementToolVersion", "agent.version");
  }
}
