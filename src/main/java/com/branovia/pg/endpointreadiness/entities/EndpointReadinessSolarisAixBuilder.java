/*
 * Computes readiness for Solaris and AIX endpoints. Only SOLARIS_11 gets subscription, repository
 * and advisories criteria; any other OS handled here is READY as soon as its connector is READY,
 * and otherwise takes the connector status. Facts come from the fluent setters, while settings and
 * configured repositories come from the shared EndpointReadinessBuilder.
 */
package com.branovia.pg.endpointreadiness.entities;

import com.branovia.model.EndpointServer;
import com.branovia.os.OsName;
import com.branovia.pg.endpointreadiness.services.ReadinessSettingsService;

import java.util.List;

public class EndpointReadinessSolarisAixBuilder extends EndpointReadinessBuilderBase {

    private final EndpointReadinessBuilder builder;

    public EndpointReadinessSolarisAixBuilder(EndpointServer endpointServer, EndpointReadinessBuilder endpointReadinessBuilder) {
        builder = endpointReadinessBuilder;
        setEndpointServer(endpointServer);
        endpointReadiness.setEndpointId(endpointServer.getId());
    }

    @Override
    protected EndpointReadiness calculateReadiness() {
        if (ReadinessCriteriaStatus.READY.equals(setConnectorReadiness())) {
            if (OsName.SOLARIS_11 == endpointServer.getOsName()) {
                // Subscription is skipped, with a null status, when the CHECK_SUBSCRIPTION setting
                // is off or the endpoint is on the excluded list. Unlike the Linux rule, the
                // setting and the list are combined with OR.
                boolean epIsExcluded = !((boolean) builder. getSetting(ReadinessSettingsService.Properties.CHECK_SUBSCRIPTION)) || epIsInExcludedList(builder);
                endpointReadiness.setSubscriptionReady(epIsExcluded ? null : booleanReadiness(endpointReadiness.getHasSubscription()));

                List<EndpointRepository> endpointRepositories = endpointReadiness.getRepositories();
                List<EndpointRdySettingsRepo> configuredRepositories = builder.getEnabledConfiguredRepos(endpointServer.getOsName(), endpointServer.getIps());
                // With no enabled configured repositories or no reported list, the repository and
                // advisories criteria are UNKNOWN instead of being compared.
                if (!configuredRepositories.isEmpty() && endpointRepositories != null) {
                    setRepositoriesCriteria(endpointRepositories, configuredRepositories, true, false);
                } else {
                    endpointReadiness.setAdvisoriesReady(ReadinessCriteriaStatus.UNKNOWN)
                            .setRepositoryReady(ReadinessCriteriaStatus.UNKNOWN);
                }
                // The connector status is left out because this branch is reached only when it is
                // READY.
                endpointReadiness.setReady(calculateReadinessCriteriaStatusFrom(endpointReadiness.getSubscriptionReady(),endpointReadiness.getRepositoryReady(), endpointReadiness.getAdvisoriesReady()));
            } else {
                endpointReadiness.setReady(ReadinessCriteriaStatus.READY);
            }

        } else {
            // Both branches give the overall status the connector's non-READY status; only
            // SOLARIS_11 also marks its three criteria UNKNOWN.
            if (OsName.SOLARIS_11 == endpointServer.getOsName()) {
                endpointReadiness.setSubscriptionReady(ReadinessCriteriaStatus.UNKNOWN)
                        .setAdvisoriesReady(ReadinessCriteriaStatus.UNKNOWN)
                        .setRepositoryReady(ReadinessCriteriaStatus.UNKNOWN);
                endpointReadiness.setReady(endpointReadiness.getConnectorReady());
            }else {
                endpointReadiness.setReady(endpointReadiness.getConnectorReady());
            }
        }


        return endpointReadiness;
    }

    public  EndpointReadinessSolarisAixBuilder setHasSubscription(Boolean subscription) {
        endpointReadiness.setHasSubscription(subscription);
        return this;
    }

    public EndpointReadinessSolarisAixBuilder setRepositories(List<EndpointRepository> repositories) {
        endpointReadiness.setRepositories(repositories);
        return this;
    }

}
