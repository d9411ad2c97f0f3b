/*
 * Synchronises one WSUS discovery source into the local database: computer groups, computers,
 * replica servers, group approval statuses and per-computer update statuses. setDiscoverySource
 * must run before init, and init before startMonitor or doMonitor. fetchAndSyncAll sets the busy
 * flag and asks the client for groups and computers. Each later phase starts from the finally
 * block of the one before it: groups and computers, then group approvals when enabled, then
 * per-computer summaries. freeToWork is cleared when a sync begins and set again only when the
 * per-computer phase ends or the client reports an error.
 */
package com.branovia.management.discovery.wsus.services;

import static com.branovia.core.localization.services.Messages.message;
import static com.branovia.vmanage.server.shared.BranoviaExitCode.GENERAL_ERROR;
import static java.lang.Math.min;

import com.branovia.computergroups.services.SmartGroupService;
import com.branovia.computergroups.services.WsusGroupsHelper;
import com.branovia.core.auditing.services.LogService;
import com.branovia.event.AsyncContext;
import com.branovia.management.discovery.monitoring.entities.DiscoverySourceMonitor;
import com.branovia.management.discovery.wsus.WsusConverter;
import com.branovia.management.discovery.wsus.dtos.ComputersItem;
import com.branovia.management.discovery.wsus.dtos.ComputersUpdate;
import com.branovia.management.discovery.wsus.dtos.PatchApprovalStatusAndSummaries;
import com.branovia.management.discovery.wsus.dtos.PatchStatusAndSummaries;
import com.branovia.management.discovery.wsus.dtos.PgComputersAndGroups;
import com.branovia.management.discovery.wsus.dtos.UpdateSummaryPerComputer;
import com.branovia.management.discovery.wsus.dtos.UpdatesItem;
import com.branovia.management.discovery.wsus.entities.WsusDiscoverySource;
import com.branovia.management.discovery.wsus.services.exceptions.WsusGetGroupsAndComputersException;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.BranoviaForkJoinPool;
import com.branovia.patchgovernance.dtos.wsus.WindowsComputerUpdateItem;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgWsusServer;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.services.ComputerGroupsService;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.patchgovernance.services.PgWsusServerService;
import com.branovia.patchgovernance.services.UpdatesService;
import com.branovia.patchgovernance.services.updates.ComputerUpdateStatusService;
import com.branovia.pg.patchlimit.services.ComputerIgnoredPatchesCache;
import com.branovia.properties.BranoviaProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own instance, so the discovery source, busy flag,
 * skip counter and pool below belong to a single monitor.
 */
@Component
@Scope("prototype")
public class WsusMonitor implements DiscoverySourceMonitor<WsusDiscoverySource> {

	/**
	 * How many calls in a row fetchAndSyncAll ignores while a sync is still marked busy; the call
	 * after that starts a new sync anyway.
	 */
	private static final int MAX_SKIP = 3;

	private static final String GET_COMPUTER_GROUPS_FROM_WSUS = "Get groups and computers in group from WSUS";

	private static final String GET_UPDATE_SUMMARIES_PER_GROUP = "Get update summaries per group from WSUS";

	private static final String GET_UPDATE_SUMMARIES_PER_COMPUTER = "Get update summaries per computer from WSUS";

	private static final String UNASSIGNED_COMPUTERS = "Unassigned Computers";

	private static final String ALL_COMPUTERS = "All Computers";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private PgComputerService pgComputerService;

	@Autowired
	private ComputerGroupsService computerGroupsService;

	@Autowired
	private WsusClient client;

	@Autowired
	private UpdatesService updatesService;

	@Autowired
	private ComputerUpdateStatusService computerUpdateStatusService;

	@Autowired
	private WsusConverter converter;

	@Autowired
	private BranoviaProperties branoviaProperties;

	@Autowired
	private LogService logService;

	@Autowired
	private ComputerIgnoredPatchesCache computerIgnoredPatchesCache;

	@Autowired
	private PgWsusServerService pgWsusServerService;

	@Autowired
	private SmartGroupService smartGroupService;

	private AsyncContext asyncContext;

	private WsusGroupsHelper wsusGroupsHelper;

	private WsusDsComputerService wsusDsComputerService;

	private WsusDiscoverySource discoverySource;

	private Runnable notifier;

	private ForkJoinPool forkJoinPool;

