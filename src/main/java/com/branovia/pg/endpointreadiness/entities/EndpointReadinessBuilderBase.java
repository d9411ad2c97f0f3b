/*
 * Holds the shared state and criterion logic for OS-specific readiness builders, which fill in one
 * mutable EndpointReadiness step by step and return it from build(). A subclass overrides
 * calculateReadiness() and sets its criteria through the protected helpers here. The static
 * helpers turn a Boolean or a group of statuses into a ReadinessCriteriaStatus. build() then adds
 * the ratio of READY criteria. epIsInExcludedList needs endpointServer to be set, while
 * setConnectorReadiness maps a missing server to UNKNOWN.
 */
package com.branovia.pg.endpointreadiness.entities;

import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import static com.branovia.model.shared.EndpointServerStatus.OK;
import static com.branovia.pg.endpointreadiness.entities.ReadinessCriteriaStatus.READY;
import static com.branovia.pg.endpointreadiness.entities.ReadinessCriteriaStatus.UNKNOWN;
import static com.branovia.pg.endpointreadiness.services.ReadinessSettingsService.Properties.SUBSCRIPTION_EXCEPTIONS;
import static java.lang.Boolean.TRUE;
import static java.util.Arrays.stream;
import static java.util.Collections.emptyList;
import static java.util.stream.Collectors.toList;

public class EndpointReadinessBuilderBase {

    /**
     * Each builder instance owns one readiness object, and every setter in this class writes into
     * it.
     */
    protected EndpointReadiness endpointReadiness = new EndpointReadiness();
    protected EndpointServer endpointServer;

    public EndpointServer getEndpointServer() {
        return endpointServer;
    }

    public void setEndpointServer(EndpointServer endpointServer) {
        this.endpointServer = endpointServer;
    }

    /**
     * Runs the subclass calculation first, then derives the ratio from all criteria statuses,
     * passing a predicate that is true only for exactly READY.
     */
    public EndpointReadiness build(){
        return calculateReadiness()
                .setReadinessRatio(endpointReadiness.calculateReadinessRatio(
                        endpointReadiness.getAllCriteriaStatuses(),
                        c -> READY == c));
    }

    /**
     * The base implementation throws UnsupportedOperationException, so build() works only on a
     * subclass that overrides this.
     */
    protected EndpointReadiness calculateReadiness() {
        throw new UnsupportedOperationException("The method has to be implemented in child classes");
    }

    /**
     * Gives UNKNOWN when the server, its status, its vlink status or its vlink state is missing.
     * Otherwise it gives READY only if status is OK, power is ON, vlink is INSTALLED and CONNECTED
     * and its flags include PATCHING_READINESS, else NOT_READY. Power state is not in the null
     * check, so a null power state gives NOT_READY rather than UNKNOWN. The result is both stored
     * and returned.
     */
    protected ReadinessCriteriaStatus setConnectorReadiness() {
        ReadinessCriteriaStatus connectorReady = endpointServer != null
                && endpointServer.getStatus() != null
                && endpointServer.getVlinkStatus() != null
                && endpointServer.getVlinkState() != null
                ? OK == endpointServer.getStatus()
                        && EndpointServerPowerState.ON == endpointServer.getPowerState()
                        && VLinkStatus.INSTALLED == endpointServer.getVlinkStatus()
                        && VLinkState.CONNECTED == endpointServer.getVlinkState()
                        && endpointServer.getVlinkFlagsAsList().contains("PATCHING_READINESS") ?
                                ReadinessCriteriaStatus.READY : ReadinessCriteriaStatus.NOT_READY
                : ReadinessCriteriaStatus.UNKNOWN;
        endpointReadiness.setConnectorReady(connectorReady);
        return connectorReady;
    }

    /**
     * Examples: (READY, null, READY) gives READY; (READY, NOT_READY, null) gives NOT_READY;
     * (NOT_READY, UNKNOWN) gives UNKNOWN. With no arguments, or only nulls, the filtered stream is
     * empty and allMatch is true, so the result is READY.
     */
    protected static ReadinessCriteriaStatus calculateReadinessCriteriaStatusFrom(ReadinessCriteriaStatus... readiness) {
        // any UNKNOWN wins; READY only if every non-null criterion is READY; otherwise NOT_READY
        ReadinessCriteriaStatus commonReadiness = ReadinessCriteriaStatus.NOT_READY;
        if (oneEquals(ReadinessCriteriaStatus.UNKNOWN, readiness))
            commonReadiness = ReadinessCriteriaStatus.UNKNOWN;
        else if (allEitherNullOrEqual(ReadinessCriteriaStatus.READY, readiness))
            commonReadiness = ReadinessCriteriaStatus.READY;
        return commonReadiness;
    }

    /**
     * Maps a three-state Boolean: null becomes UNKNOWN, true becomes READY and false becomes
     * NOT_READY.
     */
    protected static ReadinessCriteriaStatus booleanReadiness(Boolean aBoolean) {
        return aBoolean == null ? UNKNOWN :
                (aBoolean ? ReadinessCriteriaStatus.READY : ReadinessCriteriaStatus.NOT_READY);
    }

    private static boolean allEitherNullOrEqual(ReadinessCriteriaStatus criteria,
                                                ReadinessCriteriaStatus... readinessCriterias) {
        return stream(readinessCriterias).filter(Objects::nonNull).allMatch(criteria::equals);
    }

    /**
     * Arrays.asList(...).contains tolerates null elements, so null criteria never produce UNKNOWN.
     */
    private static boolean oneEquals(ReadinessCriteriaStatus criteria, ReadinessCriteriaStatus...readinessCriterias) {
        return Arrays.asList(readinessCriterias).contains(criteria);
    }

