/*
 * Wraps ToolVersion lists into ToolVersionBo objects. Every element gets the same inherited flag,
 * and which public method is called decides that flag.
 */
package com.branovia.core.agents.services;

import com.branovia.core.agents.entities.ToolVersion;
import com.branovia.core.agents.entities.ToolVersionBo;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ToolInheritanceHelper
{
  public List<ToolVersionBo> toToolBoWithInheritance(List<ToolVersion> tools)
  {
    return toToolBo(tools, true);
  }

  public List<ToolVersionBo> toToolBoWithNoInheritance(List<ToolVersion> tools)
  {
    return toToolBo(tools, false);
  }

  private List<ToolVersionBo> toToolBo(List<ToolVersion> tools, boolean isInherited)
  {
    // A null input yields an immutable empty list. Otherwise a new list keeps the input order.
    List<ToolVersionBo> result = Collections.emptyList();

    if (tools != null)
    {
      result = tools.stream()
               .map(tool -> new ToolVersionBo(tool, isInherited))
               .collect(Collectors.toList());
    }

    return result;
  }
}
