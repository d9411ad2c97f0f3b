/*
 * Narrows the inherited "tool not installed" coarse query to endpoints that no supporting tool
 * build can run on, and reports them with the PLATFORM_MISMATCH resolution when the setting
 * enables it. updateCoarseQuery asks the deployment helper for the Vai entries that match the
 * rule's tool. For each Vai it ORs three "differs" predicates on architecture, OS family and OS
 * name. It then ANDs these per-Vai predicates, so an endpoint matches only when it mismatches
 * every Vai. The result is appended to the existing filter as a sub-query, in place of the
 * parent's deployment-ability narrowing, because super is not called.
 */
package com.branovia.management.compliance.evaluation.evaluators;

import com.google.common.base.Strings;
import com.branovia.core.agents.entities.Vai;
import com.branovia.management.compliance.evaluation.helpers.ComplianceDeploymentEvaluatorHelper;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionResolution;
import com.branovia.management.compliance.rules.entities.AppliedFor;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.os.entities.Os;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.queryengine.entities.JsonQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ToolNotInstalledDueToPlatformMismatchEvaluator extends ToolNotInstalledEvaluator {

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private ComplianceDeploymentEvaluatorHelper deploymentEvaluatorHelper;

    @Override
    public ComplianceExceptionResolution getResolution() {
        return ComplianceExceptionResolution.PLATFORM_MISMATCH;
    }

    @Override
    public boolean isEnabled() {
        // The setting is read on every call, so a change to it takes effect on the next
        // evaluation.
        return settingsService.getSProperties().shouldCreateExceptionsForPlatformMismatch();
    }

    @Override
    protected JsonQuery updateCoarseQuery(ComplianceRule rule, JsonQuery result) {
        String machinesWithoutSupportingVais = createQueryForMachinesWithoutSupportingVais(rule);

        // When the combined query comes back null or empty, the filter is returned unchanged
        // rather than given an empty sub-query.
        if (!Strings.isNullOrEmpty(machinesWithoutSupportingVais)) {
            result.getFilter().addSubQueries(machinesWithoutSupportingVais);
        }

        return result;
    }

    private String createQueryForMachinesWithoutSupportingVais(ComplianceRule rule) {
        String toolName = rule.getToolName();
        // Only service rules pin the agent version. For other rules getTool receives null as the
        // version.
        String toolVersion = rule.getAppliedFor() == AppliedFor.SERVICE ? rule.getAgentPackage().getAgent().getVersion() : null;

        List<Vai> supportingVais = deploymentEvaluatorHelper.getTool(rule, toolName, toolVersion);

        List<String> queries = new ArrayList<>(supportingVais.size());

        for (Vai vai : supportingVais) {
            String osArchitectureQuery = createQueryForArchDifferent(vai);
            String osFamilyQuery = createQueryForOsFamilyDifferent(vai);
            String osNameQuery = createQueryForSupportedOsNamesDifferent(vai);

            // An endpoint is incompatible with this Vai if any one dimension differs. For example,
            // a Vai for x64 excludes an ARM endpoint through the architecture clause alone, even
            // when its family and name match.
            queries.add(mongoStyleQueryUtil.or(osArchitectureQuery, osFamilyQuery, osNameQuery));
        }

        // Joining with AND means an endpoint counts as mismatched only when it fails every
        // supporting Vai. With Vais for x64 and ARM, an x64 endpoint fails the first AND clause,
        // so it is not reported.
        return mongoStyleQueryUtil.and(queries.toArray(new String[queries.size()]));
    }

    private String createQueryForSupportedOsNamesDifferent(Vai vai) {
        Collection<Os> supportedOs = vai.getSupportedOs();
        final Collection<OsName> supportedOsNames = new HashSet<OsName>();

        for (Os os : supportedOs) {
            OsName name = os.getName();

            // Each supported name is expanded to itself and its child names. The HashSet drops
            // duplicates when hierarchies overlap.
            supportedOsNames.addAll(name.getHierarchyToChildren());
        }

        List<String> names = supportedOsNames
                .stream()
                .map(Enum::name)
                .collect(Collectors.toList());

        return mongoStyleQueryUtil.notIn("osName", names.toArray(new String[names.size()]));
    }

    private String createQueryForOsFamilyDifferent(Vai vai) {
        OsFamily osFamily = vai.getOsFamily();

        // getOsFamily is dereferenced without a null check, so a Vai without a family fails here.
        return mongoStyleQueryUtil.notEquals("osFamily", osFamily.name());
    }

    private String createQueryForArchDifferent(Vai vai) {
        Collection<OsArchitecture> supportedArch = new HashSet<>();

        OsArchitecture architecture = vai.getArchitecture();
        // The Vai's architecture is widened to its child architectures, so an endpoint reporting a
        // more specific architecture still counts as supported.
        supportedArch.addAll(architecture.getHierarchyToChildren());

        if (supportedArch.contains(OsArchitecture.ALL)) {
            // A VAI supporting all architectures also covers endpoints whose architecture is unknown
            supportedArch.add(OsArchitecture.UNKNOWN);
        }

        List<String> supportedArchNames = supportedArch
                .stream()
                .map(Enum::name)
                .collect(Collectors.toList());

        return mongoStyleQueryUtil.notIn("osArchitecture", supportedArchNames.toArray(new String[supportedArchNames.size()]));
    }
}
