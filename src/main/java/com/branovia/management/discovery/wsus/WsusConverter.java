/*
 * Turns WSUS discovery data into persistence entities: groups become ComputerGroup records with
 * parent links, replicas become PgWsusServer records, and computer items become PgComputer records
 * with normalized OS fields. It also offers helpers that map approval-status strings and match a
 * domain name to a known endpoint server. Group and computer conversions are independent. The
 * caller links them by passing a function that resolves a computer's group ids to ComputerGroup
 * entities. The class keeps no mutable state of its own; only the computer conversion writes into
 * a caller-supplied set.
 */
package com.branovia.management.discovery.wsus;

import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.management.discovery.wsus.dtos.ComputersItem;
import com.branovia.management.discovery.wsus.dtos.Group;
import com.branovia.management.discovery.wsus.dtos.PgComputersAndGroups;
import com.branovia.management.discovery.wsus.dtos.Replica;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.os.OsPropertiesNormalizer;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgWsusServer;
import com.branovia.patchgovernance.entities.WsusTargeting;
import com.branovia.patchgovernance.services.PgComputerHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class WsusConverter {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Injected by bean name, so OS names are normalized with the WSUS-specific mapping rather than
     * another OsPropertiesNormalizer bean.
     */
    private final OsPropertiesNormalizer osPropertiesNormalizer;
    private final PgComputerHelper pgComputerHelper;
    private final EndpointServerService endpointServerService;

    @Autowired
    public WsusConverter(@Qualifier("wsusOsPropertiesNormalizer") OsPropertiesNormalizer osPropertiesNormalizer,
                         PgComputerHelper pgComputerHelper,
                         EndpointServerService endpointServerService) {
        this.osPropertiesNormalizer = osPropertiesNormalizer;
        this.pgComputerHelper = pgComputerHelper;
        this.endpointServerService = endpointServerService;
    }

    /**
     * Works in two passes: first it builds a child-to-parent map from every group's subGroups,
     * then it converts each group and sets its parent uid from that map, so the order of the input
     * list does not matter. A group listed in no subGroups gets a null parent. If a uid appears
     * under two parents, the parent later in the list wins.
     */
    public Set<ComputerGroup> toEntities(List<Group> groups) {
        Map<String, String> parentMap = new HashMap<>();


        //child uid -> parent uid
        for (Group group : groups) {
            String uid = group.getUid();
            List<String> subGroups = group.getSubGroups();
            if (subGroups != null)
                for (String sub : subGroups)
                    parentMap.put(sub, uid);
        }

        return groups.stream()
                .map(this::convertGroup)
                .peek(g -> g.setParentUid(parentMap.get(g.getUid())))
                .collect(Collectors.toSet());
    }

    private ComputerGroup convertGroup(Group group) {
        return new ComputerGroup()
                .setName(group.getName())
                .setUid(group.getUid())
                .setSource(ComputerGroupSource.WSUS)
                .setStatus(GroupStatus.READY);
    }

    public List<PgWsusServer> toWsusEntity(List<Replica> replicas) {
        return replicas.stream()
                .map(this::convertReplica)
                .collect(Collectors.toList());
    }

    private PgWsusServer convertReplica(Replica replica) {
        return new PgWsusServer()
                .setFullDomainName(replica.getFullDomainName())
                .setUid(replica.getUid());
    }

    /**
     * Adds each item's uid to the caller's set before converting that item, so the set must be
     * mutable and still records the uid if conversion throws. Entries are added as the stream is
     * collected, not up front.
     */
    public List<PgComputer> toEntities(List<ComputersItem> computers,
                                       Function<List<String>, List<ComputerGroup>> groupSupplier,
                                       Set<String> pgComputerUids) {
        return computers.stream()
                .map(computer -> {
                    pgComputerUids.add(computer.getUid());
                    return toEntity(computer, groupSupplier);
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private PgComputer toEntity(ComputersItem computer,
                                Function<List<String>, List<ComputerGroup>> groupSupplier) {
        // The item's group id list is resolved through the caller's function, and the result is
        // attached with READY status.
        List<ComputerGroup> groups = groupSupplier.apply(computer.getGroupId());

        // The endpoint name reuses the full domain name, and the three timestamps are built with
        // the Date milliseconds constructor.
        PgComputer pgComputer = new PgComputer()
                .setGroups(groups, GroupStatus.READY)
                .setUid(computer.getUid())
                .setFullDomainName(computer.getFullDomainName())
                .setEndpointName(computer.getFullDomainName())
                .setIpAddress(computer.getiPAddress())
                .setOsFamily(getOsFamily(computer))
                .setOsFullName(computer.getOsDescription())
                .setOsName(getOsName(computer.getOsDescription()))
                .setOsArchitecture(getOsArchitecture(computer.getOsArchitecture()))
                .setLastSyncTime(new Date(computer.getLastSyncTime()))
                .setLastSyncResult(computer.getLastSyncResult())
                .setLastReportedStatusTime(new Date(computer.getLastReportedStatusTime()))
                .setLastReportedInventoryTime(new Date(computer.getLastReportedInventoryTime()))
                .setWsusUid(computer.getParentServerUid())
                .setWsusTargeting(convertTargeting(computer.getTargetingMode()));

        // Runs last with a null second argument, after groups, uid and OS fields have been set on
        // the computer.
        pgComputerHelper.setComputerMaintenanceWindow(pgComputer, null);

        return pgComputer;
    }

    private WsusTargeting convertTargeting(PgComputersAndGroups.TargetingMode targetingMode) {
        return WsusTargeting.SERVER; // TODO support
    }

    /**
     * AMD64 maps to x64, checked first by exact match; any other value containing 32 or 86 maps to
     * x32, so x86 becomes x32. Everything else, such as ARM64, stays UNKNOWN.
     */
    private OsArchitecture getOsArchitecture(String osArchitecture) {
        OsArchitecture architecture = OsArchitecture.UNKNOWN;
        if ("AMD64".equals(osArchitecture))
            architecture = OsArchitecture.x64;
        else if (osArchitecture.contains("32") || osArchitecture.contains("86"))
            architecture = OsArchitecture.x32;
        return architecture;
    }

    private OsName getOsName(String description) {
        return osPropertiesNormalizer.normalizeName(description);
    }

    private OsFamily getOsFamily(ComputersItem computer) {
        // Uppercases the WSUS family string and looks up the enum constant of that name, so
        // matching ignores case; a string with no matching constant makes valueOf throw
        // IllegalArgumentException.
        return OsFamily.valueOf(computer.getOsFamily().toUpperCase());
    }

    /**
     * Matching ignores case, so NotApproved yields UNAPPROVED. Any string other than install,
     * uninstall or notapproved returns null.
     */
    public ApprovalStatus convertApprovalStatus(String approvalStatus) {
        ApprovalStatus result = null;

        switch (approvalStatus.toLowerCase()) {
            case "install":
                result = ApprovalStatus.APPROVED_INSTALL;
                break;
            case "uninstall":
                result = ApprovalStatus.APPROVED_REMOVE;
                break;
            case "notapproved":
                result = ApprovalStatus.UNAPPROVED;
                break;
        }

        return result;
    }

    /**
     * Tries the lookups in order DNS name, hostname, plain name, and finally resolved IP
     * addresses, stopping at the first lookup that yields any server. Returns the first match in
     * that list, or null when every step finds nothing.
     */
    public EndpointServer matchEndpointServer(String fullDomainName) {
        List<EndpointServer> endpointServers;
        endpointServers = endpointServerService.findMatchByDnsName(fullDomainName);
        if (endpointServers.isEmpty())
            endpointServers = endpointServerService.findMatchByHostname(fullDomainName);
        if (endpointServers.isEmpty())
            endpointServers = endpointServerService.findMatchByName(fullDomainName);
        if (endpointServers.isEmpty()) {
            try {
                // Resolves the name to all of its addresses and searches endpoint servers by every
                // resulting IP string at once.
                List<String> ips = Stream.of(InetAddress.getAllByName(fullDomainName))
                        .map(InetAddress::getHostAddress)
                        .collect(Collectors.toList());
                endpointServers = endpointServerService.readByIpsNotSecured(ips.toArray(new String[ips.size()]));
            } catch (UnknownHostException e) {
                // A name that does not resolve is only logged; the empty list stays in place, so
                // the method returns null.
                logger.warn("Cannot resolve name to address: {}", fullDomainName);
            }
        }

        return endpointServers.isEmpty() ? null : endpointServers.get(0);
    }
}
