/*
 * Builds, for each compliance rule, a Mongo-style filter string that keeps only endpoints whose OS
 * architecture, family and name fit at least one VAI found for the rule's tool. It also keeps
 * endpoints whose OS name is UNKNOWN when their family and architecture match any of those VAIs.
 * VAI lookups and finished queries are cached in static ThreadLocal maps keyed by rule. The cached
 * values stay on that thread across calls until clearCaches runs. updateQueryWithDeploymentAbility
 * applies the built filter to an existing JsonQuery.
 */
package com.branovia.management.compliance.evaluation.helpers;

import com.google.common.base.Strings;
import com.branovia.core.agents.entities.Vai;
import com.branovia.core.agents.services.VaiService;
import com.branovia.management.compliance.rules.entities.AppliedFor;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.os.entities.Os;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.MongoStyleQueryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Generates the filter so only the endpoints matching the compliance
 * rule deployment ability will be considered.
 */
@Component
public class ComplianceDeploymentEvaluatorHelper{
    @Autowired
    protected VaiService vaiService;

    @Autowired
    protected MongoStyleQueryUtil mongoStyleQueryUtil;
    /**
     * The first %s receives an osFamily $in clause and the second an osArchitecture $in clause,
     * both built from the supporting VAIs.
     */
    private static final String UNKNOWN_MACHINES_QUERY_TEMPLATE = "{\"$and\":[{\"osName\":\"UNKNOWN\"},%s,%s]}";

    /**
     * Per-thread caches keyed by rule: VAIs grouped by (tool name, version) for SERVICE rules,
     * VAIs grouped by tool name otherwise, and the finished deployment query for each rule.
     */
    private static ThreadLocal<Map<ComplianceRule, Map<Pair<String,String>, List<Vai>>>> toolsByNameVersion = ThreadLocal.withInitial(()->new HashMap<>());
    private static ThreadLocal<Map<ComplianceRule, Map<String, List<Vai>>>> toolsByName = ThreadLocal.withInitial(()->new HashMap<>());
    private static ThreadLocal<Map<ComplianceRule, String>> deploymentAbilityQuery = ThreadLocal.withInitial(()->new HashMap<>());

    /**
     * Apply a mongo query on the endpoints so only the one with deployment
     * ability for that tool will be returned
     */
    public JsonQuery updateQueryWithDeploymentAbility(ComplianceRule rule, JsonQuery result) {
        // A null or empty query means no VAI support could be expressed, so the whole query is
        // replaced by JsonQuery.none() instead of being left unfiltered.
        String shouldDeployQuery = createDeploymentAbilityQuery(rule);
        if(!Strings.isNullOrEmpty(shouldDeployQuery)) {
            // Mutates the filter of the JsonQuery that was passed in and returns that same
            // instance.
            result.getFilter().addSubQueries(shouldDeployQuery);
        }
        else
            result = JsonQuery.none();
        return result;
    }

    public String createDeploymentAbilityQuery(ComplianceRule rule) {
        // HashMap.computeIfAbsent stores nothing when the lambda returns null, so a null result is
        // rebuilt on each call rather than cached.
        return deploymentAbilityQuery.get().computeIfAbsent(rule, r-> {
            String toolName =rule.getToolName();
            // Only SERVICE rules narrow the lookup by the agent package's version; other rules
            // match on tool name alone.
            String toolVersion = rule.getAppliedFor() == AppliedFor.SERVICE? rule.getAgentPackage().getAgent().getVersion() : null;
            List<Vai> supportingVais = getTool(rule, toolName, toolVersion);

            String machinesWithSupportingVaisQuery = createQueryForMachinesWithSupportingVais(supportingVais);

            String unknownMachinesThatMayFitQuery = createQueryForUnknownMachinesThatMayFit(supportingVais);

            // The unknown-machines part is null when no VAI supports the tool.
            return mongoStyleQueryUtil.or(machinesWithSupportingVaisQuery,unknownMachinesThatMayFitQuery);
        });
    }

    /**
     * Clears the caches for the calling thread only; until this runs, a rule reuses the VAIs and
     * query first computed for it on that thread.
     */
    public void clearCaches() {
        toolsByNameVersion.get().clear();
        toolsByName.get().clear();
        deploymentAbilityQuery.get().clear();
    }

