/*
 * Computes readiness for a Windows endpoint from facts set through the fluent setters.
 * calculateReadiness rates the PowerShell execution policy and then follows one of two update
 * paths chosen by setWsus. The WSUS path matches the reported WSUS address against configured
 * Windows repository names and checks how recently the update agent communicated. The other path
 * uses reported booleans for Microsoft Update. The overall status combines the connector with the
 * chosen path's criteria. setWsus and setWsusCommunicationDelayMin are read inside
 * calculateReadiness, so they must be called before it.
 */
package com.branovia.pg.endpointreadiness.entities;

import com.branovia.model.EndpointServer;
import com.branovia.os.OsName;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

public class EndpointReadinessWindowsBuilder extends EndpointReadinessBuilderBase {


    /**
     * Lower-case policies that count as READY; the reported policy is lowercased before lookup, so
     * RemoteSigned matches.
     */
    private static final List<String> PS_POLICIES_READY_FOR_PS_EXEC_POLICIES = List.of("remotesigned", "unrestricted", "bypass");

    private final EndpointReadinessBuilder builder;
    /**
     * Minutes after wuaLastCommunicated during which WSUS communication still counts as READY;
     * stays 0 unless setWsusCommunicationDelayMin is called.
     */
    private int wsusCommDelayMin;
    /**
     * Selects the WSUS path; the default false selects the Microsoft Update path.
     */
    private boolean isWsus;
    /**
     * Kept on the builder rather than on endpointReadiness; null yields UNKNOWN WSUS
     * communication.
     */
    private Date wuaLastCommunicated = null;

    public EndpointReadinessWindowsBuilder(EndpointServer endpointServer, EndpointReadinessBuilder builder) {
        this.builder = builder;
        setEndpointServer(endpointServer);
        endpointReadiness.setEndpointId(endpointServer.getId());
    }

    public EndpointReadinessWindowsBuilder setPsVersion(Integer psVersion) {
        endpointReadiness.setPsVersion(psVersion);
        return this;
    }

    public EndpointReadinessWindowsBuilder setPsExecPolicy(String psExecPolicy) {
        endpointReadiness.setPsExecPolicy(psExecPolicy);
        return this;
    }

    public EndpointReadinessWindowsBuilder setWsusAutomaticUpdates(Boolean wsusAutomaticUpdates) {
        endpointReadiness.setWsusAutomaticUpdates(wsusAutomaticUpdates);
        return this;
    }

    public EndpointReadinessWindowsBuilder setHasUpdateServiceLocation(Boolean hasUpdateServiceLocation) {
        endpointReadiness.setHasUpdateServiceLocation(hasUpdateServiceLocation);
        return this;
    }

    public EndpointReadinessWindowsBuilder setCanReachMicrosoftUpdate(Boolean canReachMicrosoftUpdate) {
        endpointReadiness.setCanReachMicrosoftUpdate(canReachMicrosoftUpdate);
        return this;
    }

    public EndpointReadinessWindowsBuilder setHasMicrosoftUpdateService(Boolean hasMicrosoftUpdateService) {
        endpointReadiness.setHasMicrosoftUpdateService(hasMicrosoftUpdateService);
        return this;
    }

    public EndpointReadinessWindowsBuilder setWsusUrl(String wsusUrl) {
        endpointReadiness.setWsusUrl(wsusUrl);
        return this;
    }

    public EndpointReadinessWindowsBuilder setWuaLastCommunicated(Date wuaLastCommunicated) {
        this.wuaLastCommunicated = wuaLastCommunicated;
        return this;
    }

