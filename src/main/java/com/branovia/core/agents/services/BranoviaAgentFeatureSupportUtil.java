package com.branovia.core.agents.services;

import com.branovia.packaging.Packaging;

import java.util.List;

/**
 * Branovia-specific checks; unlike the base interface, the flag and feature arguments here are
 * List, not Collection.
 */
public interface BranoviaAgentFeatureSupportUtil extends AgentFeatureSupportUtil {

    boolean isDownloadByUrl(Packaging.PackageMeta toolPackageMeta);

    boolean isFallback(Packaging.PackageMeta toolPackageMeta);

    boolean isFallback(List<String> flags);

    boolean isKeepPackage(Packaging.PackageMeta toolPackageMeta);

    boolean isKeepPackage(List<String> flags);

    boolean isPatchingReadiness(List<String> features);
}