    public List<Vai> getTool(ComplianceRule rule, String toolName, String toolVersion) {
        if(rule.getAppliedFor() == AppliedFor.SERVICE) {
            // For SERVICE rules the full name/version map from vaiService is loaded once per rule
            // and then looked up by Pair(toolName, toolVersion).
            Map<Pair<String,String>, List<Vai>> toolsForRule = toolsByNameVersion.get().computeIfAbsent(rule,r-> vaiService.readByToolNameAndToolVersionMap());
            // A missing pair yields an empty list, which computeIfAbsent also stores in the cached
            // map, so later lookups skip the miss.
            return toolsForRule.computeIfAbsent(Pair.of(toolName,toolVersion),key->Collections.emptyList());
        }
        else {
            // Other rules load only the entries for this tool name.
            Map<String, List<Vai>> toolsForRule = toolsByName.get().computeIfAbsent(rule,r-> vaiService.readByToolNameMap(toolName));
            return toolsForRule.computeIfAbsent(toolName,key->Collections.emptyList());
        }
    }

    /**
     * Create 'should deploy' query for endpoints whose exact platform is UNKNOWN.
     * Such machines will not pass the 'should deploy' check in the VAI, so they
     * are matched only by the OS families and architectures of the supporting VAIs.
     *
     * @param supportingVais - VAIs that supports that tool
     * @return the query for endpoints with UNKNOWN platform, or null if no VAI supports the tool
     */
    private String createQueryForUnknownMachinesThatMayFit(List<Vai> supportingVais) {
        String result = null;
        if (!supportingVais.isEmpty()) {
            // Sets drop duplicates, so two VAIs with the same family but different architectures
            // give a one-element family list and a two-element architecture list.
            Collection<String> osFamilies = new HashSet<>();
            Collection<String> osArchitectures = new HashSet<>();
            for (Vai vai : supportingVais) {
                osFamilies.add(vai.getOsFamily().name());
                osArchitectures.add(vai.getArchitecture().name());
            }
            result = String.format(UNKNOWN_MACHINES_QUERY_TEMPLATE
                    , mongoStyleQueryUtil.in("osFamily", osFamilies)
                    , mongoStyleQueryUtil.in("osArchitecture", osArchitectures));
        }
        return result;
    }


    /**
     * Builds one AND clause (architecture, family, OS names) per VAI and joins them with OR, so an
     * endpoint qualifies by fitting any single VAI.
     */
    private String createQueryForMachinesWithSupportingVais(List<Vai> supportingVais) {
        List<String> queries = new ArrayList<>(supportingVais.size());
        for (Vai vai : supportingVais) {
            String osArchitectureQuery = createQueryForArch(vai.getArchitecture());

            String osFamilyQuery = createQueryForOsFamily(vai.getOsFamily());

            String osNameQuery = createQueryForSupportedOsNames(vai.getSupportedOs());

            queries.add(mongoStyleQueryUtil.and(osArchitectureQuery, osFamilyQuery, osNameQuery));
        }
        return mongoStyleQueryUtil.or(queries.toArray(new String[queries.size()]));
    }

    /**
     * Returns an osName $in clause over every listed OS and its child names, or an empty string
     * when any listed OS is an ALL entry.
     */
    private String createQueryForSupportedOsNames(Collection<Os> supportedOs) {
        Collection<OsName> supportedOsNames = new HashSet<>();
        for (Os os : supportedOs) {
            OsName name = os.getName();
            // The empty-string return happens as soon as an ALL entry is found, even if more
            // specific OS entries are also listed.
            if (all(name)) {
                return "";//does not exclude from result
            }
            // Each name is expanded to its hierarchy of children, so a parent OS name also matches
            // endpoints reporting a more specific one.
            supportedOsNames.addAll(name.getHierarchyToChildren());
        }
        List<String> names = supportedOsNames.stream().map(Enum::name).collect(Collectors.toList());
        return mongoStyleQueryUtil.in("osName", names.toArray(new String[names.size()]));
    }

    /**
     * Treats any OsName whose constant name begins with "ALL" as covering every OS name.
     */
    private boolean all(OsName name) {
        return name.name().startsWith("ALL");
    }

    private String createQueryForOsFamily(OsFamily family) {
        return mongoStyleQueryUtil.equalsTo("osFamily", family.name());
    }

    /**
     * Expands the VAI architecture into its child architectures and returns an osArchitecture $in
     * clause over their names.
     */
    private String createQueryForArch(OsArchitecture architecture) {
        Collection<OsArchitecture> supportedArch = new HashSet<>();
        supportedArch.addAll(architecture.getHierarchyToChildren());
        // When the expansion includes ALL, UNKNOWN is added too, so endpoints with an unreported
        // architecture still match.
        if (supportedArch.contains(OsArchitecture.ALL)) {
            supportedArch.add(OsArchitecture.UNKNOWN);//selecting ALL, should imply select also UNKNOWN arch
        }
        List<String> supportedArchNames = supportedArch.stream().map(Enum::name).collect(Collectors.toList());
        return mongoStyleQueryUtil.in("osArchitecture", supportedArchNames.toArray(new String[supportedArchNames.size()]));
    }


}
