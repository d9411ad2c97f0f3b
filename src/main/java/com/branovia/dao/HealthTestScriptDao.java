/*
 * Declares the health-script persistence operations: lookups by id, by agent name and version, and
 * by script name, plus create, update and delete.
 */
package com.branovia.dao;

import com.branovia.model.HealthScript;

import java.util.List;

public interface HealthTestScriptDao {
  List<HealthScript> getAll();

  HealthScript get(Long id);

  HealthScript create(HealthScript healthTestScript);

  List<HealthScript> getHealthTestScriptsByAgentNameAndVersion(String agentName, String agentVersion);

  void deleteHealthTestScript(HealthScript healthTestScript);

  HealthScript update(HealthScript healthTestScript);

  List<HealthScript> getHealthTestScriptsByScriptName(String scriptName);

}