	/**
	 * False from the start of fetchAndSyncAll until the per-computer phase finishes or the client
	 * error handler runs; it is the only guard against overlapping syncs.
	 */
	private boolean freeToWork = true;

	/**
	 * Counts calls skipped while busy; set back to 0 each time a sync actually starts.
	 */
	private int currentSkipped;

	@Autowired
	public void setWsusGroupsHelper(WsusGroupsHelper wsusGroupsHelper) {
		this.wsusGroupsHelper = wsusGroupsHelper;
	}

	@Autowired
	public void setWsusMonitorService(WsusDsComputerService wsusDsComputerService) {
		this.wsusDsComputerService = wsusDsComputerService;
	}

	@Autowired
	public void setAsyncContext(AsyncContext asyncContext) {
		this.asyncContext = asyncContext;
	}

	@Override
	public WsusDiscoverySource getDiscoverySource() {
		return discoverySource;
	}

	@Override
	public void setDiscoverySource(WsusDiscoverySource discoverySource) {
		// Both checks fail fast with IllegalArgumentException, so init and the logging, which call
		// getName on this field, never see a null source.
		Validate.notNull(discoverySource, "Discovery source is null");
		Validate.notNull(discoverySource.getId(), "Discovery source ID is null");
		this.discoverySource = discoverySource;
	}

	/**
	 * Hands the current discovery source to the client and computer service; calling it before
	 * setDiscoverySource fails with a NullPointerException at the log line.
	 */
	public void init(Runnable notifier) {
		this.notifier = notifier;
		client.setDiscoverySource(discoverySource);
		wsusDsComputerService.setDiscoverySource(discoverySource);
		logger.info("WSUS monitor created for '{}'", discoverySource.getName());
	}

	/**
	 * Runs the same path as doMonitor, so a first run is also subject to the busy check and skip
	 * counter.
	 */
	public void startMonitor() {
		Validate.notNull(client, "WSUS client instance was not created");
		fetchAndSyncAll();
	}

	public void doMonitor() {
		Validate.notNull(client, "WSUS client instance wasn't initialized");
		fetchAndSyncAll();
	}

	public void close() {
		logger.info("WSUS monitor closed for '{}'", discoverySource.getName());
	}

	/**
	 * A property value of 5 minutes, for example, gives 300000 milliseconds.
	 */
	public long getSleepTimeForSuccess() {
		long sleepTimeMinutes = branoviaProperties.getWsusSleepTimeMinutesForSuccess();
		return TimeUnit.MINUTES.toMillis(sleepTimeMinutes);
	}

	public long getSleepTimeForError() {
		long sleepTimeMinutes = branoviaProperties.getWsusSleepTimeMinutesForError();
		return TimeUnit.MINUTES.toMillis(sleepTimeMinutes);
	}

	/**
	 * Passed through without unit conversion, unlike the two sleep times above.
	 */
	public long getStartDelayOverride() {
		return branoviaProperties.getWsusDsPersistedInitialDelay();
	}

	/**
	 * Wraps the handler so any error the client reports first marks the monitor free, letting the
	 * next doMonitor start a fresh sync, then forwards to the given handler when one is supplied.
	 */
	public void setErrorHandler(Consumer<Exception> errorHandler) {
		Consumer<Exception> consumer = e -> freeToWork = true;
		if (errorHandler != null) {
			consumer = consumer.andThen(errorHandler);
		}
		client.setErrorHandler(consumer);
	}

	// ======================================= Helper methods =======================================

	private void fetchAndSyncAll() {
		// Trace with MAX_SKIP 3: while busy, calls one to three raise the counter to 1, 2 and 3
		// and return; the fourth raises it to 4, fails the check and falls through to start a new
		// sync.
		if (!freeToWork) {
			if (++currentSkipped <= MAX_SKIP) { // give up on the 4rd check
				logger.warn("Previous sync for WSUS discovery source {} didn't finish yet, {}/{}",
						discoverySource.getName(), currentSkipped, MAX_SKIP);
				return;
			}
		}
		freeToWork = false;
		currentSkipped = 0;

		logger.info("Performing sync for WSUS discovery source: {}", discoverySource.getName());

		logger.info("Starting task '{}' for WSUS discovery source: {}", GET_COMPUTER_GROUPS_FROM_WSUS, discoverySource.getName());
		// The rest of the sync continues in the callback, and the busy window stays open until the
		// chain reaches the per-computer phase.
		client.fetchComputersAndGroups(this::processPgComputersAndGroups);
	}