    @Override
    protected EndpointReadiness calculateReadiness() {
        if (ReadinessCriteriaStatus.READY.equals(setConnectorReadiness())) {
            String psPolicy = endpointReadiness.getPsExecPolicy();
            if (psPolicy != null) {
                psPolicy = psPolicy.toLowerCase();
            }
            // A null policy gives UNKNOWN, a listed policy gives READY, and any other value, such
            // as Restricted, gives NOT_READY.
            endpointReadiness.setPsPolicyReady(psPolicy == null ? ReadinessCriteriaStatus.UNKNOWN : PS_POLICIES_READY_FOR_PS_EXEC_POLICIES.contains(psPolicy) ? ReadinessCriteriaStatus.READY : ReadinessCriteriaStatus.NOT_READY);

            ReadinessCriteriaStatus hasUpdateServiceLocationReadiness = booleanReadiness(endpointReadiness.getHasUpdateServiceLocation());
            String wsusUrl = endpointReadiness.getWsusUrl();
            ReadinessCriteriaStatus repositoryReadiness;
            ReadinessCriteriaStatus wuaCommunicationReadiness;
            if (isWsus) {
                ReadinessCriteriaStatus wsusUrlReadiness = calcWsusUrlReadiness(wsusUrl);
                // On WSUS, repository readiness combines the update-service-location flag with the
                // URL match.
                repositoryReadiness = calculateReadinessCriteriaStatusFrom(hasUpdateServiceLocationReadiness, wsusUrlReadiness);
                // Example: a last communication at 10:00 with a 60-minute delay is READY until
                // 11:00 and NOT_READY after; with a delay of 0, any past time is NOT_READY.
                wuaCommunicationReadiness = wuaLastCommunicated == null ? ReadinessCriteriaStatus.UNKNOWN : DateUtils.addMinutes(wuaLastCommunicated, wsusCommDelayMin).after(new Date()) ? ReadinessCriteriaStatus.READY : ReadinessCriteriaStatus.NOT_READY;

                Boolean wsusAutomaticUpdates = endpointReadiness.getWsusAutomaticUpdates();
                endpointReadiness.setWsusAutomaticUpdatesReady(wsusAutomaticUpdates == null ? ReadinessCriteriaStatus.UNKNOWN : wsusAutomaticUpdates ? ReadinessCriteriaStatus.READY : ReadinessCriteriaStatus.NOT_READY);
            } else {
                // Outside WSUS, wsusAutomaticUpdatesReady is never set, and the overall status
                // below leaves it out.
                repositoryReadiness = booleanReadiness(endpointReadiness.getHasMicrosoftUpdateService());
                wuaCommunicationReadiness = booleanReadiness(endpointReadiness.getCanReachMicrosoftUpdate());
            }
            endpointReadiness.setRepositoryReady(repositoryReadiness);
            endpointReadiness.setWuaCommunicationReady(wuaCommunicationReadiness);
        } else {
            endpointReadiness.setPsPolicyReady(ReadinessCriteriaStatus.UNKNOWN)
                    .setRepositoryReady(ReadinessCriteriaStatus.UNKNOWN)
                    .setWuaCommunicationReady(ReadinessCriteriaStatus.UNKNOWN)
                    .setWsusAutomaticUpdatesReady(ReadinessCriteriaStatus.UNKNOWN);
        }
        // The WSUS variant adds the automatic-updates criterion to the four statuses used
        // otherwise.
        endpointReadiness.setReady(isWsus ?
                calculateReadinessCriteriaStatusFrom(endpointReadiness.getConnectorReady(), endpointReadiness.getWsusAutomaticUpdatesReady(), endpointReadiness.getPsPolicyReady(), endpointReadiness.getRepositoryReady(), endpointReadiness.getWuaCommunicationReady()) :
                calculateReadinessCriteriaStatusFrom(endpointReadiness.getConnectorReady(), endpointReadiness.getPsPolicyReady(), endpointReadiness.getRepositoryReady(), endpointReadiness.getWuaCommunicationReady()));

        return endpointReadiness;
    }

    /**
     * Checks if the WSUS url recognized on the endpoint includes the name of a configured Windows repository
     * @param wsusUrl WsusUrl reported by the endpoint
     * @return UNKNOWN if the url or the configured repositories are missing, READY if a repository name matches, NOT_READY otherwise
     */
    private ReadinessCriteriaStatus calcWsusUrlReadiness(String wsusUrl) {
        if (wsusUrl == null) {
            return ReadinessCriteriaStatus.UNKNOWN;
        }

        // Looks up repositories under OsName.ALL_WINDOWS rather than the endpoint's own OS name,
        // passing the endpoint's IPs.
        List<EndpointRdySettingsRepo> configuredRepositories = builder.getEnabledConfiguredRepos(OsName.ALL_WINDOWS, endpointServer.getIps());
        if (configuredRepositories.isEmpty()) {
            return ReadinessCriteriaStatus.UNKNOWN;
        }

        String lowerCaseWsusUrl = wsusUrl.toLowerCase();
        // Case-insensitive substring match over every name of every enabled repository; for
        // example, a name WSUS01 matches an address containing wsus01.
        boolean repoFound = configuredRepositories.stream()
                .flatMap(repo -> repo.getRepoNames().stream())
                .anyMatch(repoNameObj -> lowerCaseWsusUrl.contains(repoNameObj.getName().toLowerCase()));
        return repoFound ? ReadinessCriteriaStatus.READY : ReadinessCriteriaStatus.NOT_READY;
    }

    /**
     * Package-private, unlike the other setters; only the WSUS path reads the value.
     */
    EndpointReadinessWindowsBuilder setWsusCommunicationDelayMin(int wsusCommDelayMin) {
        this.wsusCommDelayMin = wsusCommDelayMin;
        return this;
    }

    public EndpointReadinessWindowsBuilder setWsus(boolean isWsus) {
        this.isWsus = isWsus;
        return this;
    }
}
