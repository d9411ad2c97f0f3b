/*
 * Builds ToolVersion groupings in memory rather than in the database. Every Vai of every tool that
 * has vais is grouped under a key made from the Vai's tool name and tool version. Native agents
 * from EndpointNativeAgentService can then add entries for name/version pairs not already present.
 * The name filters run over this full result, and the list order follows HashMap iteration, so it
 * is unspecified.
 */
package com.branovia.core.agents.repositories;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.Tool;
import com.branovia.core.agents.entities.ToolVersion;
import com.branovia.core.agents.entities.Vai;
import com.branovia.management.agents.discovery.services.EndpointNativeAgentService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ToolVersionRepository
{

  @Autowired
  private ToolRepository toolRepository;

  @Autowired
  @Lazy
  EndpointNativeAgentService nativeAgentService;

  @Transactional
  public List<ToolVersion> findAll(boolean includeNative)
  {
   Map<String, ToolVersion> resultMap = new HashMap<>();
    for (Tool tool : toolRepository.readAllIncludingVais())
    {
      for (Vai vai : tool.getVais())
      {
        // For example, tool name "agent" and version "1.2" give the key "agent_1.2".
        String key = getKey(vai);
        ToolVersion toolVersion = resultMap.get(key);
        // The first Vai for a key creates a ToolVersion that already holds that Vai, and later
        // ones are appended. One ToolVersion can therefore collect vais from different Tool rows
        // that share a name and version.
        if (toolVersion == null) {
          resultMap.put(key, create(vai));
        } else {
          toolVersion.addVais(vai);
        }
      }
    }

    // Native agents only fill gaps: an agent whose name/version pair already came from a Vai is
    // skipped, and a native entry carries no vais.
    if (includeNative) {
      Collection<Agent> agentList = nativeAgentService.getAllAgents();

      for (Agent agent : agentList) {
        String key = getKey(agent.getName(), agent.getVersion());
        ToolVersion toolVersionNative = resultMap.get(key);
        if (toolVersionNative == null) {
          resultMap.put(key, new ToolVersion().setName(agent.getName()).setVersion(agent.getVersion()));
        }
      }
    }

    return new ArrayList<>(resultMap.values());
  }


  public List<ToolVersion> findAll()
  {
    return findAll(false);
  }

  public List<ToolVersion> findDistinctByVaisToolNameIn(Collection<String> toolsNames, boolean includeNative)
  {
    // The filter matches on the ToolVersion name alone, using exact containment in toolsNames, so
    // every version of a listed name is kept.
    return findAll(includeNative).stream().filter(toolVersion -> toolsNames.contains(toolVersion.getName())).collect(Collectors.toList());
  }

  public List<ToolVersion> findDistinctByVaisToolNameIn(Collection<String> toolsNames)
  {
    return findDistinctByVaisToolNameIn(toolsNames, false);
  }

  private String getKey(Vai vai)
  {
    return vai.getToolName() + "_" + vai.getToolVersion();
  }

  private String getKey(String name, String version)
  {
    return name + "_" + version;
  }

  private ToolVersion create(Vai vai)
  {
    return new ToolVersion().setName(vai.getToolName()).setVersion(vai.getToolVersion()).addVais(vai);
  }
}