	private void processPgComputersAndGroups(PgComputersAndGroups pgComputersAndGroups) {
		// The whole callback runs as the system user, including the finally block that starts the
		// next phase.
		asyncContext.runAsSystemUser(() -> {
			// Indexes local groups by UID, leaving out the two built-in groups. groupingBy keeps a
			// list because several groups can share a UID. The map is built before
			// processComputerGroups runs, so groups it creates in this pass are not in it.
			Map<String, List<ComputerGroup>> computerGroupsByUuid = computerGroupsService.readAll().stream()
					.filter(g -> !UNASSIGNED_COMPUTERS.equals(g.getName()) && !ALL_COMPUTERS.equals(g.getName()))
					.collect(Collectors.groupingBy(ComputerGroup::getUid));

			Function<List<String>, List<ComputerGroup>> groupSupplierByUid =
					computerGroupsByUuidsFunction(computerGroupsByUuid);

			try {
				logger.info("Starting processing computer groups received from WSUS");

				processComputerGroups(converter.toEntities(pgComputersAndGroups.getGroups()));

				logger.info("Starting processing computers received from WSUS");
				List<ComputersItem> wsusComputerItems = pgComputersAndGroups.getComputers();
				// Stays empty when WSUS returns no computers, and that empty set is then passed to
				// clearOrphanPgComputers.
				Set<String> pgComputerUids = new HashSet<>();

				if (CollectionUtils.isNotEmpty(wsusComputerItems)) {
					int bulkSize = branoviaProperties.getWsusBulkSize();
					logger.info("Bulk size for WSUS computers is {} items", bulkSize);
					int wsusComputerItemsSize = wsusComputerItems.size();
					// Sized for every incoming computer with load factor 1, so filling it up to
					// that count does not trigger a resize.
					pgComputerUids = new HashSet<>(wsusComputerItemsSize, 1);

					// Ceiling division: 2500 items with bulk size 1000 gives (2500 + 999) / 1000 =
					// 3 bulks. A bulk size of 0 throws ArithmeticException, which the outer catch
					// turns into WsusGetGroupsAndComputersException.
					int countOfBulkOperations = (wsusComputerItemsSize + bulkSize - 1) / bulkSize;
					logger.info("Number of bulk operations for WSUS computers is {}", countOfBulkOperations);

					// i is declared outside the bulk and keeps its position across bulks, while
					// index counts from 1. For 2500 items, bulk #3 copies items 2000 to 2499,
					// because min(2500, 3000) is 2500.
					for (int i = 0, index = 1; index <= countOfBulkOperations; index++) {
						logger.info("Starting bulk operation #{}", index);
						ArrayList<ComputersItem> bulkWsusPgComputers = new ArrayList<>(bulkSize);

						int iterationMaxRange = min(wsusComputerItemsSize, bulkSize * index);
						for (; i < iterationMaxRange; i++) {
							bulkWsusPgComputers.add(wsusComputerItems.get(i));
						}

						if (!bulkWsusPgComputers.isEmpty()) {
							// The converter receives the same set that clearOrphanPgComputers
							// later treats as the computers to keep.
							List<PgComputer> wsusPgComputers = converter.toEntities(bulkWsusPgComputers,
									groupSupplierByUid, pgComputerUids);

							try {
								wsusDsComputerService.handleNewAndUpdatedPgComputers(wsusPgComputers,
										branoviaProperties.getMergeEndpointsByHostnameOnly());

								logger.info("Bulk operation #{} finished", index);
							} catch (Exception e) {
								logger.error("Bulk operation #{} of task '" + GET_COMPUTER_GROUPS_FROM_WSUS +
										"' failed. Continued with follow up bulk operation.", index, e);
							}
						}
					}
				}

				logger.info("Starting clearing orphan PG computers: {}", pgComputerUids.size());
				clearOrphanPgComputers(pgComputerUids);

				logger.info("Starting processing replicas received from WSUS");
				processReplicas(converter.toWsusEntity(pgComputersAndGroups.getReplicas()));

				logger.info("Task '{}' for WSUS discovery source '{}' successfully finished",
						GET_COMPUTER_GROUPS_FROM_WSUS, discoverySource.getName());
			} catch (Exception e) {
				// Logs the failure, records it in the audit log and rethrows; the finally block
				// still runs first, so the next phase starts even after this failure.
				logger.error("Task " + GET_COMPUTER_GROUPS_FROM_WSUS + " failed", e);
				logService.logBySystemUser(LogLevel.ERROR, message("wsus_computers_groups_failed"), e.getMessage());
				throw new WsusGetGroupsAndComputersException(GENERAL_ERROR,
						message("wsus_computers_groups_failed") + ". Reason: " + e.getMessage());
			} finally {
				// Chooses the next phase by property: group approvals, which then chain to
				// per-computer summaries, or per-computer summaries directly. The notifier is run
				// before each fetch.
				if (branoviaProperties.getWsusSyncGroupApprovalEnabled()) {
					logger.info("Starting task '{}' for WSUS discovery source: {}", GET_UPDATE_SUMMARIES_PER_GROUP, discoverySource.getName());
					if (notifier != null) {
						notifier.run();
					}
					client.fetchUpdatePatchStatusAndSummaries(this::processPatchStatusAndSummaries);
				} else {
					logger.info("Starting task '{}' for WSUS discovery source: {}", GET_UPDATE_SUMMARIES_PER_COMPUTER, discoverySource.getName());
					if (notifier != null) {
						notifier.run();
					}
					client.fetchUpdateSummaryPerComputer(this::processUpdateSummaryPerComputer);
				}
			}
		});
	}

