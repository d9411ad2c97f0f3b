package com.branovia.management.compliance.evaluation.evaluators;

import com.branovia.core.agentpackages.services.NewAgentPackageService;
import com.branovia.core.backends.entities.Backend;
import com.branovia.core.backends.services.BackendService;
import com.branovia.management.compliance.rules.entities.AppliedFor;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Component which is responsible to resolve backend by compliance rule. Currently it gets backend by tool name and back
 * end IDs related to the compliance rule
 * 
 */
@Component
public class BackendHelper {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The first placeholder takes the tool name, matched without case. The second takes the
     * comma-separated IDs placed inside the $in array. For example, tool "x" with IDs "4,9" gives
     * "$in":[4,9].
     */
    private static final String SERVER_ID_AND_TOOL_NAME_QUERY = "{\"tool\":{\"$like_nocase\":\"%s\"}, \"endPointServerId\":{\"$in\":[%s]}}";

    @Autowired
    private BackendService backendService;

    @Autowired
    private NewAgentPackageService agentPackageService;

    /**
     * Resolve the relevant back end for a compliance rule.
     * 
     * @param rule
     *            compliance rule
     * @return back-end relevant for the rule
     */
    public Backend resolveBackendByRule(ComplianceRule rule) {
        Backend result = null;
        // A null or empty value means no back-end is linked, so no search runs and null is
        // returned.
        String serverIds = getBackendIds(rule);
        // if service has back end
        if (StringUtils.isNotEmpty(serverIds)) {
            String toolName = rule.getToolName();
            String query = String.format(SERVER_ID_AND_TOOL_NAME_QUERY, toolName, serverIds);
            SearchResult<Backend> backends = backendService.search(new JsonQuery(new Filter(query)));
            // More than one match is ambiguous, so none is chosen. Callers get null, just as when
            // nothing matches.
            if (backends.getTotalResults() > 1) {
                if (logger.isWarnEnabled()) {
                    logger.warn(
                            "There are {} back-ends defined on the same endpoint for tool {}, back-ends will be skipped",
                            backends.getTotalResults(), toolName);
                }
            } else if (backends.getTotalResults() == 1) {
                result = backends.getResults().get(0);
            }
        }
        return result;
    }

    /**
     * Try to resolve back-end according to back-end associated with the service according to the endPointServerId.
     * 
     * @param rule
     *            compliance rule
     * @return back-end IDs comma separated
     */
    private String getBackendIds(ComplianceRule rule) {
        if (AppliedFor.SERVICE.equals(rule.getAppliedFor())) {
            // SERVICE rules use only their own package's back-end ID, and get null when the
            // package has none.
            return rule.getAgentPackage().getBackend() != null ? rule.getAgentPackage().getBackend().getId()
                    .toString() : null;
        } else {
            // do not check security status!
            return agentPackageService
                    .readByAgentNameNotSecured(rule.getToolName())
                    .stream()
                    .filter(agent -> agent.getBackend() != null)
                    .map(agent -> agent.getBackend().getId().toString())
                    .collect(Collectors.joining(","));
        }
    }

}
