/*
 * Declares checks on a tool's package metadata or flag names: whether it can be stopped, or
 * whether it is agentless.
 */
package com.branovia.core.agents.services;

import com.branovia.packaging.Packaging;

import java.util.Collection;

public interface AgentFeatureSupportUtil {

    boolean isStoppable(Packaging.PackageMeta toolPackageMeta);

    boolean isStoppable(Collection<String> flags);

    boolean isAgentless(Collection<String> flags);
}