	/**
	 * Returns a lookup from group UIDs to local groups. A null or empty list gives an empty list,
	 * and UIDs missing from the map are silently dropped.
	 */
	private Function<List<String>, List<ComputerGroup>> computerGroupsByUuidsFunction(Map<String, List<ComputerGroup>> computerGroupsByUuid) {
		return groupUids -> {
			if (CollectionUtils.isEmpty(groupUids)) {
				logger.warn("UUID list {} is empty", groupUids);
				return Collections.emptyList();
			}

			List<ComputerGroup> groups = groupUids.stream()
					.map(computerGroupsByUuid::get)
					.filter(Objects::nonNull)
					.flatMap(Collection::stream)
					.collect(Collectors.toList());

			if (groups.isEmpty()) {
				logger.warn("Group list is empty for UID list: {}", groupUids);
			}

			return groups;
		};
	}

	/**
	 * Removes PG computers that are not in the given UID set and syncs the removal to their endpoint servers.
	 */
	private void clearOrphanPgComputers(Set<String> pgComputerUids) {
		Set<Long> endpointServerIdsToDelete = wsusDsComputerService
				.removePgComputersByListAndReturnCorrespondentEndpointServerIds(pgComputerUids);

		wsusDsComputerService.syncRemovalToEndpointServers(endpointServerIdsToDelete);
	}

	/**
	 * New and updated replicas are handled before deletion, and the same incoming list drives both
	 * steps.
	 */
	private void processReplicas(List<PgWsusServer> replicas) {
		handleNewAndUpdatedReplicas(replicas);

		handleRemovedReplicasByExistingList(replicas);
	}

	/**
	 * Reads the persisted WSUS groups once and gives that snapshot to every step, so later steps
	 * do not see groups created by earlier ones. Membership in the subtract and intersection calls
	 * depends on ComputerGroup equality. A PermissionException skips the remaining steps inside
	 * the try without any log.
	 */
	private void processComputerGroups(Set<ComputerGroup> wsusIncomingGroups) {
		ComputerGroupsService computerGroupsService = smartGroupService.getComputerGroupsService();
		Set<ComputerGroup> persistedGroups = computerGroupsService.readBySource(ComputerGroupSource.WSUS);

		try {
			persistWsusGroupsAsLocalComputerGroups(persistedGroups, wsusIncomingGroups);

			syncLocalComputerGroupsToWsus(persistedGroups, wsusIncomingGroups);

			markDeletingAsDeleted(persistedGroups, wsusIncomingGroups);
		} catch (PermissionException e) {
			// Should not happen
		}

		// Outside the try, so it runs even when an earlier step threw PermissionException.
		updateLocalComputerGroupsWithWsusGroupsChanges(persistedGroups, wsusIncomingGroups);
	}

