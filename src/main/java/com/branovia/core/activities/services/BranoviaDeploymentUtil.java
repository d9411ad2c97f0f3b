/*
 * Narrows a filter by connector state before install, reconfigure or upgrade commands. Each method
 * appends JSON sub-query strings to the given filter and returns that same instance, so the
 * argument is changed in place.
 */
package com.branovia.core.activities.services;

import com.branovia.model.AgentPackage;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.queryengine.entities.Filter;

import org.springframework.stereotype.Component;

@Component
public class BranoviaDeploymentUtil {

    public Filter addFilterForReconfigureCommand(Filter filter, AgentPackage agentPackage) {

        String inputPackageVersion = agentPackage.getAgent().getVersion();
        filter.addSubQueries(new String[]{"{\"vlinkStatus\":\"" + VLinkStatus.INSTALLED + "\"}"});
        // With an agent version of 2.1 this adds {"vlinkVersion":"connector 2.1"}. The command
        // then targets machines already running that exact connector version.
        filter.addSubQueries(new String[]{"{\"vlinkVersion\":\"connector " + inputPackageVersion + "\"}"});
        return filter;
    }

    public Filter addFilterForInstallCommand(Filter filter) {
        // The $in list also holds null, so machines with no recorded status match alongside
        // NOT_INSTALLED ones.
        filter.addSubQueries(new String[]{"{\"vlinkStatus\":{\"$in\":[\"" + VLinkStatus.NOT_INSTALLED + "\",null]}}"});
        return filter;
    }

    public Filter addFilterForUpgradeCommand(Filter filter, AgentPackage agentPackage) {

        String inputAgentVersion = agentPackage.getAgent().getVersion();
        filter.addSubQueries(new String[]{"{\"vlinkStatus\":\"" + VLinkStatus.INSTALLED + "\"}"});
        // $ne selects installed machines whose connector version differs from the package's agent
        // version.
        filter.addSubQueries(
                new String[]{"{\"vlinkVersion\":{\"$ne\":\"connector " + inputAgentVersion + "\"}}"});
        return filter;
    }
}
