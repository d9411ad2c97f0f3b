/*
 * Answers feature questions by checking flag strings: a package or feature set is stoppable unless
 * it contains "UNSTOPPABLE", and it is agentless when it contains "AGENTLESS". The bean is
 * registered under the name "agentFeatureSupportUtil".
 */
package com.branovia.core.agents.services;

import com.branovia.packaging.Packaging.PackageMeta;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component("agentFeatureSupportUtil")
public class AgentFeatureSupportUtilImpl implements AgentFeatureSupportUtil {

  @Override
  public boolean isStoppable(PackageMeta packageMeta)
  {
    return !isContains(packageMeta, "UNSTOPPABLE");
  }

  @Override
  public boolean isStoppable(Collection<String> features) {
    return !features.contains("UNSTOPPABLE");
  }

  @Override
  public boolean isAgentless(Collection<String> feature) {
    return feature.contains("AGENTLESS");
  }

  private boolean isContains(PackageMeta packageMeta, String featureName)
  {
    return packageMeta.getFlagsList().contains(featureName);
  }

}
