/*
 * Merges a second EndpointServer record into an existing one, changing mergeTo in place and
 * returning it. merge runs field-group helpers in a fixed order, and the order matters. The name
 * and DNS helper reads mergeTo's type before mergeDiscoverySourceData replaces that type and
 * source with the winners chosen by DiscoverySourcePrioUtil. That step then runs the IP, AWS,
 * vSphere, connector and AD merges. The IP merge reads mergeTo's newly set source, while the AWS
 * and vSphere merges key on mergeFrom's type.
 */
package com.branovia.vmanage.server.service;

import com.branovia.model.Credentials;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.utils.Pair;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for merging server objects.
 */
@Component
public class EndpointServerMergeUtil {

    static final Logger logger = LoggerFactory.getLogger(EndpointServerMergeUtil.class);

    /**
     * Decides which of the two discovery sources wins and which machine type the merged server
     * gets.
     */
    @Autowired
    private DiscoverySourcePrioUtil discoverySourcePrioUtil;

    /**
     * mergeFrom is only read; every change lands on mergeTo, which is the same instance returned.
     * Name and DNS must be merged before the discovery source data, since that step overwrites
     * mergeTo's type.
     */
    public EndpointServer merge(EndpointServer mergeFrom, EndpointServer mergeTo) {
        mergeNameAndDnsNAme(mergeFrom, mergeTo);
        mergeOsInfo(mergeFrom, mergeTo);

        mergeDiscoverySourceData(mergeFrom, mergeTo);
        mergeCredentials(mergeFrom, mergeTo);
        mergeInitialDiscoveryTime(mergeFrom, mergeTo);
        mergeDiscoveryData(mergeFrom, mergeTo);

        // Tags accumulate: mergeTo keeps its own tags and gains mergeFrom's; none are removed.
        mergeTo.getTags().addAll(mergeFrom.getTags());
        return mergeTo;
    }

    /**
     * Unconditional, so a null version on mergeFrom clears mergeTo's value.
     */
    private void mergeDiscoveryData(EndpointServer mergeFrom, EndpointServer mergeTo) {
        mergeTo.setDiscoveryFileVersion(mergeFrom.getDiscoveryFileVersion());
    }

    private void mergeInitialDiscoveryTime(EndpointServer mergeFrom, EndpointServer mergeTo) {
        //the first to discover a server knows best
        if (mergeTo.getInitialDiscoveredTime() == null) {
            mergeTo.setInitialDiscoveredTime(mergeFrom.getInitialDiscoveredTime());
        }
    }

    /**
     * A STANDALONE target always takes mergeFrom's name and DNS name; any other target only fills
     * blank values. For example, target VM named "a" with source "b" keeps "a", but a STANDALONE
     * target becomes "b". The tools overview timestamp travels with the name.
     */
    private void mergeNameAndDnsNAme(EndpointServer mergeFrom, EndpointServer mergeTo) {
        boolean toStandalone = mergeTo.getType() == MachineType.STANDALONE;
        if (toStandalone || StringUtils.isEmpty(mergeTo.getName())) {
            mergeTo.setName(mergeFrom.getName());
            mergeTo.setToolsOverviewLastUpdated(mergeFrom.getToolsOverviewLastUpdated());
        }


        if (toStandalone || StringUtils.isEmpty(mergeTo.getDnsName())) {
            mergeTo.setDnsName(mergeFrom.getDnsName());
        }
    }

    /**
     * Unlike the name merge, the override here keys on mergeFrom being STANDALONE; otherwise only
     * blank OS fields are filled. The tools timestamp follows the full OS name.
     */
    private void mergeOsInfo(EndpointServer mergeFrom, EndpointServer mergeTo) {
        boolean fromStandalone = mergeFrom.getType() == MachineType.STANDALONE;
        if (fromStandalone || StringUtils.isEmpty(mergeTo.getGuestOS())) {
            mergeTo.setGuestOS(mergeFrom.getGuestOS());
        }

        if (fromStandalone || StringUtils.isEmpty(mergeTo.getGuestOSFullName())) {
            mergeTo.setGuestOSFullName(mergeFrom.getGuestOSFullName());
            mergeTo.setToolsOverviewLastUpdated(mergeFrom.getToolsOverviewLastUpdated());
        }
    }