	private void persistWsusGroupsAsLocalComputerGroups(Set<ComputerGroup> persistedGroups,
														Set<ComputerGroup> wsusIncomingGroups) throws PermissionException {

		ComputerGroupsService computerGroupsService = smartGroupService.getComputerGroupsService();

		// Adds incoming WSUS groups that doesn't exist as persisted ComputerGroups
		Collection<ComputerGroup> newWsusGroups = CollectionUtils.subtract(wsusIncomingGroups, persistedGroups);

		// Creates each incoming WSUS group that has no equal in the persisted snapshot.
		for (ComputerGroup group : newWsusGroups) {
			computerGroupsService.create(group);
		}
	}

	/**
	 * Pushes local state to WSUS. Active local groups missing on WSUS are created there, and local
	 * DELETING groups that WSUS still lists are removed there without changing their local status.
	 */
	private void syncLocalComputerGroupsToWsus(Set<ComputerGroup> persistedGroups, Set<ComputerGroup> wsusIncomingGroups)
			throws PermissionException {

		// Find computer groups existing in local DB that not existing on WSUS
		Collection<ComputerGroup> newLocalWsusGroups = CollectionUtils.subtract(persistedGroups, wsusIncomingGroups);

		// Skip marked for Deleting locally groups
		Set<ComputerGroup> activeNewLocalWsusGroups = newLocalWsusGroups.stream()
				.filter(g -> GroupStatus.DELETING != g.getStatus())
				.collect(Collectors.toSet());

		// Upload new groups from WSUS local database to server
		if (CollectionUtils.isNotEmpty(activeNewLocalWsusGroups)) {
			// Only groups not marked DELETING reach this call, so a group being deleted locally is
			// never recreated on WSUS.
			wsusGroupsHelper.createGroups(activeNewLocalWsusGroups);
		}

		// Local groups marked as DELETING
		Set<ComputerGroup> deletingLocalWsusGroups = persistedGroups.stream()
				.filter(g -> GroupStatus.DELETING == g.getStatus())
				.collect(Collectors.toSet());

		// Groups marked as DELETING locally that still exist on WSUS are deleted there
		Collection<ComputerGroup> toDeleteFromWsus = CollectionUtils.intersection(wsusIncomingGroups, deletingLocalWsusGroups);

		if (CollectionUtils.isNotEmpty(toDeleteFromWsus)) {
			wsusGroupsHelper.deleteNoChangeStatus(toDeleteFromWsus);
		}
	}

	private void markDeletingAsDeleted(Set<ComputerGroup> persistedGroups, Set<ComputerGroup> wsusIncomingGroups)
			throws PermissionException {

		Set<ComputerGroup> deletingWsusGroups = persistedGroups.stream()
				.filter(g -> GroupStatus.DELETING == g.getStatus())
				.collect(Collectors.toSet());

		// A DELETING group becomes DELETED only once WSUS no longer lists it. For example, if WSUS
		// still lists group A, it is removed from WSUS above in this pass but stays DELETING, and
		// is marked DELETED in the next pass.
		Collection<ComputerGroup> notExistingOnWsus = CollectionUtils.subtract(deletingWsusGroups, wsusIncomingGroups);

		if (CollectionUtils.isNotEmpty(notExistingOnWsus)) {
			ComputerGroupsService computerGroupsService = smartGroupService.getComputerGroupsService();

			notExistingOnWsus.forEach(cg -> computerGroupsService.readAndUpdate(cg.getId(),
					group -> group.setStatus(GroupStatus.DELETED)));
		}
	}

	private void updateLocalComputerGroupsWithWsusGroupsChanges(Set<ComputerGroup> persistedGroups, Set<ComputerGroup> wsusIncomingGroups) {
		ComputerGroupsService computerGroupsService = smartGroupService.getComputerGroupsService();

		// All except "Deleting" to prevent changes for these groups
		Set<ComputerGroup> activeLocalWsusGroups = persistedGroups.stream()
				.filter(g -> GroupStatus.DELETING != g.getStatus())
				.collect(Collectors.toSet());

		// Incoming WSUS groups that also exist locally and are not being deleted
		Set<ComputerGroup> updatedWsusGroups = wsusIncomingGroups.stream()
				.filter(activeLocalWsusGroups::contains)
				.collect(Collectors.toSet());

		// Each incoming group that equals an active local group is passed in, so its WSUS values
		// update the persisted one.
		updatedWsusGroups.forEach(computerGroupsService::updatePersistedGroupFrom);
	}