    /**
     * Reads the SUBSCRIPTION_EXCEPTIONS setting as a comma-separated String and skips blank
     * entries. It returns true if any entry equals the server's name, DNS name or host name, or
     * appears among its IPs. The comparison is exact and case-sensitive, and entries are used as
     * split, without trimming.
     */
    protected boolean epIsInExcludedList(EndpointReadinessBuilder builder) {
        return stream(((String)builder.getSetting(SUBSCRIPTION_EXCEPTIONS)).split(","))
                .filter(name -> !StringUtils.isBlank(name))
                .anyMatch(name -> name.equals(endpointServer.getName())
                    || name.equals(endpointServer.getDnsName())
                    || name.equals(endpointServer.getHostName())
                    || endpointServer.getIps().contains(name));
    }

    /**
     * Each enabled repository setting is one alternative. The first setting whose every configured
     * repo id is matched by an enabled endpoint repository makes the repository criterion READY.
     * Settings are tried in HashMap iteration order, which is unspecified. Advisories and packages
     * are then judged over just those matched repositories. If no setting qualifies, or none is
     * enabled, all three become NOT_READY. Passing false for setAdvisories or setPackages stores
     * null for that criterion in both outcomes.
     */
    protected void setRepositoriesCriteria(List<EndpointRepository> endpointRepositories,
                                           List<EndpointRdySettingsRepo> configuredRepositories,
                                           boolean setAdvisories, boolean setPackages) {

        Map<Long, Set<String>> configuredRepoIdsBySetting = extractConfiguredNamesLowerCase(configuredRepositories);

        for (Set<String> configuredRepoIds : configuredRepoIdsBySetting.values()) {
            List<EndpointRepository> matchedEnabledRepos = matchRepositoriesLowerCase(endpointRepositories, configuredRepoIds);
            // Compares counts rather than names. For configured {base, updates} with enabled
            // endpoint repos BASE and Updates, both match after lowercasing and 2 == 2 gives
            // READY. A setting with no repo names yields an empty set, so 0 == 0 also counts as a
            // match.
            if (matchedEnabledRepos.size() == configuredRepoIds.size()) {
                endpointReadiness
                        .setRepositoryReady(READY)
                        .setAdvisoriesReady(setAdvisories ? matchHasUpdateInfo(matchedEnabledRepos) : null)
                        .setPackagesReady(setPackages ? matchHasPackages(matchedEnabledRepos) : null);
                // Returning here stops further settings from being tried and skips the NOT_READY
                // assignment below.
                return;
            }
        }

        endpointReadiness
                .setAdvisoriesReady(setAdvisories ? ReadinessCriteriaStatus.NOT_READY : null)
                .setPackagesReady(setPackages ? ReadinessCriteriaStatus.NOT_READY : null)
                .setRepositoryReady(ReadinessCriteriaStatus.NOT_READY);
    }

    /**
     * Groups lowercased repo names by setting id. Disabled or null-enabled settings are skipped,
     * and rows sharing an id merge into one set, so duplicate names collapse.
     */
    private static Map<Long, Set<String>> extractConfiguredNamesLowerCase(List<EndpointRdySettingsRepo> configuredRepositories) {
        Map<Long, Set<String>> namesPerConfigurationMap = new HashMap<>();
        for (EndpointRdySettingsRepo repo : configuredRepositories) {
            if (Boolean.TRUE.equals(repo.getEnabled())) {
                Set<String> names = namesPerConfigurationMap.computeIfAbsent(repo.getId(), k -> new HashSet<>());
                for (EndpointRdyRepoName aName : repo.getRepoNames()) {
                    names.add(aName.getName().toLowerCase());
                }
            }
        }
        return namesPerConfigurationMap;
    }

    protected EndpointReadiness getEndpointReadiness() {
        return endpointReadiness;
    }

    /**
     * Gives READY only when every matched repository reports a non-null package count above zero;
     * an empty list gives READY.
     */
    private static ReadinessCriteriaStatus matchHasPackages(List<EndpointRepository> matchedEnabledRepos) {
        return matchedEnabledRepos.stream().map(EndpointRepository::getNumPackages).allMatch(np -> np != null && np > 0)
                ? ReadinessCriteriaStatus.READY : ReadinessCriteriaStatus.NOT_READY;
    }

    /**
     * Gives READY only when every matched repository has hasUpdateInfo exactly TRUE; a null flag
     * counts as missing.
     */
    private static ReadinessCriteriaStatus matchHasUpdateInfo(List<EndpointRepository> matchedEnabledRepos) {
        return matchedEnabledRepos.stream().map(EndpointRepository::getHasUpdateInfo).allMatch(TRUE::equals)
                ? ReadinessCriteriaStatus.READY : ReadinessCriteriaStatus.NOT_READY;
    }

    /**
     * Keeps enabled, non-null endpoint repositories whose lowercased repo id is among the
     * configured names. Null inputs give an empty list, so the count check then fails unless the
     * configured set is empty.
     */
    private static List<EndpointRepository> matchRepositoriesLowerCase(List<EndpointRepository> endpointRepositories,
            Set<String> configuredNames) {
        if (endpointRepositories == null || configuredNames == null) {
            return emptyList();
        }
        return endpointRepositories.stream()
                .filter(Objects::nonNull)
                .filter(EndpointRepository::getEnabled)
                .filter(r -> r.getRepoId() != null && configuredNames.contains(r.getRepoId().toLowerCase()))
                .collect(toList());
    }

}
