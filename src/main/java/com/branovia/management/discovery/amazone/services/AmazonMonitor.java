/*
 * Reconciles the EC2 instances of one Amazon discovery source with the stored endpoint records on
 * each monitoring cycle. The bean is prototype-scoped, so each instance holds its own source and
 * EC2 client, and setDiscoverySource must be called before init or doMonitor. A cycle recreates
 * the client and removes AWS tags according to the import strategy. It then fetches VMs from the
 * source's own account, plus related organization accounts when the property enables it. It
 * deletes stored endpoints that are no longer reported, creates or updates the rest, and lets the
 * password retriever act. A single refresh event then publishes the added, changed and deleted
 * ids. Sleep intervals are read in minutes from properties and returned in milliseconds.
 */
package com.branovia.management.discovery.amazone.services;

import com.amazonaws.services.ec2.AmazonEC2;
import com.google.common.base.Objects;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.tags.services.TagService;
import com.branovia.management.discovery.amazon.entities.AmazonDiscoverySource;
import com.branovia.management.discovery.amazon.entities.TagsImportStrategy;
import com.branovia.management.discovery.amazone.services.utils.AmazonClientHelper;
import com.branovia.management.discovery.amazone.services.utils.ImportTagsBo;
import com.branovia.management.discovery.monitoring.entities.DiscoverySourceMonitor;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.Tag;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.TagSource;
import com.branovia.model.shared.VLinkState;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.properties.BranoviaProperties;
import com.branovia.service.EndpointServerChangePublisher;
import com.branovia.utils.Pair;
import com.branovia.vmanage.server.service.DiscoverySourcePrioUtil;
import com.branovia.vmanage.server.shared.EndpointServerRefreshDetailsEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.persistence.NonUniqueResultException;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class AmazonMonitor implements DiscoverySourceMonitor<AmazonDiscoverySource> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AmazonClientHelper clientHelper;

    @Autowired
    private EndpointServerService endpointService;

    @Autowired
    private EndpointServerChangePublisher eventPublisher;

    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    private AwsWindowsAdminPasswordRetriever windowsPasswordRetriever;

    @Autowired
    private TagService tagService;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private DiscoverySourcePrioUtil discoverySourcePrioUtil;

    @Autowired
    private LogService logService;

    /**
     * Set once by setDiscoverySource and read throughout every cycle.
     */
    private AmazonDiscoverySource discoverySource;
    /**
     * Replaced on each cycle by restartClient and released by close. It is null before the first
     * cycle and after close.
     */
    private AmazonEC2 client;


    @Override
    public void setDiscoverySource(AmazonDiscoverySource discoverySource) {
        Validate.notNull(discoverySource, "Discovery source is null");
        // The source must already carry an id, so an unsaved entity is rejected.
        Validate.notNull(discoverySource.getId(), "Discovery source ID is null");
        this.discoverySource = discoverySource;
    }


    @Override
    public AmazonDiscoverySource getDiscoverySource() {
        return discoverySource;
    }


    @Override
    public void init(Runnable notifier) {
        // Only checks that setDiscoverySource was called; the notifier is not used by this
        // implementation.
        Validate.notNull(discoverySource, "Discovery source wasn't initialized");
        logger.info("Amazon monitor created for '{}'", discoverySource.getName());
    }


    @Override
    public void startMonitor() {
        // The first run performs exactly the same work as each periodic run.
        doMonitor();
    }


    @Override
    public void doMonitor() {
        // A fresh client each cycle picks up the access key and secret currently stored on the
        // entity.
        restartClient();

        // One event collects ids from every step of the cycle and is published once at the end.
        RefreshEventDetails endpointEvent = new EndpointServerRefreshDetailsEvent();
        updateEndpointsAndTags(endpointEvent);
        // The same event object is passed so changes made here go out in the same publish.
        windowsPasswordRetriever.updateEndpointWindowsAdminPassword(discoverySource, endpointEvent);

        // publish the change
        eventPublisher.sendRefreshEvent(endpointEvent);
    }


    @SuppressWarnings("deprecation")
    private void restartClient() {
        // The previous client is shut down before being replaced; the secret is read back from its
        // secured form.
        close();
        client = clientHelper.createClient(discoverySource.getAccessKey(),
                secureStringService.read(discoverySource.getSecretKey()), null);
    }


    private void updateEndpointsAndTags(RefreshEventDetails endpointEvent) {
        // ImportTagsBo turns the stored strategy and comma-separated tag string into a strategy
        // and a set of keys.
        ImportTagsBo importTagsBo = new ImportTagsBo(discoverySource.getTagsImportStrategy(),
        		discoverySource.getSpecificImportedTags());
        // For any strategy other than ALL, AWS-sourced tags of this source are deleted first. With
        // keys {env}, only tags keyed "env" go; with an empty key set, every AWS tag of the source
        // goes.
        if (importTagsBo.getStrategy() != TagsImportStrategy.ALL) {
            Set<String> importTagKeys = importTagsBo.getTags();
            Predicate<Tag> tagPredicate = importTagKeys.isEmpty() ? (tag) -> true : tag -> importTagKeys.contains(tag.getKey());

            tagService.delete(discoverySource, TagSource.AWS, tagPredicate);
        }
        // Maps each account id to its regions with errors, so endpoints in regions with incomplete
        // data are not deleted.
        Map<String, List<String>> regionsWithErrorsByAccounts = new HashMap<>();
        List<EndpointServer> endpoints;
        if (branoviaProperties.getFetchAwsOrganizationMembers()) {
            Map<AmazonEC2, String> clients = new HashMap<>();
            try {
                // A failure here is logged and the cycle continues with an empty map, so only the
                // source's own account is queried.
                clients = clientHelper.getAllRelatedClients(
                        discoverySource.getAccessKey(),
                        secureStringService.read(discoverySource.getSecretKey()));
            } catch (Exception ex) {
                logger.error(String.format(
                        "Exception while trying to fetch AWS organization members for discovery source: %s",
                        discoverySource.getName()), ex);
            }

            try {
                String currentAccountId = clientHelper.getCurrentAccountId(
                        discoverySource.getAccessKey(),
                        secureStringService.read(discoverySource.getSecretKey()));

                // The source's own client joins the map under its own account id, so it is queried
                // alongside the member accounts.
                clients.put(client, currentAccountId);

                endpoints = new ArrayList<>();
                for (AmazonEC2 cl : clients.keySet()) {
                    // Each account gets a fresh list, handed to retrieveVms and stored under that
                    // account's id.
                    List<String> regionsWithErrors = new LinkedList<>();
                    endpoints.addAll(clientHelper.retrieveVms(cl, importTagsBo, regionsWithErrors, clients.get(cl)));
                    regionsWithErrorsByAccounts.put(clients.get(cl), regionsWithErrors);
                }
            } finally {
                // Member-account clients are created per cycle; the own client is closed by close().
                for (AmazonEC2 cl : clients.keySet()) {
                    // Identity comparison skips the source's own client, leaving its shutdown to
                    // close().
                    if (cl != client) {
                        try {
                            cl.shutdown();
                        } catch (Exception ex) {
                            logger.warn("Failed to close AWS member client", ex);
                        }
                    }
                }
            }


        } else {
            // Without organization mode, only the own client is queried and its errors are
            // recorded under the own account id.
            String currentAccountId = clientHelper.getCurrentAccountId(
                    discoverySource.getAccessKey(),
                    secureStringService.read(discoverySource.getSecretKey()));

            List<String> regionsWithErrors = new LinkedList<>();
            endpoints = clientHelper.retrieveVms(client, importTagsBo, regionsWithErrors, currentAccountId);
            regionsWithErrorsByAccounts.put(currentAccountId, regionsWithErrors);
        }

        // Removals are decided against the full list of fetched VMs before creates and updates
        // run.
        handleRemovedEndpoints(endpoints, endpointEvent, regionsWithErrorsByAccounts);
        handleNewAndUpdatesEndpoints(endpoints, endpointEvent);
    }


    @Override
    public void close() {
        // A second call, or a call before any cycle, does nothing.
        if (client == null)
            return;

        try {
            client.shutdown();
        } catch (Exception ex) {
            logger.warn("Failed to close AWS client", ex);
        } finally {
            // The field is cleared even when shutdown throws, so a later close is a no-op and
            // restartClient starts clean.
            client = null;
        }
    }


    @Override
    public long getSleepTimeForSuccess() {
        // For example, 5 minutes becomes 300000 ms.
        long sleepTimeMinutes = branoviaProperties.getAwsSleepTimeMinutesForSuccess();
        return TimeUnit.MINUTES.toMillis(sleepTimeMinutes);
    }


    @Override
    public long getSleepTimeForError() {
        long sleepTimeMinutes = branoviaProperties.getAwsSleepTimeMinutesForError();
        return TimeUnit.MINUTES.toMillis(sleepTimeMinutes);
    }


    private void handleRemovedEndpoints(List<EndpointServer> endpoints,
                                        RefreshEventDetails endpointEvent,
                                        Map<String, List<String>> regionsWithErrorsByAccounts) {
        // A set gives fast membership checks for the stored endpoints below.
        Collection<String> awsIds = endpoints.stream()
                .map(EndpointServer::getInstanceUuid)
                .collect(Collectors.toSet());

        for (EndpointServer persisted : endpointService.readByDiscoverySource(discoverySource)) {
            // Endpoints without an account id, or whose account has no entry, get an empty list,
            // so no region error protects them from deletion.
            List<String> regionsWithErrors = persisted.getAwsAccountId() == null ? new ArrayList<>()
                    : Optional
                            .ofNullable(
                                    regionsWithErrorsByAccounts.get(persisted.getAwsAccountId()))
                            .orElse(new ArrayList<>());
            // Only stored endpoints not reported in this cycle are candidates for removal.
            if (!awsIds.contains(persisted.getInstanceUuid())) {
                // if Vm is off and not connected, delete it
                if (regionsWithErrors.contains(persisted.getAwsRegion())) {
                    // The endpoint is kept because its region failed to return full data in this
                    // cycle.
                    logger.warn(
                            "Endpoint from the region {} will "
                                    + "not be deleted as not full data fetched from the regions for Account: {}",
                            persisted.getAwsRegion(), persisted.getAwsAccountId());
                } else if (!persisted.isOkPoweredAndConnected()) {
                    if (logger.isDebugEnabled())
                        logger.debug("Deleting Amazon endpoint {} ", persisted.getName());
                    // Reached only when the endpoint is not OK-powered-and-connected. It is
                    // deleted, its id is added to the event, and a system INFO entry is logged.
                    // Powered, connected endpoints are kept even when AWS no longer reports them.
                    endpointService.delete(persisted);
                    endpointEvent.getDeleted().add(persisted.getId());

                    String message = Messages.message("ep.system.delete", persisted.getName(), "Amazon");
                    logService.logBySystemUser(LogLevel.INFO, message, null);
                }
            }
        }
    }


    private void handleNewAndUpdatesEndpoints(List<EndpointServer> endpoints, RefreshEventDetails endpointEvent) {
        // Branovia-assigned tags for all endpoints are read once per cycle, keyed by endpoint id.
        Map<Long, Collection<Tag>> branoviaAssignedTags = endpointService.readAssignedTags(TagSource.BRANOVIA);

        for (EndpointServer endpoint : endpoints) {
            EndpointServer persisted;

            try {
                // The lookup uses region and instance id. An ambiguous result skips only this VM
                // for the cycle and leaves the others to proceed.
                persisted = resolvePersistentEndpoint(endpoint);
            } catch (NonUniqueResultException | IncorrectResultSizeDataAccessException e) {
                final String msg = "Multiple results found for AWS region {} and instance ID {} - ignoring incoming update";
                logger.warn(msg, endpoint.getAwsRegion(), endpoint.getInstanceUuid());
                continue;
            }

            // A new VM is attached to this source, and the instance returned by create supplies
            // the id for the event.
            if (persisted == null) {
                endpoint.setDiscoverySource(discoverySource);
                endpoint = endpointService.create(endpoint);
                endpointEvent.getAdded().add(endpoint.getId());
            } else {
                // in case the Vm already exists update its details. If there are no
                // changes do nothing
                boolean wasUpdated = updateVmObject(persisted, endpoint, branoviaAssignedTags);
                // Only endpoints with at least one changed attribute are saved and reported as
                // changed.
                if (wasUpdated) {
                    endpointService.update(persisted);
                    endpointEvent.getChanged().add(persisted.getId());
                }
            }
        }
    }


    private EndpointServer resolvePersistentEndpoint(EndpointServer endpoint) {
        return endpointService.readByInstanceAwsRegionAndInstanceId(
                endpoint.getAwsRegion(),
                endpoint.getInstanceUuid());
    }


    private boolean updateVmObject(EndpointServer persisted, EndpointServer endpoint,
            Map<Long, Collection<Tag>> branoviaAssignedTags) {
        boolean needUpdate = false;

        // Different DS might report over the same endpoint
        // every time we update the endpoint,
        // we need to check if the current reporting DS is with higher priority
        Pair<DiscoverySource, MachineType> highPrioDs = discoverySourcePrioUtil
                .resolvePrecedence(discoverySource, persisted.getDiscoverySource());
        // resolvePrecedence returns the winning source and machine type. When the stored source is
        // not the winner, the endpoint is reassigned to this monitor's source.
        if (!Objects.equal(persisted.getDiscoverySource(), highPrioDs.getFirst())) {
            persisted.setDiscoverySource(discoverySource);
            needUpdate = true;
        }

        // The machine type always follows the precedence result.
        if (!persisted.getType().equals(highPrioDs.getSec())) {
            persisted.setType(highPrioDs.getSec());
            needUpdate = true;
        }

        // Each mirrored attribute is copied only when it differs. Guava's Objects.equal treats two
        // nulls as equal, so null-to-null never counts as a change.
        if (!Objects.equal(persisted.getName(), endpoint.getName())) {
            persisted.setName(endpoint.getName());
            needUpdate = true;
        }
        if (!Objects.equal(persisted.getDnsName(), endpoint.getDnsName())) {
            persisted.setDnsName(endpoint.getDnsName());
            needUpdate = true;
        }
        if (!Objects.equal(persisted.getIps(), endpoint.getIps())) {
            persisted.setIps(endpoint.getIps());
            needUpdate = true;
        }
        if (!Objects.equal(persisted.getPowerState(), endpoint.getPowerState())) {
            persisted.setPowerState(endpoint.getPowerState());
            needUpdate = true;
        }
        if (!Objects.equal(persisted.getAwsInstanceType(), endpoint.getAwsInstanceType())) {
            persisted.setAwsInstanceType(endpoint.getAwsInstanceType());
            needUpdate = true;
        }
        if (!Objects.equal(persisted.getAwsLaunchTime(), endpoint.getAwsLaunchTime())) {
            persisted.setAwsLaunchTime(endpoint.getAwsLaunchTime());
            needUpdate = true;
        }
        if (!Objects.equal(persisted.getAwsPublicDnsName(), endpoint.getAwsPublicDnsName())) {
            persisted.setAwsPublicDnsName(endpoint.getAwsPublicDnsName());
            needUpdate = true;
        }
        if (!Objects.equal(persisted.getAwsPublicIpAddress(), endpoint.getAwsPublicIpAddress())) {
            persisted.setAwsPublicIpAddress(endpoint.getAwsPublicIpAddress());
            needUpdate = true;
        }
        // The stored tags are replaced by the fetched AWS tags plus the Branovia-assigned tags of
        // this endpoint, so assigned tags survive the refresh. The fetched endpoint's tag set is
        // modified in place.
        if (discoverySource.getTagsImportStrategy() != TagsImportStrategy.NONE
                && !Objects.equal(persisted.getTags(), endpoint.getTags())) {
            // The comparison is against the fetched tags before the Branovia tags are merged in.
            // With the NONE strategy the whole step is skipped.
            Set<Tag> tagsToAssign = endpoint.getTags();
            tagsToAssign.addAll(getBranoviaTagsOnServer(persisted, branoviaAssignedTags));
            Set<Tag> oldTags = persisted.getTags();
            persisted.setTags(tagsToAssign);
            // When the property is enabled, the old and new tags are logged for this endpoint.
            if(branoviaProperties.getLogTagsChangesEnabled()) {
                logger.info(EndpointServer.getTagLogString("AmazonMonitor.updateVmObject", persisted, oldTags));
            }
            needUpdate = true;
        }
        // Credentials are filled only while none are stored and are never overwritten from AWS.
        if (persisted.getCredentials() == null
                && !Objects.equal(persisted.getCredentials(), endpoint.getCredentials())) {
            persisted.setCredentials(endpoint.getCredentials());
            needUpdate = true;
        }

        // Virtualization, zone, account id and region are mirrored like the attributes above.
        if (!Objects.equal(persisted.getAwsVirtualzation(), endpoint.getAwsVirtualzation())) {
            persisted.setAwsVirtualzation(endpoint.getAwsVirtualzation());
            needUpdate = true;
        }
        if (!Objects.equal(persisted.getAwsZone(), endpoint.getAwsZone())) {
            persisted.setAwsZone(endpoint.getAwsZone());
            needUpdate = true;
        }

        if (!Objects.equal(persisted.getAwsAccountId(), endpoint.getAwsAccountId())) {
            persisted.setAwsAccountId(endpoint.getAwsAccountId());
            needUpdate = true;
        }
        if (!Objects.equal(persisted.getAwsRegion(), endpoint.getAwsRegion())) {
            persisted.setAwsRegion(endpoint.getAwsRegion());
            needUpdate = true;
        }
        
        // The guest OS name is filled only while missing.
        if (persisted.getGuestOSFullName() == null
                && !Objects.equal(persisted.getGuestOSFullName(), endpoint.getGuestOSFullName())) {
            persisted.setGuestOSFullName(endpoint.getGuestOSFullName());
            needUpdate = true;
        }

        // OS family and architecture come from AWS only while the stored value is UNKNOWN and the
        // endpoint is not CONNECTED, so values held for a connected endpoint are never replaced.
        if (OsFamily.UNKNOWN.equals(persisted.getOsFamily())
                && !Objects.equal(persisted.getOsFamily(), endpoint.getOsFamily())
                && !VLinkState.CONNECTED.equals(persisted.getVlinkState())) {
            persisted.setOsFamily(endpoint.getOsFamily());
            needUpdate = true;
        }

        if (OsArchitecture.UNKNOWN.equals(persisted.getOsArchitecture())
                && !Objects.equal(persisted.getOsArchitecture(), endpoint.getOsArchitecture())
                && !VLinkState.CONNECTED.equals(persisted.getVlinkState())) {
            persisted.setOsArchitecture(endpoint.getOsArchitecture());
            needUpdate = true;
        }
        // The caller saves the endpoint and reports it as changed only when this returns true.
        return needUpdate;
    }

    private Collection<Tag> getBranoviaTagsOnServer(EndpointServer persisted,
            Map<Long, Collection<Tag>> branoviaAssignedTags) {
        // An endpoint with no Branovia tags yields an empty set rather than null.
        Collection<Tag> tags = branoviaAssignedTags.get(persisted.getId());
        return tags != null ? tags : Collections.emptySet();
    }

}
