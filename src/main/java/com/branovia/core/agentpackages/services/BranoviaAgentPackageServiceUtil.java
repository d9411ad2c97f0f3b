/*
 * Picks the agent package whose agent has the highest version, comparing versions with Maven's
 * DefaultArtifactVersion ordering.
 */
package com.branovia.core.agentpackages.services;

import com.branovia.model.AgentPackage;

import java.util.Iterator;
import java.util.List;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.springframework.stereotype.Component;

@Component
public class BranoviaAgentPackageServiceUtil {
  /**
   * Returns null for an empty list and the only element for a single-entry list. Otherwise it
   * scans linearly, keeping the best so far. Because only a strictly greater version replaces it,
   * ties keep the earlier package. Maven ordering ranks "1.10" above "1.9", where plain string
   * comparison would not.
   */
  public AgentPackage findOneWithHighestAgentVersion(
      List<AgentPackage> branoviaAgentsPackages) {
    AgentPackage ans = null;
    final int numberOfPackages = branoviaAgentsPackages.size();
    if (numberOfPackages == 1) {
      ans = branoviaAgentsPackages.get(0);
    } else if (numberOfPackages > 1) {
      Iterator<AgentPackage> packageIterator = branoviaAgentsPackages.iterator();
      ans = packageIterator.next();
      while (packageIterator.hasNext()) {
        AgentPackage candidate = packageIterator.next();
        // The current best's version is parsed again on each pass; a null agent or version on any
        // package would fail here.
        DefaultArtifactVersion ansAgentVersion = new DefaultArtifactVersion(ans.getAgent().getVersion());
        DefaultArtifactVersion candidateAgentVersion = new DefaultArtifactVersion(candidate.getAgent().getVersion());
        if (ansAgentVersion.compareTo(candidateAgentVersion) < 0) {
          ans = candidate;
        }
      }
    }
    return ans;
  }
}
