/*
 * Exposes agents as plain name/version Agent values derived from ToolVersionService. Both methods
 * run in read-only transactions and are open to all callers through @PermitAll.
 */
package com.branovia.core.agents.services;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.ToolVersionBo;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AgentServiceImpl implements AgentService {

  @Autowired
  private ToolVersionService toolVersionService;

  @Override
  @Transactional(readOnly = true)
  @PermitAll
  public Collection<Agent> read()
  {
    // Produces one Agent per ToolVersionBo, using the name and version of its wrapped ToolVersion.
    // Duplicates are kept.
    return toolVersionService.read()
      .stream()
      .map(toolBo -> new Agent(toolBo.getToolVersion().getName(), toolBo.getToolVersion().getVersion()))
      .collect(Collectors.toList());
  }

  @Override
  @Transactional(readOnly = true)
  @PermitAll
  public Agent readLatestBranovia() {
    // Returns null when there are no Branovia tool versions, so callers must handle null.
    Agent branoviaAgent = null;
    List<ToolVersionBo> toolVersionBos = toolVersionService.readBranoviaOrderByVersion();
    if (!toolVersionBos.isEmpty()) {
      // Takes the first element as the latest, so this depends on the order
      // readBranoviaOrderByVersion returns.
      ToolVersionBo toolVersionBo = toolVersionBos.get(0);
      branoviaAgent = new Agent(toolVersionBo.getName(), toolVersionBo.getVersion());
    }
    return branoviaAgent;
  }
}