    /**
     * Existing target credentials are never replaced; mergeFrom's are only used when the target
     * has none.
     */
    private void mergeCredentials(EndpointServer mergeFrom, EndpointServer mergeTo) {
        Credentials credentials = mergeFrom.getCredentials();
        if (credentials != null && mergeTo.getCredentials() == null) {
            logger.info("Merging ACCESS ACCOUNT CREDENTIALS into server {}: {}", mergeTo.getMachineId().getCoreServerId(), credentials.getAccountName());
            mergeTo.setCredentials(credentials);
        }
    }

    private boolean isDiscoverySourceOtherThanActiveDirectoryOrWsus(DiscoverySource ds) {
        return ds != null && ds.getType() != DiscoverySourceType.AD && ds.getType() != DiscoverySourceType.WSUS;
    }

    /**
     * A null source counts as neither AD nor WSUS.
     */
    private boolean isActiveDirectoryOrWsusDiscoverySource(DiscoverySource ds) {
        return ds != null && (ds.getType() == DiscoverySourceType.AD || ds.getType() == DiscoverySourceType.WSUS);
    }

    /**
     * Both parts of the resolved pair overwrite mergeTo, even when the winning source is null. The
     * sub-merges must run afterwards because mergeMissingProperties checks the winning source on
     * mergeTo.
     */
    private void mergeDiscoverySourceData(EndpointServer mergeFrom, EndpointServer mergeTo) {
        DiscoverySource fromDiscoverySource = mergeFrom.getDiscoverySource();
        DiscoverySource toDiscoverySource = mergeTo.getDiscoverySource();
        Pair<DiscoverySource, MachineType> targetDs = discoverySourcePrioUtil.resolvePrecedence(fromDiscoverySource, toDiscoverySource);
        logger.info("Merging DiscoverySource into server {}: {}", mergeTo.getMachineId().getCoreServerId(), targetDs.getFirst() == null ? null : targetDs.getFirst().getType());
        mergeTo.setType(targetDs.getSec());
        mergeTo.setDiscoverySource(targetDs.getFirst());

        mergeMissingProperties(mergeFrom, mergeTo);
        mergeAwsPropreties(mergeFrom, mergeTo);
        mergeVsphereProperties(mergeFrom, mergeTo);
        mergeWebProperties(mergeFrom, mergeTo);
        mergeActiveDirectoryProperties(mergeFrom, mergeTo);
    }

    /**
     * The IP list is replaced wholesale rather than combined, including when mergeFrom's list is
     * empty.
     */
    private void mergeMissingProperties(EndpointServer mergeFrom, EndpointServer mergeTo) {
        // AD and WSUS discovered targets always take the ips of the source server
        if (isActiveDirectoryOrWsusDiscoverySource(mergeTo.getDiscoverySource())) {
            mergeTo.setIps(mergeFrom.getIps());
        }
    }

    /**
     * A non-null AD GUID on mergeFrom always wins. A null one leaves mergeTo untouched. Replacing
     * a different non-null value is logged as a warning.
     */
    private void mergeActiveDirectoryProperties(EndpointServer mergeFrom, EndpointServer mergeTo) {
        String mergeFromUid = mergeFrom.getActiveDirectoryObjectGuid();
        if (mergeFromUid != null) {
            String mergeToUid = mergeTo.getActiveDirectoryObjectGuid();
            mergeTo.setActiveDirectoryObjectGuid(mergeFromUid);
            if (mergeToUid != null && !mergeToUid.equals(mergeFromUid)) {
                logger.warn("Overriding not NULL AD object UID: {} => {}", mergeFromUid, mergeToUid);
            }
        }
    }

    /**
     * The connector GUID and token are copied when the target has no GUID or mergeFrom uses the
     * WEB protocol (case-insensitive). Example: target GUID "x" with source protocol "ssh" keeps
     * "x". With "web", both values are overwritten, even with nulls.
     */
    private void mergeWebProperties(EndpointServer mergeFrom, EndpointServer mergeTo) {
        //we always prefer web server in comparison to ssh servers
        boolean fromWeb = "WEB".equalsIgnoreCase(mergeFrom.getProtocolInUse());
        boolean toConnected = !StringUtils.isEmpty(mergeTo.getConnectorGuid());
        if (!toConnected || fromWeb) {
            mergeTo.setConnectorGuid(mergeFrom.getConnectorGuid());
            mergeTo.setConnectorToken(mergeFrom.getConnectorToken());
        }
    }

