/*
 * Checks feature flags for Branovia agent packages, either from a PackageMeta's flag list or from
 * a plain list of feature names. The stoppable and agentless checks delegate to the
 * "agentFeatureSupportUtil" bean, while the other checks compare against fixed strings here.
 * List-based checks treat a null list as having no features and return false. PackageMeta-based
 * checks read getFlagsList() directly, so a null PackageMeta throws.
 */
package com.branovia.core.agents.services;

import com.branovia.packaging.Packaging.PackageMeta;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public final class BranoviaAgentFeatureSupportUtilImpl implements BranoviaAgentFeatureSupportUtil {

  /**
   * Selects the bean registered as "agentFeatureSupportUtil" by name.
   */
  @Autowired
  @Qualifier("agentFeatureSupportUtil")
  private AgentFeatureSupportUtil agentFeatureSupportUtil;

  @Override
  public boolean isDownloadByUrl(final PackageMeta packageMeta)
  {
    return isSupported(packageMeta, "DOWNLOAD_BY_URL");
  }

  @Override
  public boolean isFallback(final PackageMeta packageMeta)
  {
    return isSupported(packageMeta, "FALLBACK");
  }

  @Override
  public boolean isStoppable(final PackageMeta packageMeta)
  {
    return agentFeatureSupportUtil.isStoppable(packageMeta);
  }

  @Override
  public boolean isKeepPackage(final PackageMeta packageMeta)
  {
    return isSupported(packageMeta, "KEEP_PACKAGE");
  }

  @Override
  public boolean isKeepPackage(List<String> features) {
    return isSupported(features, "KEEP_PACKAGE");
  }

  /**
   * The delegate calls contains on the collection directly, so a null features collection throws
   * here, unlike the null-tolerant list checks in this class.
   */
  public boolean isStoppable(Collection<String> features) {
    return agentFeatureSupportUtil.isStoppable(features);
  }

  public boolean isAgentless(Collection<String> feature) {
    return agentFeatureSupportUtil.isAgentless(feature);
  }

  @Override
  public boolean isFallback(List<String> features)
  {
    return isSupported(features, "FALLBACK");
  }

  @Override
  public boolean isPatchingReadiness(List<String> features)
  {
    return isSupported(features, "PATCHING_READINESS");
  }

  /**
   * Matching is exact and case-sensitive. For example, ["FALLBACK"] checked for "FALLBACK" gives
   * true, while null or ["fallback"] gives false.
   */
  private boolean isSupported(List<String> featureNames, String featureToCheck)
  {
    boolean result = false;

    if (featureNames != null)
    {
      if (featureNames.contains(featureToCheck))
      {
        result = true;
      }
    }

    return result;
  }

  private boolean isSupported(PackageMeta packageMeta, String featureName)
  {
    return packageMeta.getFlagsList().contains(featureName);
  }
}
