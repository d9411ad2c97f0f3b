/*
 * Keeps one row per agent installation in AS_PACKAGE status and decides what to do with each over
 * time. Rows are added on discovery, handed out in limited batches for reporting once the server's
 * status was collected long enough after discovery, marked reported, and re-opened for a further
 * report as they age. When clean-up is enabled, an eligible row leads to a REMOVE activity if a
 * same-group agent runs on its server, or a TAKEOVER activity if it is the only group member and
 * vlink is recent enough, with retries spaced further apart per attempt. Two in-memory structures
 * beside the rows are pruned with them.
 */
package com.branovia.management.as_package.management.services;

import com.google.common.base.Strings;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.management.as_package.management.entities.AsPackageManagementInfo;
import com.branovia.management.as_package.management.repositories.AsPackageManagementRepository;
import com.branovia.model.ActivityCommand;
import com.branovia.model.AgentActivityCommand;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.packaging.VlinkVersion;
import com.branovia.properties.BranoviaProperties;
import com.branovia.queryengine.entities.Filter;

import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.security.PermitAll;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AsPackageManagementServiceImpl implements AsPackageManagementService {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private final int MINUTES_TO_MILISEC_COEF = 60000;
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), the minimum gap before an agent handed out
     * for reporting can be handed out again.
     */
    private final long DAY_TO_MILSEC = 86400000;

    /**
     * Maps agent id to the time in ms it was last returned by readVagentsForReport. Despite the
     * name it holds timestamps, which both hold an agent back for a day and order candidates. It
     * is in memory only, so it is empty after a restart.
     */
    private Map<Long, Long> idToCounterMap = new HashMap<>();

    /**
     * Starts empty so the first clean-up pass loads the resource; if the loaded groups are empty,
     * the resource is read again on every pass.
     */
    private AgentGroups agentGroups = new AgentGroups();

    /**
     * Agent ids already logged as having several same-group installations, so the entry is written
     * once per agent while it stays in AS_PACKAGE status.
     */
    private Set<Long> reportedMultipleAsPackageAgents = new HashSet<>();

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private AsPackageManagementRepository repository;

    @Autowired
    private TimeService timeService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private LogService logService;

    @Autowired
    private SystemUserService systemUserService;

    @Autowired
    private AgentTaskItemService agentTaskItemService;

    @Autowired
    private AsPackageManagementHelper helper;

    @Override
    @Transactional
    @PermitAll
    public void removeVagentsNotInList(List<EndpointVagent> vagents) {
        // A null or empty list means no AS_PACKAGE agents remain, so all rows and memory are
        // cleared; the repository's NOT IN delete is used only with a non-empty id list.
        if(vagents == null || vagents.isEmpty()) {
            repository.deleteAll();
            reportedMultipleAsPackageAgents.clear();
            idToCounterMap.clear();
        } else {
            List<Long> ids = vagents.stream().map(EndpointVagent::getId).collect(Collectors.toList());
            repository.removeVagentsNotInList(ids);
            // The in-memory set and map are pruned to the same ids so they stay in step with the
            // rows.
            reportedMultipleAsPackageAgents.retainAll(ids);
            idToCounterMap.keySet().retainAll(ids);
        }
    }

    @Override
    @Transactional
    @PermitAll
    public int saveNewFromList(List<EndpointVagent> vagents) {
        // Existing agents are matched by id, not equals; every incoming agent is checked against
        // every existing row, so the cost grows with both list sizes.
        List<EndpointVagent> existingVagents = repository.findAll().stream()
                .map(AsPackageManagementInfo::getVagent)
                .collect(Collectors.toList());

        List<EndpointVagent> vagentListToSave = vagents.stream()
                .filter(vagent -> !contains(existingVagents, vagent))
                .collect(Collectors.toList());

        for (EndpointVagent vagentToSave : vagentListToSave) {
            // New rows start unreported. Their discovery time comes from new Date(), while the
            // other time checks in this class read timeService.
            repository.save(new AsPackageManagementInfo()
                    .setVagent(vagentToSave)
                    .setDiscoveryTime(new Date())
                    .setReported(false));
        }

        return vagentListToSave.size();
    }

    private boolean contains(List<EndpointVagent> existingVagents, EndpointVagent vagent) {
        return existingVagents.stream().anyMatch(existingVagent -> existingVagent.getId().equals(vagent.getId()));
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<EndpointVagent> readVagentsForReport(int limit) {
        // Orders by last handout time, with 0 for agents never handed out. So unseen agents come
        // first, then those handed out longest ago.
        Comparator<AsPackageManagementInfo> orderComparator =
                (AsPackageManagementInfo i1, AsPackageManagementInfo i2) -> {
            Long i1cnt = idToCounterMap.getOrDefault(i1.getVagent().getId(), 0L);
            Long i2cnt = idToCounterMap.getOrDefault(i2.getVagent().getId(), 0L);
            return Long.compare(i1cnt, i2cnt);
        };

        // A candidate needs a status collected more than the report delay after discovery, an
        // unreported row, a server that is ON/OK or UNKNOWN, no open agent task, and no handout in
        // the last day; at most limit are returned.
        return filterDiscoveredBeforeLastStatusMinutes(repository.findAll(), branoviaProperties.getAsPackageDelayForReportMin())
                .filter(asPackageManagementInfo ->
                        !asPackageManagementInfo.isReported()
                                && endpointServerPossiblyPoweredOnAndOk(asPackageManagementInfo)
                                && !isActiveTaskFor(asPackageManagementInfo.getVagent())
                                && notReadRecently(asPackageManagementInfo.getVagent().getId())
                )
                .sorted(orderComparator)
                .limit(limit)
                .map(AsPackageManagementInfo::getVagent)
                .peek(this::updateCounter)
                .collect(Collectors.toList());
    }


    @Transactional
    @PermitAll
    public void markAsReported(EndpointVagent vagent) {
        // Precondition: a row exists for this agent id, since the result is used without a null
        // check.
        AsPackageManagementInfo asPackageManagementInfo = repository.findByVagentId(vagent.getId());
        idToCounterMap.remove(vagent.getId());
        // The row is a managed entity, so the change is written at commit. Dropping the counter
        // means a re-opened row is not held back by the one-day wait.
        asPackageManagementInfo.setReported(true).incNumReportsSent();
    }

    @Override
    @Transactional
    @PermitAll
    public void markOldForAdditionalReport() {
        int asPackageNumReportsMax = branoviaProperties.getAsPackageNumReportsMax();
        // Only reported rows with fewer reports than the maximum are re-opened, once discovery is
        // older than reports sent times the days property. Example: with 7 days and 2 reports
        // sent, discovery must be more than 14 days ago.
        repository.findReportedLessThenTimes(asPackageNumReportsMax).stream()
                .filter(this::oldAsPackage)
                .forEach(asPackageManagementInfo -> asPackageManagementInfo.setReported(false));
    }

    @Override
    @Transactional
    @PermitAll
    public void createActivitiesForCleanUp() {
        if(branoviaProperties.isAsPackageCleanUpEnabled()) {
            // Groups must be loaded before fixOrCleanUp looks agents up in them.
            loadAgentGroups();

            int asPackageNumFixAttemptsMax = branoviaProperties.getAsPackageNumFixAttemptsMax();
            // Clean-up reuses the report delay, so a row is acted on only once its server's status
            // was collected that long after discovery. Rows already at the fix-attempt maximum are
            // never fetched.
            filterDiscoveredBeforeLastStatusMinutes(repository.findWithFixAttemptsLessThenTimes(asPackageNumFixAttemptsMax), branoviaProperties.getAsPackageDelayForReportMin())
                    .filter(this::allowedToBeFixedOrCleanedUp)
                    .forEach(this::fixOrCleanUp);
        }
    }

    private boolean endpointServerPossiblyPoweredOnAndOk(AsPackageManagementInfo asPackageManagementInfo) {
        EndpointServer server = asPackageManagementInfo.getVagent().getEndpointServer();
        // UNKNOWN is accepted beside ON and OK, so a server is skipped only when its power state
        // or status is known to be something else.
        return (EndpointServerPowerState.ON.equals(server.getPowerState()) || EndpointServerPowerState.UNKNOWN.equals(server.getPowerState()))
                && (EndpointServerStatus.OK.equals(server.getStatus()) || EndpointServerStatus.UNKNOWN.equals(server.getStatus()));
    }

    private boolean notReadRecently(long vAgentId) {
        long timeRead = idToCounterMap.getOrDefault(vAgentId, 0L);
        // 0 means the agent was never handed out.
        if (timeRead == 0) {
            return true;
        }

        long timeSinceReadInMs = timeService.readCurrentTimeMs() - timeRead;
        // A stored time at or after now, for example after the clock moved back, does not hold the
        // agent back.
        if (timeSinceReadInMs <= 0) {
            return true;
        }

        // Example: a handout 25 hours ago gives 90000000 ms, above 86400000, so the agent is
        // eligible again.
        return timeSinceReadInMs > DAY_TO_MILSEC;
    }

    private void fixOrCleanUp(AsPackageManagementInfo asPackageManagementInfo) {
        EndpointVagent vagent = asPackageManagementInfo.getVagent();
        // An agent name found in no configured group forms a one-name group of its own.
        java.util.Set<String> group = agentGroups.getGroup(vagent.getAgent().getName());

        if(group == null) {
            group = new TreeSet<>();
            group.add(vagent.getAgent().getName());
        }

        Set<EndpointVagent> agentInstallations = vagent.getEndpointServer().getAgentInstallations();
        // Any RUNNING installation of a group member on the same server leads to a REMOVE activity
        // for this agent, and the attempt is counted.
        if(hasRunningAgentsFromGroup(agentInstallations, group)) {
            createActivityFor(AgentTaskAction.REMOVE, vagent);
            updateCleanUpAttemptData(asPackageManagementInfo);
        } else {
            long numAsPackageFromGroup;
            // The count covers group installations in any status, the agent itself included, so 1
            // means no other member is installed. Only then is takeover tried, and an attempt is
            // counted only when vlink supports it; unsupported rows are rechecked every pass
            // without using attempts.
            if((numAsPackageFromGroup = numAgentsFromGroup(agentInstallations, group)) == 1) {
                String vlinkVersion = vagent.getEndpointServer().getVlinkVersion();
                if(vlinkSupportsTakeover(vlinkVersion)) {
                    createActivityFor(AgentTaskAction.TAKEOVER, vagent);
                    updateCleanUpAttemptData(asPackageManagementInfo);
                }
            } else {
                // Two or more group installations with none running: nothing is scheduled and the
                // attempt count stays the same, only a one-time log entry is written.
                reportMultipleAsPackageIfNotYet(vagent, numAsPackageFromGroup);
            }
        }
    }

    private void reportMultipleAsPackageIfNotYet(EndpointVagent vagent, long numAsPackageFromGroup) {
        if(!reportedMultipleAsPackageAgents.contains(vagent.getId())) {
            logService.log(LogLevel.INFO,
                    vagent.getEndpointServer().getObjectDescription(),
                    vagent.getEndpointServer().getMachineId(),
                    Messages.message("logs_moreThenOneAsPackageForAgent", String.valueOf(numAsPackageFromGroup), vagent.getAgent().getName()),
                    null,
                    systemUserService.readSystemUser());
            // Recorded after logging so later passes skip it; the id is pruned when the agent
            // leaves AS_PACKAGE status, so a later return would log again.
            reportedMultipleAsPackageAgents.add(vagent.getId());
        }
    }

    private void updateCleanUpAttemptData(AsPackageManagementInfo asPackageManagementInfo) {
        if(asPackageManagementInfo.getNumFixAttempts() == 0) {
            // The first attempt's time is the base for all later retry spacing in
            // allowedToBeFixedOrCleanedUp.
            asPackageManagementInfo.setFirstFixTime(timeService.readCurrentDate());
        }
        asPackageManagementInfo.incNumFixAttempts();
    }

    private boolean allowedToBeFixedOrCleanedUp(AsPackageManagementInfo asPackageManagementInfo) {
        if(asPackageManagementInfo.getNumFixAttempts() == 0) {
            return true;
        }

        int asPackageHoursForNextFixAttempt = branoviaProperties.getAsPackageHoursForNextFixAttempt();

        // Spacing grows linearly from the first attempt. Example: with 4 hours and 2 attempts
        // done, the first attempt must be more than 8 hours before now.
        Date firstFixAttemptLimit = Date.from(timeService.readCurrentDate().toInstant()
                .minus(asPackageManagementInfo.getNumFixAttempts() * asPackageHoursForNextFixAttempt, ChronoUnit.HOURS)
        );

        return asPackageManagementInfo.getFirstFixTime().getTime() < firstFixAttemptLimit.getTime();
    }

    private boolean vlinkSupportsTakeover(String vLinkVersion) {
        if(Strings.isNullOrEmpty(vLinkVersion)) {
            return false;
        }

        VlinkVersion currentVersion = new VlinkVersion(vLinkVersion);
        VlinkVersion supportedVersion = new VlinkVersion("3.7.1");
        // The ordering is VlinkVersion's own; a null or empty version is treated as not supporting
        // takeover.
        return currentVersion.compareTo(supportedVersion) >= 0;
    }

    private boolean isActiveTaskFor(EndpointVagent vagent) {
        // Any task for this server and agent in one of these four open statuses blocks reporting
        // the agent.
        return agentTaskItemService.countWithVmAndAgentAndStatus(vagent.getEndpointServer(), vagent.getAgent(), Arrays.asList(
                AgentTaskItemStatus.UNKNOWN,
                AgentTaskItemStatus.QUEUED,
                AgentTaskItemStatus.SCHEDULED,
                AgentTaskItemStatus.PENDING_APPROVAL
        )) > 0;
    }

    /**
     * Keeps rows whose server status was collected more than the given minutes after discovery;
     * a server with no collected status is left out.
     * Example: with 10 minutes, the gap must exceed 600000 ms. The product is int arithmetic, so
     * minutes must stay below about 35791.
     */
    private Stream<AsPackageManagementInfo> filterDiscoveredBeforeLastStatusMinutes(List<AsPackageManagementInfo> asPackageManagementInfoList, int minutes) {
        Predicate<AsPackageManagementInfo> timeFilter = asPackageManagementInfo -> asPackageManagementInfo.getVagent().getEndpointServer().getLastStatusCollected() != null
                && asPackageManagementInfo.getVagent().getEndpointServer().getLastStatusCollected().getTime()
                - asPackageManagementInfo.getDiscoveryTime().getTime()
                > minutes * MINUTES_TO_MILISEC_COEF;

        return asPackageManagementInfoList.stream().filter(timeFilter);
    }

    private long numAgentsFromGroup(Set<EndpointVagent> installations, java.util.Set<String> group) {
        // Counts installations in any status whose agent name is in the group.
        return installations.stream().filter(vagent -> group.contains(vagent.getAgent().getName())).count();
    }

    private boolean hasRunningAgentsFromGroup(Set<EndpointVagent> installations, java.util.Set<String> group) {
        Optional<EndpointVagent> runningFromGroup = installations.stream()
                .filter(vagent -> EndpointVagentStatus.RUNNING.equals(vagent.getStatus()) && group.contains(vagent.getAgent().getName()))
                .findFirst();

        return runningFromGroup.isPresent();
    }

    private void createActivityFor(AgentTaskAction action, EndpointVagent vagent) {
        // The query-engine filter selects exactly this agent's server by its id.
        Filter vmFilter = new Filter("{ \"id\" : {\"$in\": [\"" + vagent.getEndpointServer().getId() + "\"]} }");
        try {
            // Permission and Branovia failures are logged and not rethrown. The caller still counts
            // the attempt.
            activityService.createActivity(new ActivityCommand[]{new AgentActivityCommand(action, vmFilter, Collections.singleton(vagent.getAgent()), null)});

            // Reached only when createActivity returns without throwing.
            logService.log(LogLevel.INFO,
                    vagent.getEndpointServer().getObjectDescription(),
                    vagent.getEndpointServer().getMachineId(),
                    Messages.message("logs_AsPacakgeAgentScheduledForAction", vagent.getAgent().getNameAndVersion(), getStringForAction(action)),
                    null,
                    systemUserService.readSystemUser());
        } catch (PermissionException | BranoviaException e) {
            logger.error("Cannot create " + action + " action for an as-package agent", e);
        }
    }

    private String getStringForAction(AgentTaskAction action) {
        switch(action) {
            case REMOVE:
                return Messages.message("logs_RemoveAsPackageAction");
            case TAKEOVER:
                return Messages.message("logs_TakeoverAsPackageAction");
        }

        // Actions other than REMOVE and TAKEOVER give an empty label in the log message.
        return "";
    }

    private void loadAgentGroups() {
        if(agentGroups.isEmpty()) {
            agentGroups = helper.loadAgentGroups();
        }
    }

    private boolean oldAsPackage(AsPackageManagementInfo asPackageManagementInfo) {
        int daysForAdditionalReport = branoviaProperties.getAsPackageDaysForNextReport();

        Date discoveredOldLimit = Date.from(timeService.readCurrentDate().toInstant()
                .minus(asPackageManagementInfo.getNumReportsSent() * daysForAdditionalReport, ChronoUnit.DAYS)
        );

        return asPackageManagementInfo.getDiscoveryTime().getTime() < discoveredOldLimit.getTime();
    }

    private void updateCounter(EndpointVagent endpointVagent) {
        // Uses timeService, the same clock notReadRecently compares against.
        idToCounterMap.put(endpointVagent.getId(), timeService.readCurrentTimeMs());
    }

    /**
     * A set of name groups. getGroup returns the first group found that contains the name, and
     * HashSet iteration order is unspecified, so a name listed in two groups may resolve to
     * either.
     */
    public static class AgentGroups extends HashSet<java.util.Set<String>> {

        public Set<String> getGroup(String name) {
            Optional<java.util.Set<String>> findResult = stream().filter(group -> group.contains(name))
                    .findFirst();

            return findResult.orElse(null);
        }

        /**
         * Copies the raw collection into a new set of names; adding a group equal to one already
         * held leaves the outer set unchanged.
         */
        public AgentGroups addGroup(Collection group) {
            java.util.Set<String> groupToAdd = new HashSet<>();
            groupToAdd.addAll(group);
            add(groupToAdd);

            return this;
        }
    }
}