	/**
	 * For each group approval, missing groups skip their whole entry and missing patches skip one
	 * item; each found patch gets its status set for that group alone. updateApprovalStatus runs
	 * once after all items. The return in the catch does not stop the finally, so the per-computer
	 * fetch always starts.
	 */
	private void processPatchStatusAndSummaries(PatchApprovalStatusAndSummaries patchApprovalStatusAndSummaries) {
		logger.info("Starting postprocessing for task '{}' for WSUS discovery source: {}", GET_UPDATE_SUMMARIES_PER_GROUP, discoverySource.getName());

		try {
			for (PatchStatusAndSummaries statusAndSummaries : patchApprovalStatusAndSummaries.getApprovals()) {
				ComputerGroup computerGroup = smartGroupService.getComputerGroupsService()
						.readByUidAndUpdate(statusAndSummaries.getGroupId(), null);
				if (computerGroup == null) {
					logger.error("Computer group \"{}\" not found in DB, skipping all patch status updates for the group",
							statusAndSummaries.getGroupId());
					continue;
				}
				for (UpdatesItem updatesItem : statusAndSummaries.getUpdates()) {
					UpdatePatch patch = updatesService.readByUpdateUid(updatesItem.getUpdateId());
					if (patch == null) {
						logger.error("Update patch \"{}\" not found in DB, skipping that patch status update ", updatesItem.getUpdateId());
						continue;
					}
					ApprovalStatus approvalStatus = converter.convertApprovalStatus(updatesItem.getApprovalStatus());
					updatesService.changeOrCreateUpdateStatusPerGroup(
							Collections.singletonList(computerGroup.getId()),
							patch.getId(),
							approvalStatus);
				}
			}
			updatesService.updateApprovalStatus();
		} catch (Exception e) {
			logger.error("Task '" + GET_UPDATE_SUMMARIES_PER_GROUP + "' failed", e);
			logService.logBySystemUser(LogLevel.ERROR, message("wsus_fetch_approval_status_failed"), e.getMessage());
			return;
		} finally {
			logger.info("Starting task '{}' for WSUS discovery source: {}", GET_UPDATE_SUMMARIES_PER_COMPUTER,
					discoverySource.getName());
			if (notifier != null) {
				notifier.run();
			}
			client.fetchUpdateSummaryPerComputer(this::processUpdateSummaryPerComputer);
		}
	}

	private void processUpdateSummaryPerComputer(UpdateSummaryPerComputer updateSummaryPerComputer) {
		// Handles one computer. Unknown computers, computers without an endpoint server and null
		// update lists are skipped without writing statuses. Exceptions are logged and recorded
		// here, so one failing computer does not stop the parallel stream that calls this method.
		String computerId = updateSummaryPerComputer.getComputerId();
		try {
			PgComputer pgComputer = pgComputerService.readByUidPreferringNotDeleted(computerId);
			if (pgComputer == null) {
				logger.warn("WSUS computer {} is not found", computerId);
				return;
			}
			if (pgComputer.getEndpointServer() == null) {
				logger.warn("Computer {} is in deleted state or unmanaged", computerId);
				return;
			}
			List<WindowsComputerUpdateItem> updatesItems = updateSummaryPerComputer.getUpdates();
			if (updatesItems == null) {
				return;
			}
			computerUpdateStatusService.createWindowsWsusServerComputerUpdateStatuses(updatesItems, pgComputer);
		} catch (Exception e) {
			logger.error("WSUS: processing patch status for computer failed, computerID=" + computerId, e);
			logService.logBySystemUser(LogLevel.ERROR, message("wsus_patch_for_single_computer_failed", computerId), e.getMessage());
		}
	}