    /**
     * Only applies when mergeFrom is a VM. A VM without a discovery source only contributes its
     * UUID and ESX host. Otherwise the full vSphere snapshot, nulls included, replaces the
     * target's values.
     */
    private void mergeVsphereProperties(EndpointServer mergeFrom, EndpointServer mergeTo) {
        boolean newServerIsVmware = MachineType.VM.equals(mergeFrom.getType());
        if (!newServerIsVmware) {
            return;
        }

        boolean hasDiscoverySource = mergeFrom.getDiscoverySource() != null;
        boolean mergingFromAzureMigrate = !hasDiscoverySource;
        if (mergingFromAzureMigrate) {
            mergeVspherePropertiesFromExternalSource(mergeFrom, mergeTo);
            return;
        }

        logger.info("Merging VSPHERE INFO into server {}: uuid={} toolsStatus={} vcenter={}", mergeTo.getMachineId().getCoreServerId(), mergeFrom.getInstanceUuid(), mergeFrom.getToolsStatus(), mergeFrom.getDiscoverySource());
        mergeTo.setToolsRunningStatus(mergeFrom.getToolsRunningStatus());
        mergeTo.setToolsStatus(mergeFrom.getToolsStatus());
        mergeTo.setToolsVersion(mergeFrom.getToolsVersion());
        mergeTo.setInstanceUuid(mergeFrom.getInstanceUuid());
        mergeTo.setPowerState(mergeFrom.getPowerState());
        mergeTo.setToolsOverviewLastUpdated(mergeFrom.getToolsOverviewLastUpdated());
        mergeTo.setVmxPath(mergeFrom.getVmxPath());
        mergeTo.setRefValue(mergeFrom.getRefValue());
        mergeTo.setEsxHostName(mergeFrom.getEsxHostName());
        mergeTo.setHostLabel(mergeFrom.getHostLabel());
        mergeTo.setHostVersion(mergeFrom.getHostVersion());
        mergeTo.setDataCenterName(mergeFrom.getDataCenterName());
        mergeTo.setClusterName(mergeFrom.getClusterName());
        // Of all statuses, only BLOCKED_BY_QUESTION is carried over; any other status on mergeTo
        // is left as it was.
        if (mergeFrom.getStatus() == EndpointServerStatus.BLOCKED_BY_QUESTION) {
            mergeTo.setStatus(mergeFrom.getStatus());
        }
    }

    private void mergeVspherePropertiesFromExternalSource(EndpointServer mergeFrom, EndpointServer mergeTo) {
        mergeTo.setInstanceUuid(mergeFrom.getInstanceUuid());
        mergeTo.setEsxHostName(mergeFrom.getEsxHostName());
    }

    /**
     * When mergeFrom is AWS, every AWS field is copied as is, so null values clear the target's.
     */
    private void mergeAwsPropreties(EndpointServer mergeFrom, EndpointServer mergeTo) {
        boolean newServerIsAws = MachineType.AWS.equals(mergeFrom.getType());
        if (!newServerIsAws) {
            return;
        }
        logger.info("Merging AWS INFO into server {}: {}", mergeTo.getMachineId().getCoreServerId(), mergeFrom.getInstanceUuid());
        mergeTo.setAwsInstanceType(mergeFrom.getAwsInstanceType());
        mergeTo.setAwsLaunchTime(mergeFrom.getAwsLaunchTime());
        mergeTo.setAwsPublicDnsName(mergeFrom.getAwsPublicDnsName());
        mergeTo.setAwsRegion(mergeFrom.getAwsRegion());
        mergeTo.setAwsVirtualzation(mergeFrom.getAwsVirtualzation());
        mergeTo.setAwsZone(mergeFrom.getAwsZone());
        mergeTo.setAwsPublicIpAddress(mergeFrom.getAwsPublicIpAddress());
    }

}
