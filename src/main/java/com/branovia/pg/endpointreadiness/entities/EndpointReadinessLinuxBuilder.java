/*
 * Computes the readiness of a Linux endpoint from facts that a caller sets through the fluent
 * setters; calculateReadiness turns them into per-criterion statuses and an overall status.
 * Whether the subscription and advisories checks apply depends on the distribution, found by
 * walking the OS hierarchy up to its root. Repository checks compare the reported repositories
 * with enabled configured ones fetched through the shared EndpointReadinessBuilder. When the
 * connector is not READY, every other criterion is set to UNKNOWN.
 */
package com.branovia.pg.endpointreadiness.entities;

import com.branovia.model.EndpointServer;
import com.branovia.os.OsName;
import com.branovia.pg.endpointreadiness.services.ReadinessSettingsService;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

public class EndpointReadinessLinuxBuilder extends EndpointReadinessBuilderBase {


    /**
     * Supplies the settings and the enabled configured repositories that calculateReadiness and
     * isNoCheckSubscription read.
     */
    private final EndpointReadinessBuilder builder;

    /**
     * Indexes into the redHatAndSuse cache that calculateReadiness fills lazily.
     */
    private static final int RED_HAT = 0;
    private static final int SUSE    = 1;

    public EndpointReadinessLinuxBuilder(EndpointServer endpointServer, EndpointReadinessBuilder endpointReadinessBuilder) {
        builder = endpointReadinessBuilder;
        setEndpointServer(endpointServer);
        endpointReadiness.setEndpointId(endpointServer.getId());
    }

    public EndpointReadinessLinuxBuilder setHasSubscription(Boolean subscription) {
        endpointReadiness.setHasSubscription(subscription);
        return this;
    }

    public EndpointReadinessLinuxBuilder setRepositories(List<EndpointRepository> repositories) {
        endpointReadiness.setRepositories(repositories);
        return this;
    }

    /**
     * Creates the list on first use, so repeated calls accumulate repositories even if
     * setRepositories was never called.
     */
    public EndpointReadinessLinuxBuilder addRepository(EndpointRepository repository) {
        List<EndpointRepository> repos = endpointReadiness.getRepositories();
        if (repos == null) {
            repos = new LinkedList<>();
            endpointReadiness.setRepositories(repos);
        }
        repos.add(repository);
        return this;
    }

    @Override
    protected EndpointReadiness calculateReadiness() {
        // The other criteria are evaluated only when the connector status is READY; otherwise the
        // else branch marks them all UNKNOWN.
        if (ReadinessCriteriaStatus.READY.equals(setConnectorReadiness())) {
            //Collection of all the parents of the OsName
            Collection<OsName> parentOs = endpointServer.getOsName().getHierarchyToRoot();

            //Check if RHEL or SUSE to see if the criteria of "check subscription" is relevant; each is evaluated lazily and stays null until asked
            Boolean[] redHatAndSuse = new Boolean[]{null, null };
            Supplier<Boolean> isRedHat = () -> {
                if (redHatAndSuse[RED_HAT] == null) {
                    redHatAndSuse[RED_HAT] = parentOs.contains(OsName.LINUX_RED_HAT_ENTERPRISE);
                }
                return redHatAndSuse[RED_HAT];
            };
            Supplier<Boolean> isSuse = () -> {
                if (redHatAndSuse[SUSE] == null) {
                    redHatAndSuse[SUSE] = parentOs.contains(OsName.LINUX_SUSE);
                }
                return redHatAndSuse[SUSE];
            };

            // A null subscription status, rather than UNKNOWN, marks the criterion as not
            // applicable. isNoCheckSubscription always calls isRedHat, so the RED_HAT slot is
            // filled before the advisories check below reads the array directly. The SUSE slot
            // stays null only when RedHat is true, which already decides that check, and
            // Boolean.TRUE.equals treats null as false.
            boolean noCheckSubscription = isNoCheckSubscription(isRedHat, isSuse);
            endpointReadiness.setSubscriptionReady(noCheckSubscription ? null : booleanReadiness(endpointReadiness.getHasSubscription()));

            //Calculate repositories criteria
            List<EndpointRdySettingsRepo> configuredRepositories = builder.getEnabledConfiguredRepos(endpointServer.getOsName(), endpointServer.getIps());
            //Check if Ubuntu or Debian to see if the criteria of "check advisories" is relevant
            boolean isUbuntuOrDebian =  parentOs.contains(OsName.LINUX_UBUNTU) || parentOs.contains(OsName.LINUX_DEBIAN);
            //Advisories are also skipped for CentOS that is neither RHEL nor SUSE
            boolean skipAdvisoriesReadiness = isUbuntuOrDebian || (!Boolean.TRUE.equals(redHatAndSuse[RED_HAT]) && !Boolean.TRUE.equals(redHatAndSuse[SUSE]) && parentOs.contains(OsName.LINUX_CENTOS));

            List<EndpointRepository> endpointRepositories = endpointReadiness.getRepositories();
            // Repository, packages and advisories criteria are compared only when both configured
            // and reported repositories exist. Otherwise they are UNKNOWN, except that advisories
            // stays null when skipped.
            if (!configuredRepositories.isEmpty() && endpointRepositories != null) {
                setRepositoriesCriteria(endpointRepositories, configuredRepositories, !skipAdvisoriesReadiness, true);
            } else {
                endpointReadiness.setAdvisoriesReady(skipAdvisoriesReadiness ? null : ReadinessCriteriaStatus.UNKNOWN)
                        .setPackagesReady(ReadinessCriteriaStatus.UNKNOWN)
                        .setRepositoryReady(ReadinessCriteriaStatus.UNKNOWN);
            }
        } else {
            endpointReadiness.setAdvisoriesReady(ReadinessCriteriaStatus.UNKNOWN)
                    .setPackagesReady(ReadinessCriteriaStatus.UNKNOWN)
                    .setRepositoryReady(ReadinessCriteriaStatus.UNKNOWN)
                    .setSubscriptionReady(ReadinessCriteriaStatus.UNKNOWN);
        }
        // Combines the connector with four criteria; subscription and advisories may be null here
        // when they do not apply.
        endpointReadiness.setReady(calculateReadinessCriteriaStatusFrom(endpointReadiness.getConnectorReady(), endpointReadiness.getSubscriptionReady(),
                endpointReadiness.getRepositoryReady(), endpointReadiness.getPackagesReady(), endpointReadiness.getAdvisoriesReady()));

        return endpointReadiness;
    }

    /**
     * Checks if Subscription criteria is relevant or not
     * @param isRedHat Method to check if RedHat.
     * @param isSuse Method to check if SUSE.
     * @return True if Subscription criteria should be ignored, False otherwise
     */
    boolean isNoCheckSubscription(Supplier<Boolean> isRedHat, Supplier<Boolean> isSuse) {
        // Skips the check for a RHEL endpoint with an AWS region, for any endpoint that is neither
        // RHEL nor SUSE, or when the CHECK_SUBSCRIPTION setting equals the result of
        // epIsInExcludedList. Example: a setting of true and an endpoint on the excluded list give
        // true == true, so the check is skipped.
        return (endpointServer.getAwsRegion() != null && isRedHat.get())
                || (!isRedHat.get() && !isSuse.get())
                || (((boolean) builder. getSetting(ReadinessSettingsService.Properties.CHECK_SUBSCRIPTION)) == epIsInExcludedList(builder));
    }
}