	/**
	 * Processes the per-computer update summaries in parallel and waits until all of them are done.
	 *
	 * @param computersUpdates
	 */
	private void processUpdateSummaryPerComputer(ComputersUpdate computersUpdates) {
		logger.info("Starting postprocessing for task '{}' for WSUS discovery source: {}",
				GET_UPDATE_SUMMARIES_PER_COMPUTER, discoverySource.getName());
		long start = System.currentTimeMillis();
		try {
			if (forkJoinPool == null) {
				forkJoinPool = BranoviaForkJoinPool.INSTANCE.newForkJoinPool("WSUSMonitorFJP");
			}
			forkJoinPool.submit(() -> {
				// The parallel stream runs inside a task submitted to this pool, so its work is
				// split across this pool's threads rather than the common pool. Each item is
				// wrapped in runAsSystemUser because it runs on a worker thread.
				computersUpdates.getUpdateSummaryPerComputerList().parallelStream()
						.forEach(updateSummary -> asyncContext.runAsSystemUser(() ->
								processUpdateSummaryPerComputer(updateSummary)));
			}).get();
			logger.info("End of task '{}' for WSUS discovery source: {}, took={}",
					GET_UPDATE_SUMMARIES_PER_COMPUTER, discoverySource.getName(),
					System.currentTimeMillis() - start);
		} catch (InterruptedException | ExecutionException e) {
			logger.error("Task " + GET_UPDATE_SUMMARIES_PER_COMPUTER + " failed", e);
			logService.logBySystemUser(LogLevel.ERROR, message("wsus_patch_for_computer_failed"), e.getMessage());
			return;
		} finally {
			freeToWork = true;
		}
	}

	/** Creates new replicas in DB and restores the endpoint server of existing ones */
	private void handleNewAndUpdatedReplicas(List<PgWsusServer> wsusServers) {
		// Replicas are linked to the master as parent, so without a master none are added.
		PgWsusServer wsusMaster = pgWsusServerService.getWsusMaster();

		if (wsusMaster == null) {
			logger.error("WSUS master server cannot be found, skipping adding the replicas");
			return;
		}

		EndpointServer masterServer = wsusMaster.getEndpointServer();

		for (PgWsusServer wsusServer : wsusServers) {

			// Replicas are matched to endpoint servers by full domain name; unmatched ones are
			// logged and skipped.
			EndpointServer endpointServer = converter.matchEndpointServer(wsusServer.getFullDomainName());

			if (endpointServer == null) {
				logger.error("Cannot match WSUS replica to an EndpointServer by name: '{}'. The replica" +
						" will not be operable.", wsusServer.getFullDomainName());
				continue;
			}

			// Objects.equals also covers a master without an endpoint server: null never equals
			// the non-null match, so the replica is kept.
			if (Objects.equals(masterServer, endpointServer)) {
				logger.warn("WSUS master and replica is the same server: '{}', not adding the replica", wsusServer.getFullDomainName());
				continue;
			}

			wsusServer.setDiscoverySource(discoverySource);
			wsusServer.setParentWsus(wsusMaster);

			// Existing replicas are looked up by UID. For them, only a missing endpoint server is
			// restored; their other fields keep the persisted values.
			PgWsusServer persisted = pgWsusServerService.readByUid(wsusServer.getUid());

			wsusServer.setEndpointServer(endpointServer);

			if (persisted == null) {
				// New replica:
				pgWsusServerService.create(wsusServer);
			} else {
				// Existing replica: restore its endpoint server if it is missing
				if (persisted.getEndpointServer() == null) {
					persisted.setEndpointServer(endpointServer);
					pgWsusServerService.update(persisted);
				}
			}
		}
	}

	/**
	 * Deletes the master's child replicas that were not reported: all of them when the list is
	 * empty, otherwise those whose UID is not in the list. It returns the count of deleted
	 * replicas, and with no master nothing is deleted and 0 is returned.
	 */
	private int handleRemovedReplicasByExistingList(List<PgWsusServer> allReplicas) {
		int numDeleted = 0;
		PgWsusServer wsusMaster = pgWsusServerService.getWsusMaster();
		if (wsusMaster == null) {
			return 0;
		}

		if (allReplicas.isEmpty()) {

			if (wsusMaster != null) {
				logger.info("Deleting all replicas");
				numDeleted = pgWsusServerService.deleteByParent(wsusMaster);
			}

		} else {
			Collection<String> replicaUuids = getReplicaUuids(allReplicas);
			logger.info("Deleting replicas by parent PgWsusServer {} and not in ids {}", replicaUuids, replicaUuids);
			numDeleted = pgWsusServerService.deleteByParentAndUuidNotIn(wsusMaster, replicaUuids);
		}

		logger.info("Deleted amount of PgWsusServer(-s) is/are {}", numDeleted);

		return numDeleted;
	}

	private List<String> getReplicaUuids(List<PgWsusServer> replicas) {
		// Replicas with a null UID are left out, so they never shield a persisted replica from
		// deletion.
		return replicas.stream()
				.map(PgWsusServer::getUid)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

}
