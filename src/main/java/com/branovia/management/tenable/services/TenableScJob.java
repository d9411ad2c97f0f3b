/*
 * Pulls assets and vulnerability plugins from a remote scanner API into local tables, then maps
 * them onto patch-governance computers and patches. A scheduled run, or a requested full scan,
 * first pages assets into stored asset rows. It then fetches the plugins seen on those assets in
 * IP chunks, re-fetches full details for the plugins touched in this run, and finally, in one
 * transaction, turns plugins into patches and assets into computers and links the two. Each stage
 * selects its rows by a last-sync time after the run's start date, so the stages must run in this
 * order with the same start value. A volatile running flag and a pending-full-scan flag, shared by
 * the scheduler and requestFullScan, keep runs from overlapping, and the class also writes
 * per-asset JSON reports into a temporary directory.
 */
package com.branovia.management.tenable.services;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.branovia.core.configurations.entities.Configuration;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.core.time.services.TimeService;
import com.branovia.event.AsyncContext;
import com.branovia.management.tenable.client.TenableScClient;
import com.branovia.management.tenable.entities.ITenableScResponseHandler;
import com.branovia.management.tenable.entities.TenableScConfig;
import com.branovia.management.tenable.entities.TenableScFullAssetResponseDto;
import com.branovia.management.tenable.entities.TenableScFullAssetsResponseDto;
import com.branovia.management.tenable.entities.TenableScFullPluginResponseDto;
import com.branovia.management.tenable.entities.TenableScFullPluginsResponseDto;
import com.branovia.management.tenable.entities.TenableScResponseAbstractResultsDto;
import com.branovia.management.tenable.entities.TenableScSimpleDto;
import com.branovia.management.tenable.entities.jpa.TenableScAsset;
import com.branovia.management.tenable.entities.jpa.TenableScComputerCompliance;
import com.branovia.management.tenable.entities.jpa.TenableScPlugin;
import com.branovia.management.tenable.entities.jpa.TenableScPluginFamily;
import com.branovia.management.tenable.helpers.TenableScConverter;
import com.branovia.management.tenable.helpers.TenableScKnownOSFamily;
import com.branovia.management.tenable.helpers.TenableScRefreshedPluginAssetDto;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.IntegratedVulnerabilityProvider;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.CVE;
import com.branovia.patchgovernance.entities.KbArticle;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgOs;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.services.FetchPatchComponentsCfg;
import com.branovia.patchgovernance.services.UpdatesService;
import com.branovia.patchgovernance.services.VulnerabilitiesParsersService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.ComputerManagement;
import com.branovia.utils.Pair;
import com.branovia.vmanage.server.service.TempFileCreatorService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Tenable SC Job
 */
@Component
public class TenableScJob {

    /**
     * Used to run the whole scan body under the system user, so every stage and the final
     * timestamp save happen inside that call.
     */
    @Autowired
    private AsyncContext asyncContext;
    @Autowired
    private BranoviaProperties properties;
    @Autowired
    private TenableScClient client;
    /**
     * Local persistence for assets, plugins and families; the stages page its rows by last-sync
     * time relative to the run's start date.
     */
    @Autowired
    private TenableScInnerService service;
    @Autowired
    private TenableScConverter converter;
    @Autowired
    private TimeService timeService;
    @Autowired
    @Lazy
    private VulnerabilitiesParsersService parsersService;
    @Autowired
    private UpdatesService updatesService;
    @Autowired
    private ConfigurationService configurationService;
    @Autowired
    private TempFileCreatorService tempFileCreatorService;
    /**
     * Wraps the database import so that lazily loaded associations stay readable for the whole
     * import.
     */
    @Autowired
    private TransactionTemplate transactionTemplate;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Ignores unknown JSON properties so extra fields in API responses do not fail parsing; shared
     * by readAssets and readPlugins.
     */
    private final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Set only inside the synchronized block of runScan and cleared in its finally; volatile so
     * requestFullScan can read it without taking the lock.
     */
    private volatile boolean scanRunning;
    // a full scan was requested and has to run next
    private volatile boolean shouldScheduleFullScan;

    /**
     * Set only when the integration is enabled, and never below 1. It is the page size sent with
     * remote requests and also the budget of summed asset totals that closes a plugin request
     * chunk.
     */
    private int configPageSize;

    /**
     * Files written into a report directory: one asset file, then plugin pages named with a
     * running number before this suffix, e.g. 1_plugins.json, 2_plugins.json.
     */
    public static final String REPORT_ASSET_FILE_NAME = "asset.json";
    public static final String REPORT_PLUGIN_FILE_SUFFIX = "_plugins.json";

    /**
     * Column name passed to the client with asset requests.
     */
    private static final String TOTAL_COL_NAME = "total";
    /**
     * Column name passed to the client with every plugin request.
     */
    private static final String PLUGIN_ID_COL_NAME = "pluginID";
    /**
     * Page size for local database paging, the cap on plugin IDs per details request, and the
     * offset step in refreshPluginsDetails.
     */
    private static final int INNER_PAGE_SIZE = 1000;

    /**
     * Runs once after injection and does nothing when the integration is off or the product type
     * is the excluded one, leaving configPageSize at 0 and the client unconfigured.
     */
    @PostConstruct
    private void initTenableScClientIfNeeded() {
        if (!properties.isTenableScEnabled() || properties.getProductType().equals("JetAgent")) {
            return;
        }
        // Clamps the property so that, e.g., a configured 0 becomes 1, keeping chunking and remote
        // paging away from a zero page size.
        configPageSize = Math.max(1, properties.getTenableScPageSize());
        TenableScConfig config = new TenableScConfig().setProxyEnabled(properties.isTenableScProxyEnabled()).setProxyHost(properties.getProxyHost())
            .setProxyPort(properties.getProxyPort()).setProxyUsername(properties.getProxyUsername()).setProxyPassword(properties.getProxyPassword())
            .setTenableHostUrl(properties.getTenableScHostname()).setTenableApiKey(properties.getTenableScApiKey())
            .setTenableSecretKey(properties.getTenableScSecretKey()).setTenableTrustAllCerts(properties.isTenableScTrustAllCertificates())
            .setTenableMaxRetries(properties.getTenableScHttpMaxRetries());
        // The client must be set up here before any request; every later entry point checks the
        // same enabled condition first.
        client.setup(config);
    }

    /**
     * The placeholders hold seconds, and appending "000" turns them into milliseconds: the
     * defaults give a 120000 ms first delay and 86400000 ms, one day, between runs. A fixed delay
     * counts from the end of the previous invocation.
     */
    @Scheduled(initialDelayString = "${tenable.sc.job.initial.delay.sec:120}000", fixedDelayString = "${tenable.sc.job.interval.sec:86400}000")
    private void runScan() {
        // Same enabled check as at startup, since the schedule is registered even when the
        // integration is off.
        if (!properties.isTenableScEnabled() || properties.getProductType().equals("JetAgent")) {
            return;
        }
        // Check and set under the lock, so the scheduler and requestFullScan cannot both pass and
        // start two runs at once.
        synchronized (this) {
            if (scanRunning) {
                logger.error("{}: The previous scan runs already", "Tenable.sc");
                return;
            }
            scanRunning = true;
        }
        Date start = timeService.readCurrentDate();
        // A pending full-scan request wins over the timestamps and is consumed here.
        boolean isFullScan = shouldScheduleFullScan;

        long partialScanBeforeDays = 0L;
        if (isFullScan) {
            shouldScheduleFullScan = false;
        } else {
            // A missing, empty or non-numeric timestamp reads as 0, so the elapsed time is the
            // whole epoch offset and the run normally becomes a full scan.
            long lastFullRun = parseTime(configurationService.readByKey("tenable.sc.full.last.run"));
            // A full scan is due once the configured number of days has passed since the last full
            // run ended.
            isFullScan = start.getTime() - lastFullRun >= TimeUnit.DAYS.toMillis(properties.getTenableScFullScanDelayDays());
            if (!isFullScan) {
                // The partial window starts at the later of the last partial and last full run,
                // since a full run covers everything before it.
                long lastPartRun = Math.max(parseTime(configurationService.readByKey("tenable.sc.part.last.run")), lastFullRun);
                // Whole days are rounded down and one is added, so the window always covers the
                // gap: 30 hours since the last run gives toDays 1, plus 1, so 2 days are
                // requested.
                partialScanBeforeDays = TimeUnit.MILLISECONDS.toDays(start.getTime() - lastPartRun) + 1;
            }
        }
        logger.info("{}: Assets vulnerabilities job started - {}", "Tenable.sc", isFullScan ? "full scan"
            : "partial scan for the last " + partialScanBeforeDays + " days");
        // The lambda below needs effectively final copies of the values chosen above.
        final boolean finalIsFullScan = isFullScan;
        final long finalPartialScanBeforeDays = partialScanBeforeDays;
        asyncContext.runAsSystemUser(() -> {
            try {
                // refreshAssets throws if the asset request fails, which skips every later stage
                // and the timestamp save, so the next run retries the same window.
                int refreshedAssets = refreshAssets(start, finalIsFullScan, finalPartialScanBeforeDays);
                // With no refreshed assets the plugin stages and the import are skipped, but the
                // last-run timestamp is still saved below.
                if (refreshedAssets != 0) {
                    refreshPluginsToAssets(start, finalIsFullScan);
                    refreshPluginsDetails(start);
                    importIntoDB(start, finalIsFullScan);
                }
                long endTimeMs = timeService.readCurrentTimeMs();
                // The end time, not the start time, is stored, and only under the key of the scan
                // type that ran.
                configurationService.saveOrUpdate(finalIsFullScan ? "tenable.sc.full.last.run" : "tenable.sc.part.last.run", Long.toString(endTimeMs));
                logger.info("{}: Assets vulnerabilities job is done{}. Took {} ms", "Tenable.sc", refreshedAssets == 0 ? ", no refreshed assets" : "",
                    endTimeMs - start.getTime());
            } catch (Exception e) {
                logger.error("{}: Assets vulnerabilities job failed", "Tenable.sc", e);
            } finally {
                // The flag is cleared before the pending check so that the nested runScan passes
                // its own running check. A full scan requested during this run then starts right
                // after it, inside this finally block.
                scanRunning = false;
                if (shouldScheduleFullScan) {
                    runScan();
                }
            }
        });
    }

    /**
     * Returns the stored millisecond value, or 0 for a null configuration, an empty value or a
     * value that does not parse as a long.
     */
    private long parseTime(Configuration conf) {
        long prevTime = 0;
        if (conf != null) {
            String value = conf.getValue();
            if (!StringUtils.isEmpty(value)) {
                try {
                    prevTime = Long.parseLong(value);
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return prevTime;
    }

    private void importIntoDB(Date start, final boolean isFullScan) {
        // The assets' plugins, the plugins' patches and the matched computers' parsers load
        // lazily, so the import reads them in one transaction
        transactionTemplate.executeWithoutResult(status -> importIntoDBInTransaction(start, isFullScan));
    }

    /**
     * The order matters: patches are resolved first so plugins hold their patches, computers next
     * so assets hold their computers, and linking last because it reads both.
     */
    private void importIntoDBInTransaction(Date start, final boolean isFullScan) {
        long startMillis = timeService.readCurrentTimeMs();
        logger.info("{}: Import into DB - start", "Tenable.sc");

        // The parser entity is looked up by the provider's pretty name and its last import date
        // stamped before any data is imported.
        PgVulnerabilityParser parserEntity = parsersService.getVulnerabilityParserByName(IntegratedVulnerabilityProvider.TENABLE_SC.getPrettyName());
        parsersService.updateParserLastImportDate(parserEntity);
        parsersService.preImportTasks(parserEntity, false);

        logger.info("{}: Import into DB - patches import started", "Tenable.sc");
        importPatches(start, parserEntity, isFullScan);

        logger.info("{}: Import into DB - computers import started", "Tenable.sc");
        importComputers(start, parserEntity, isFullScan);

        logger.info("{}: Import into DB - linking entities started", "Tenable.sc");
        linkComputersToPatches(start, parserEntity);

        logger.info("{}: Import into DB - end, took {} ms", "Tenable.sc", timeService.readCurrentTimeMs() - startMillis);
    }

    /**
     * For each asset synced in this run that has a computer and plugins, the union of all its
     * plugins' patches is linked to that computer in one call. Assets left without a computer by
     * importComputers, such as unmatched or partially managed ones, are skipped.
     */
    private void linkComputersToPatches(Date start, PgVulnerabilityParser parserEntity) {
        // Sorting by id gives a stable page order; linking does not change last-sync times, so the
        // selected set stays the same while paging.
        Pageable pageable = PageRequest.of(0, INNER_PAGE_SIZE, Sort.Direction.ASC, "id");
        while (true) {
            Page<TenableScAsset> assetsPage = service.getAssetsByLastSyncTimeAfter(start, pageable);
            if (assetsPage.getNumberOfElements() == 0) {
                break;
            }
            for (TenableScAsset asset : assetsPage) {
                PgComputer computer = asset.getComputer();
                if (computer == null) {
                    continue;
                }
                Set<TenableScPlugin> plugins = asset.getPlugins();
                if (plugins == null || plugins.isEmpty()) {
                    continue;
                }
                Set<UpdatePatch> patches = new HashSet<>();
                // Duplicates shared by several plugins collapse in the set, so each patch is
                // linked once per computer.
                plugins.forEach(p -> patches.addAll(p.getPatches()));
                if (!patches.isEmpty()) {
                    parsersService.linkCompToPatches(computer, patches, parserEntity);
                }
            }
            if (assetsPage.hasNext()) {
                pageable = assetsPage.nextPageable();
            } else {
                break;
            }
        }
    }

    /**
     * Pages the plugins synced in this run, lets resolvePatches pick or build their patches, saves
     * new or changed patches in one batch per page and then sets each plugin's patches to the
     * saved copies. On a full scan it ends by deleting this origin's patches that no plugin
     * references any more.
     */
    private void importPatches(Date start, PgVulnerabilityParser parserEntity, boolean isFullScan) {
        UpdateOrigin updateOrigin = parsersService.getUpdateOrigin(IntegratedVulnerabilityProvider.TENABLE_SC.getPrettyName(), false, parserEntity);
        Pageable pageable = PageRequest.of(0, INNER_PAGE_SIZE, Sort.Direction.ASC, "id");
        while (true) {
            Page<TenableScPlugin> pluginsPage = service.getPluginsByLastSyncTimeAfter(start, pageable);
            if (pluginsPage.getNumberOfElements() == 0) {
                break;
            }
            Set<UpdatePatch> patchesToPersist = new HashSet<>();
            // Only plugins accepted by resolvePatches enter this map, so skipped plugins are
            // neither updated nor saved below.
            Map<TenableScPlugin, Set<UpdatePatch>> pluginToPatchesMap = new HashMap<>();
            for (TenableScPlugin plugin : pluginsPage) {
                Set<UpdatePatch> updatedPatches = new HashSet<>();
                Set<UpdatePatch> pluginsPatches = new HashSet<>();
                if (!resolvePatches(plugin, updateOrigin, isFullScan, updatedPatches, pluginsPatches)) {
                    continue;
                }
                pluginToPatchesMap.put(plugin, pluginsPatches);
                if (!updatedPatches.isEmpty()) {
                    patchesToPersist.addAll(updatedPatches);
                }
            }
            // Saved patches are keyed by update UID; two saved patches with the same UID would
            // make toMap throw and abort the import.
            Map<String, UpdatePatch> persisted = patchesToPersist.isEmpty() ? Collections.emptyMap() : updatesService.save(patchesToPersist).stream()
                .collect(Collectors.toMap(UpdatePatch::getUpdateUid, Function.identity()));
            for (Map.Entry<TenableScPlugin, Set<UpdatePatch>> entry : pluginToPatchesMap.entrySet()) {
                TenableScPlugin plugin = entry.getKey();
                Set<UpdatePatch> pluginPatches = pluginToPatchesMap.get(plugin);
                Set<UpdatePatch> patches = new HashSet<>();
                for (UpdatePatch p : pluginPatches) {
                    UpdatePatch patch = persisted.get(p.getUpdateUid());
                    // Patches not in this batch, i.e. already stored and unchanged, are kept as
                    // read.
                    patches.add(patch == null ? p : patch);
                }
                plugin.setPatches(patches);
            }
            service.savePlugins(pluginToPatchesMap.keySet());
            if (pluginsPage.hasNext()) {
                pageable = pluginsPage.nextPageable();
            } else {
                break;
            }
        }
        if (isFullScan) {
            // Asks for patches of this origin that the service reports as unmanaged and
            // disconnected, using the plugin-to-patch link table and its patch column.
            List<UpdatePatch> orphans = updatesService.getUnmanagedDisconnectedPatchesByOriginAndFK(updateOrigin, new String[]{"TENABLE_SC_PLUGIN_TO_PG_UPDATE", "PATCH_ID"});
            if (!orphans.isEmpty()) {
                // Computer statuses are removed before the patches they point at.
                updatesService.deleteComputerUpdateStatusesForVulnerability(orphans, parserEntity);
                updatesService.delete(orphans);
            }
        }
    }

    /**
     * Returns false to skip the plugin; on true, allPluginPatches holds the plugin's patches and
     * updates collects those that must be saved. A partial scan skips plugins whose patch set is
     * already non-null, even if empty, while a full scan resolves every plugin again.
     */
    private boolean resolvePatches(TenableScPlugin plugin, UpdateOrigin updateOrigin, final boolean isFullScan, Set<UpdatePatch> updates,
                                   Set<UpdatePatch> allPluginPatches) {
        if (!isFullScan && plugin.getPatches() != null) {
            // there are matched patches, nothing to do
            return false;
        }
        TenableScKnownOSFamily family = plugin.getFamily();
        if (family == null) {
            logger.error("{}: Cannot extract family for plugin ID={}, name='{}'", "Tenable.sc", plugin.getPluginID(), plugin.getPluginName());
            return false;
        }
        String cves = plugin.getCve();

        // Linux families map to one UID taken from the plugin name, Windows maps to one or more
        // UIDs, and any other family falls to default, which leaves no patches but still returns
        // true, so the plugin is stored with an empty patch set.
        switch (family) {
            case RH:
            case CENTOS:
            case ORACLE:
            case AMAZON:
            case ROCKY:
            case ALMA:
            case UBUNTU:
            case DEBIAN:
            case SUSE: {
                String linuxUID = family.extractUID(plugin.getPluginName());
                if (StringUtils.isEmpty(linuxUID)) {
                    logger.info("{}: UID doesn't exist for plugin ID={}, name='{}'", "Tenable.sc", plugin.getPluginID(), plugin.getPluginName());
                    return false;
                }
                // CVEs are fetched with the patch only when the plugin lists CVEs, because only
                // then does the merge below read them.
                FetchPatchComponentsCfg fetchLinux = new FetchPatchComponentsCfg().setCve(!StringUtils.isEmpty(cves));
                UpdatePatch patch = updatesService.readByUpdateUid(linuxUID, fetchLinux);
                Set<UpdatePatch> linuxPatches = new HashSet<>(1);
                // An unknown UID gets a new, not yet saved patch marked unapproved with category
                // Unknown, its OS list derived from the plugin name, and it is queued for saving.
                if (patch == null) {
                    patch = new UpdatePatch().setTitle(family.beautifyTitle(plugin.getPluginName(), linuxUID)).setSeverity(converter.convertSeverity(plugin.getSeverity()))
                        .setApprovalStatus(ApprovalStatus.UNAPPROVED).setCategory("Unknown").setLastUpdateTime(timeService.readCurrentDate())
                        .setUpdateUid(linuxUID).setOsList(converter.convertOs(plugin.getPluginName(), family));
                    updates.add(patch);
                }
                linuxPatches.add(patch);
                allPluginPatches.addAll(linuxPatches);
                break;
            }
            case WIN: {
                List<String> uids = family.extractAllUIDs(plugin);
                if (uids == null || uids.isEmpty()) {
                    logger.info("{}: UID doesn't exist for plugin ID={}, name='{}', xref='{}'", "Tenable.sc",
                        plugin.getPluginID(), plugin.getPluginName(), plugin.getXref());
                    return false;
                }
                // KB articles, CVEs and origin are fetched because the code below reads or changes
                // all three.
                FetchPatchComponentsCfg fetchWin = new FetchPatchComponentsCfg().setKbArticle(true).setCve(!StringUtils.isEmpty(cves)).setOrigin(true);
                Set<UpdatePatch> windowsPatches = new HashSet<>();
                for (String uid : uids) {
                    // A patch is matched first by a title containing the UID, then by the KB
                    // article name, i.e. the UID without its KB prefix.
                    List<UpdatePatch> advPatches = updatesService.readByTitleContaining(uid, fetchWin);
                    String kbArticleName = getKBArticleName(uid);
                    if (advPatches.isEmpty()) {
                        advPatches = updatesService.findByKBArticleName(kbArticleName, fetchWin);
                    }
                    if (!advPatches.isEmpty()) {
                        // A matched patch gets a KB article for this name only if it lacks one,
                        // and it is queued for saving only when an article is attached.
                        advPatches.forEach(p -> {
                            List<KbArticle> existingKbArticles = p.getKbArticles();
                            if (existingKbArticles == null || existingKbArticles.isEmpty()) {
                                existingKbArticles = new ArrayList<>(1);
                                existingKbArticles.add(new KbArticle().setKbArticle(kbArticleName).setUpdate(p));
                                p.setKbArticles(existingKbArticles);
                                updates.add(p);
                            } else {
                                if (existingKbArticles.stream().noneMatch(k -> kbArticleName.equals(k.getKbArticle()))) {
                                    existingKbArticles.add(new KbArticle().setKbArticle(kbArticleName).setUpdate(p));
                                    updates.add(p);
                                }
                            }
                         });
                        windowsPatches.addAll(advPatches);
                    }
                }
                // New patches are built only when none of the UIDs matched anything; when some
                // matched, the unmatched UIDs get no patch.
                if (windowsPatches.isEmpty()) {
                    // Strips a leading KB number and colon from the name, e.g. "KB1234: Some
                    // Update" becomes "Some Update", before the title is beautified with each UID.
                    String title = plugin.getPluginName().replaceFirst("KB\\d+: ", "");
                    for (String uid : uids) {
                        UpdatePatch updatePatch = new UpdatePatch().setTitle(family.beautifyTitle(title, uid)).setSeverity(converter.convertSeverity(plugin.getSeverity()))
                            .setApprovalStatus(ApprovalStatus.UNAPPROVED).setCategory("Unknown").setLastUpdateTime(timeService.readCurrentDate())
                            .setUpdateUid(uid).setOsList(converter.convertOs(plugin.getPluginName(), family));
                        List<KbArticle> kbArticles = new ArrayList<>(1);
                        kbArticles.add(new KbArticle().setKbArticle(getKBArticleName(uid)).setUpdate(updatePatch));
                        updatePatch.setKbArticles(kbArticles);
                        windowsPatches.add(updatePatch);
                        updates.add(updatePatch);
                    }
                }
                allPluginPatches.addAll(windowsPatches);
                break;
            }
            default:
                break;
        }
        // Merges the plugin's comma-separated CVE list into every patch collected above.
        if (!StringUtils.isEmpty(cves)) {
            // The CVSS v3 score is stored as an integer tenth scale, truncated: 7.5 becomes 75 and
            // 9.87 becomes 98; no score stays null.
            Integer score = plugin.getCvssV3Score() == null ? null : (int)(plugin.getCvssV3Score() * 10.0f);
            // The list is split on commas only, with no trimming of the pieces.
            String[] cve = cves.split(",");
            for (UpdatePatch patch : allPluginPatches) {
                Set<CVE> persistedCVEs = patch.getCves();
                if (persistedCVEs == null) {
                    // A patch with no CVE set takes every split entry as is; only the merge path
                    // below checks entries against CVE_PATTERN.
                    patch.addCve(Arrays.stream(cve).map(c -> new CVE().setName(c).setScore(score).setUpdate(patch)).collect(Collectors.toList()));
                    updates.add(patch);
                    continue;
                }
                Map<String, CVE> cveMap = persistedCVEs.stream().collect(Collectors.toMap(CVE::getName, Function.identity()));
                boolean changed = false;
                for (String c : cve) {
                    if (CVE.CVE_PATTERN.matcher(c).matches()) {
                        CVE persistedCVE = cveMap.get(c);
                        if (persistedCVE == null) {
                            patch.addCve(new CVE().setName(c).setScore(score).setUpdate(patch));
                            changed = true;
                        } else if (!Objects.equals(score, persistedCVE.getScore())) {
                            persistedCVE.setScore(score);
                            changed = true;
                        }
                    }
                }
                if (changed) {
                    updates.add(patch);
                }
            }
        }
        // Every collected patch has its origin set through the parsers service, and it is queued
        // when that call reports a change.
        allPluginPatches.forEach(p -> {
            if (parsersService.updateOrigin(updateOrigin, p)) {
                updates.add(p);
            }
        });
        return true;
    }

    /**
     * Drops a leading KB prefix, e.g. "KB1234" becomes "1234"; any other UID is returned
     * unchanged.
     */
    private String getKBArticleName(String uid) {
        return uid.startsWith("KB") ? uid.substring(2) : uid;
    }

    /**
     * Pages the assets synced in this run, finds or creates a computer for each, adds this parser
     * and copies the asset's compliance. Only changed or new computers are saved, and their assets
     * are then pointed at them. On a full scan it ends by clearing this parser's data from
     * computers.
     */
    private void importComputers(Date start, PgVulnerabilityParser parserEntity, boolean isFullScan) {
        Pageable pageable = PageRequest.of(0, INNER_PAGE_SIZE, Sort.Direction.ASC, "id");
        while (true) {
            Page<TenableScAsset> assetsPage = service.getAssetsByLastSyncTimeAfter(start, pageable);
            if (assetsPage.getNumberOfElements() == 0) {
                break;
            }
            Map<TenableScAsset, PgComputer> toPersist = new HashMap<>();
            for (TenableScAsset asset : assetsPage) {
                PgComputer computer = getPgComputer(asset, isFullScan);
                if (computer == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("{}: computer {} was not found", "Tenable.sc", asset.getDnsName());
                    }
                    continue;
                } else if (computer.getComputerManagement() == ComputerManagement.PARTIAL) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("{}: computer {} is managed partially", "Tenable.sc", asset.getDnsName());
                    }
                    continue;
                }
                // A computer without an id is new and is always saved.
                boolean persistComp = computer.getId() == null;
                // add parser to computer
                Set<PgVulnerabilityParser> parsers = computer.getParsers();
                if (parsers == null) {
                    parsers = new HashSet<>(1);
                    computer.setParsers(parsers);
                    persistComp = true;
                }
                // Set.add returns true only if this parser was not yet attached.
                if (parsers.add(parserEntity)) {
                    persistComp = true;
                }
                TenableScComputerCompliance tenableScComputerCompliance = asset.getTenableScComputerCompliance();
                // The asset's compliance must be non-null because equals is called on it.
                if (!tenableScComputerCompliance.equals(computer.getTenableScComputerCompliance())) {
                    computer.setTenableScComputerCompliance(tenableScComputerCompliance);
                    persistComp = true;
                }
                if (persistComp) {
                    toPersist.put(asset, computer);
                }
            }
            if (!toPersist.isEmpty()) {
                // Computers are saved before the assets that point at them.
                parsersService.saveComputers(toPersist);
                for (Map.Entry<TenableScAsset, PgComputer> entry : toPersist.entrySet()) {
                    entry.getKey().setComputer(entry.getValue());
                }
                service.saveAssets(toPersist.keySet());
            }
            if (assetsPage.hasNext()) {
                pageable = assetsPage.nextPageable();
            } else {
                break;
            }
        }
        if (isFullScan) {
            // Passes the asset table and its computer column, with a null second argument, so the
            // service can tell which computers are still tied to an asset.
            parsersService.clearComputersDataByVulnParser(parserEntity, null, new String[] {"TENABLE_SC_ASSET", "COMPUTER_ID"});
        }
    }

    /**
     * A partial scan reuses the computer already linked to the asset, while a full scan always
     * matches again by DNS name and IP. With no match, a new unmanaged computer is created only
     * when the property allows it; otherwise null is returned.
     */
    private PgComputer getPgComputer(TenableScAsset asset, boolean isFullScan) {
        PgComputer computer = isFullScan ? null : asset.getComputer();
        if (computer == null) {
            computer = parsersService.matchPersistedComputer(asset.getDnsName(), asset.getIp(), "Tenable.sc");

            if (computer == null) {
                if (properties.getVulnerabilityParsersCreateUnknownComputers()) {
                    // Create unmanaged computer
                    computer = parsersService.createUnmanagedPgComputer(asset.getIp(), asset.getDnsName());
                    // OS architecture, name and family are filled from the asset's CPE where it
                    // maps to a known OS; unmapped parts stay unset.
                    PgOs pgOs = TenableScKnownOSFamily.getOSByCPE(asset.getCpe());
                    if (pgOs != null) {
                        OsArchitecture architecture = pgOs.getArchitecture();
                        if (architecture != null) {
                            computer.setOsArchitecture(architecture);
                        }
                        OsName name = pgOs.getName();
                        if (name != null) {
                            computer.setOsName(name).setOsFamily(OsFamily.inferOsFamilyFromOsName(name));
                        }
                    }
                }
            }
        }
        return computer;
    }

    /**
     * Pages the assets synced in this run, groups each page by repository and packs the assets
     * into chunks by their summed totals. One plugin request is sent per chunk with the chunk's
     * IPs, the handler attaches the plugins, and the chunk is saved. On a full scan, plugins not
     * synced in this run are deleted afterwards.
     */
    private void refreshPluginsToAssets(Date start, boolean isFullScan) throws BranoviaException {
        long startMillis = timeService.readCurrentTimeMs();
        logger.info("{}: Refresh plugins to assets - start", "Tenable.sc");
        PluginsToAssetsHandler responseHandler = new PluginsToAssetsHandler();
        // Sorting by repository, then total, then id keeps same-repository assets together and
        // puts smaller totals first within a repository.
        Pageable pageable = PageRequest.of(0, INNER_PAGE_SIZE, Sort.Direction.ASC, "repository", "tenableScComputerCompliance.total", "id");
        int assetsCnt = 0;
        while (true) {
            Page<TenableScAsset> assetsPage = service.getAssetsByLastSyncTimeAfter(start, pageable);
            if (assetsPage.getNumberOfElements() == 0) {
                break;
            }
            // Grouping needs a non-null repository on every asset, and the map does not keep
            // repository order.
            Map<String, List<TenableScAsset>> map = assetsPage.getContent().stream().collect(Collectors.groupingBy(TenableScAsset::getRepository));
            for (Map.Entry<String, List<TenableScAsset>> entry : map.entrySet()) {
                List<TenableScAsset> list = entry.getValue();
                List<List<TenableScAsset>> chunks = new LinkedList<>();
                List<TenableScAsset> accumList = new LinkedList<>();
                int total = 0;
                // Example with configPageSize 100 and totals 30, 50, 40, 120: the sum reaches 120
                // at the third asset, closing chunk [30, 50, 40], and 120 alone becomes its own
                // chunk. With totals 30, 120, 20 the result is [30], [120], [20].
                for (TenableScAsset asset : list) {
                    // The compliance and its total must be non-null, since the Integer is unboxed
                    // in the comparison.
                    Integer assetTotal = asset.getTenableScComputerCompliance().getTotal();
                    if (assetTotal >= configPageSize) {
                        if (!accumList.isEmpty()) {
                            chunks.add(new ArrayList<>(accumList));
                            accumList.clear();
                            total = 0;
                        }
                        // add it separately
                        chunks.add(Collections.singletonList(asset));
                        continue;
                    }
                    total += assetTotal;
                    accumList.add(asset);
                    if (total >= configPageSize) {
                        chunks.add(new ArrayList<>(accumList));
                        accumList.clear();
                        total = 0;
                    }
                }
                if (!accumList.isEmpty()) {
                    // The leftover list is added without a copy because accumList is not used
                    // again for this repository.
                    chunks.add(accumList);
                }
                for (List<TenableScAsset> chunk : chunks) {
                    // The handler's chunk state is replaced for every request, so one handler
                    // serves the chunks strictly one after another.
                    responseHandler.setChunk(chunk);
                    String ips = chunk.stream().map(TenableScAsset::getIp).collect(Collectors.joining(","));
                    client.postPageablePlugins(PLUGIN_ID_COL_NAME, ips, entry.getKey(), configPageSize, responseHandler);
                    // Saved after the request so the plugin sets the handler filled for this chunk
                    // are stored.
                    service.saveAssets(chunk);
                    assetsCnt += chunk.size();
                }
            }
            if (assetsPage.hasNext()) {
                pageable = assetsPage.nextPageable();
            } else {
                break;
            }
        }
        if (isFullScan) {
            service.deletePluginsByLastSyncTimeBefore(start);
        }
        logger.info("{}: Refresh plugins to assets - end, {} assets processed, took {} ms", "Tenable.sc", assetsCnt,
            timeService.readCurrentTimeMs() - startMillis);
    }

    /**
     * Re-fetches full details for every plugin whose last-sync time falls between the run's start
     * and one second after now, i.e. those touched by the earlier stages. Requests are made per
     * IP, holding at most currentPageSize plugin IDs each.
     */
    private void refreshPluginsDetails(Date syncStart) throws BranoviaException {
        Date funcDate = new Date(timeService.readCurrentTimeMs() + 1000);
        logger.info("{}: Refresh plugins details - start", "Tenable.sc");
        // The count is used only for the log and as an upper bound on the offset.
        long refreshCnt = service.countPluginsByLastSyncTimeBeforeAndLastSyncTimeAfter(funcDate, syncStart);
        if (refreshCnt != 0L) {
            // A details request holds at most 1000 IDs and never more than configPageSize.
            final int currentPageSize = Math.min(INNER_PAGE_SIZE, configPageSize);
            ITenableScResponseHandler responseHandler = new ITenableScResponseHandler() {

                @Override
                public boolean onSuccess(String response) {
                    List<TenableScPlugin> plugins = new LinkedList<>();
                    Consumer<List<TenableScFullPluginResponseDto>> consumer = filtered -> {
                        Date date = timeService.readCurrentDate();
                        filtered.forEach(data -> plugins.add(converter.convertToPlugin(data, true).setLastSyncTime(date)));
                    };
                    readPlugins(response, consumer, null);
                    if (!plugins.isEmpty()) {
                        service.saveAndMerge(plugins, true);
                    }
                    return false;
                }

                @Override
                public void onError() {
                    logger.error("Cannot refresh plugins details");
                }
            };
            int offset = 0;
            while (true) {
                List<TenableScRefreshedPluginAssetDto> dtos = service.getAllByLastSyncTimeBeforeAndLastSyncTimeAfter(funcDate, syncStart, INNER_PAGE_SIZE, offset);
                if (dtos.isEmpty()) {
                    break;
                }
                // Rows are grouped by IP; the IP and repository of a group's first row are used
                // for each request of that group.
                Map<String, List<TenableScRefreshedPluginAssetDto>> map = dtos.stream().collect(Collectors.groupingBy(TenableScRefreshedPluginAssetDto::getIp));
                for (List<TenableScRefreshedPluginAssetDto> list : map.values()) {
                    // Splits each IP's plugin IDs into requests: 2500 IDs with a page size of 1000
                    // give requests of 1000, 1000 and 500.
                    List<List<TenableScRefreshedPluginAssetDto>> partition = Lists.partition(list, currentPageSize);
                    for (List<TenableScRefreshedPluginAssetDto> pl : partition) {
                        TenableScRefreshedPluginAssetDto dto = pl.get(0);
                        List<String> pluginsIds = pl.stream().map(TenableScRefreshedPluginAssetDto::getPluginId).collect(Collectors.toList());
                        client.postPluginsDetails(PLUGIN_ID_COL_NAME, pluginsIds, dto.getIp(), dto.getRepository(), pl.size(), responseHandler);
                    }
                }
                // Stops on a short page or once the offset reaches the count: with a count of 1000
                // and a full first page the offset becomes 1000 and the loop stops on the next
                // check.
                if (dtos.size() < INNER_PAGE_SIZE || offset >= refreshCnt) {
                    break;
                }
                offset += INNER_PAGE_SIZE;
            }
        }
        logger.info("{}: Refresh plugins details - end, {} plugins processed, took {} ms", "Tenable.sc", refreshCnt,
            timeService.readCurrentTimeMs() - funcDate.getTime());
    }

    /**
     * refreshes all the assets
     *
     * @param start
     * @param isFullScan
     * @param partialScanBeforeDays - if partial scan, the number of days before now
     * @return number of assets read
     * @throws BranoviaException
     */
    private int refreshAssets(Date start, boolean isFullScan, long partialScanBeforeDays) throws BranoviaException {
        long startMillis = timeService.readCurrentTimeMs();
        logger.info("{}: Refresh assets - start", "Tenable.sc");
        // Drops rows with neither IP nor DNS name, and rows whose total is the string "0".
        Predicate<TenableScFullAssetResponseDto> csvPredicate = dto -> {
            if (StringUtils.isEmpty(dto.getIp()) && StringUtils.isEmpty(dto.getDnsName())) {
                return false;
            }
            return !"0".equals(dto.getTotal());
        };
        // Single-element arrays act as counters the anonymous handler can change.
        int[] assetsPages = new int[1];
        int[] assetsCnt = new int[1];
        ITenableScResponseHandler responseHandler = new ITenableScResponseHandler() {

            @Override
            public boolean onSuccess(String response) {
                Set<TenableScAsset> assets = new HashSet<>();
                Consumer<List<TenableScFullAssetResponseDto>> consumer = filtered -> {
                    Date date = timeService.readCurrentDate();
                    filtered.forEach(data -> assets.add(converter.convertToAsset(data).setLastSyncTime(date)));
                };
                // Parses the page and applies the predicate and the OS filter; the return value
                // says whether more pages remain.
                boolean shouldContinue = readAssets(response, consumer, csvPredicate);
                if (!assets.isEmpty()) {
                    service.saveAndMerge(assets);
                    assetsCnt[0] += assets.size();
                }
                if (shouldContinue) {
                    // Counts only pages that would continue; with a debug limit of 3, the third
                    // such page ends the download, and a limit of 0 or less disables this.
                    ++assetsPages[0];
                    int tenableScDebugAssetsPages = properties.getTenableScDebugAssetsPages();
                    if (tenableScDebugAssetsPages > 0 && assetsPages[0] == tenableScDebugAssetsPages) {
                        logger.info("{}: Stop getting assets after {} pages", "Tenable.sc", tenableScDebugAssetsPages);
                        shouldContinue = false;
                    }
                }
                return shouldContinue;
            }

            @Override
            public void onError() throws BranoviaException {
                // Throwing here aborts refreshAssets and with it the rest of the run.
                throw new BranoviaException("Cannot refresh assets");
            }
        };
        // On a full scan partialScanBeforeDays is 0.
        client.postPageableAssets(TOTAL_COL_NAME, configPageSize, partialScanBeforeDays, responseHandler);
        if (isFullScan) {
            // A full scan deletes assets that were not refreshed in this run.
            service.deleteAssetsByLastSyncTimeBefore(start);
        }
        // Duplicate handling runs on every scan, full or partial.
        int dups = service.handleDuplicateAssets();
        logger.info("{}: Refresh assets - end, {} assets processed, {} duplicates removed, took {} ms", "Tenable.sc", assetsCnt[0], dups,
            timeService.readCurrentTimeMs() - startMillis);
        return assetsCnt[0];
    }

    /**
     * An empty response or a parse failure returns false, which ends paging. A null predicate
     * passes every row and also skips the OS filter.
     */
    private boolean readAssets(String response, Consumer<List<TenableScFullAssetResponseDto>> consumer, Predicate<TenableScFullAssetResponseDto> predicate) {
        if (StringUtils.isEmpty(response)) {
            return false;
        }
        try {
            TenableScFullAssetsResponseDto responseDto = objectMapper.readValue(response, TenableScFullAssetsResponseDto.class);
            List<TenableScFullAssetResponseDto> results = responseDto.getAbstractResultsDto().getResults();
            List<TenableScFullAssetResponseDto> filtered = predicate == null ? results :
                results.stream().filter(predicate).filter(asset -> hasSupportedOs(asset.getOsCPE())).collect(Collectors.toList());
            consumer.accept(filtered);
            // Paging continues until endOffset reaches totalRecords. Rows filtered out of a page,
            // whether empty, zero-total or with an unsupported OS, do not end the asset download.
            return checkShouldContinue(responseDto.getAbstractResultsDto());
        } catch (IOException e) {
            logger.error("{}: Cannot parse assets response", "Tenable.sc", e);
        }
        return false;
    }

    /**
     * An OS counts as supported only when the CPE maps to an OS with a non-null name.
     */
    private boolean hasSupportedOs(String osCPE) {
        PgOs osByCPE = TenableScKnownOSFamily.getOSByCPE(osCPE);
        return osByCPE != null && osByCPE.getName() != null;
    }

    /**
     * Same contract as readAssets: an empty or unparsable response returns false, and a null
     * predicate passes every row.
     */
    private boolean readPlugins(String response, Consumer<List<TenableScFullPluginResponseDto>> consumer, Predicate<TenableScFullPluginResponseDto> predicate) {
        if (StringUtils.isEmpty(response)) {
            return false;
        }
        try {
            TenableScFullPluginsResponseDto responseDto = objectMapper.readValue(response, TenableScFullPluginsResponseDto.class);
            List<TenableScFullPluginResponseDto> results = responseDto.getAbstractResultsDto().getResults();
            List<TenableScFullPluginResponseDto> filtered = predicate == null ? results : results.stream().filter(predicate).collect(Collectors.toList());
            consumer.accept(filtered);
            // As with assets, plugin paging does not stop when rows are filtered out.
            return checkShouldContinue(responseDto.getAbstractResultsDto());
        } catch (IOException e) {
            logger.error("{}: Cannot parse plugins response", "Tenable.sc", e);
        }
        return false;
    }

    /**
     * A full scan reads the families from the API and stores them, while a partial scan reads the
     * stored families.
     */
    private List<String> getFamiliesIds(boolean isFullScan) throws BranoviaException {
        logger.info("{}: Get families IDs - start", "Tenable.sc");
        List<String> res;
        if (isFullScan) {
            List<TenableScSimpleDto> families = getFamiliesFromAPI();
            // The filtered families are stored before the empty check, so an empty list is still
            // saved before the exception is thrown.
            service.save(converter.convert(families));
            if (families.isEmpty()) {
                throw new BranoviaException("There are no known plugins families");
            }
            res = families.stream().map(TenableScSimpleDto::getId).collect(Collectors.toList());
        } else {
            res = getFamiliesFromDB();
        }
        logger.info("{}: Get families IDs - end", "Tenable.sc");
        return res;
    }

    /**
     * Keeps only the families whose name is one of the known OS family names.
     */
    private List<TenableScSimpleDto> getFamiliesFromAPI() throws BranoviaException {
        List<TenableScSimpleDto> pluginsFamilies = client.getPluginsFamilies();
        Set<String> knownFamilies = new HashSet<>(Arrays.asList(TenableScKnownOSFamily.getFamilyNames()));
        return pluginsFamilies.stream().filter(f -> knownFamilies.contains(f.getName())).collect(Collectors.toList());
    }

    /**
     * The flag is set first so that a running scan starts the full scan from its finally block;
     * the exception tells the caller the scan is deferred. Otherwise runScan runs on the caller's
     * thread. If the integration is off, runScan returns at once and the flag stays set.
     */
    void requestFullScan() throws BranoviaException {
        shouldScheduleFullScan = true;
        if (scanRunning) {
            throw new BranoviaException("Tenable.sc scan is currently running. Full scan will be scheduled to run immediately afterwards");
        }
        runScan();
    }

    private List<String> getFamiliesFromDB() {
        return service.readAllFamilies().stream().map(TenableScPluginFamily::getFamilyId).collect(Collectors.toList());
    }

    File report(String ip, String dnsName, String repoId) throws BranoviaException {
        if (!properties.isTenableScEnabled() || properties.getProductType().equals("JetAgent")) {
            throw new BranoviaException("Integration is disabled or not applicable");
        }
        List<String> knownFamilies = getFamiliesFromDB();
        if (knownFamilies.isEmpty()) {
            List<TenableScSimpleDto> familiesFromAPI = getFamiliesFromAPI();
            knownFamilies = familiesFromAPI.stream().map(TenableScSimpleDto::getId).collect(Collectors.toList());
        }
        // The directory is named by the current milliseconds and the IP; mkdirs returns false if
        // it already exists, which also ends in the exception.
        File reportDir = new File(tempFileCreatorService.getTempFolderPath(), timeService.readCurrentTimeMs() + "_" + ip);
        if (!reportDir.mkdirs()) {
            throw new BranoviaException("Cannot create report directory with path '" + reportDir.getPath() + "'");
        }
        reportDir.deleteOnExit();
        // A failed request removes the directory, so failed reports do not pile up on disk.
        try {
            writeReport(reportDir, ip, dnsName, repoId);
        } catch (BranoviaException | RuntimeException e) {
            FileUtils.deleteQuietly(reportDir);
            throw e;
        }
        return reportDir;
    }

    /**
     * Makes two requests. The first picks one asset result, writes it to the asset file and
     * records its repository id. The second fetches that repository's plugin details and writes
     * each page's raw response to a numbered file.
     */
    private void writeReport(File reportDir, String ip, String dnsName, String repoId) throws BranoviaException {
        File assetReport = new File(reportDir, REPORT_ASSET_FILE_NAME);

        ObjectMapper reportMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String[] reportedRepoId = new String[1];
        client.postFullPageableAsset(ip, dnsName, TOTAL_COL_NAME, INNER_PAGE_SIZE, new ITenableScResponseHandler() {

            @Override
            public boolean onSuccess(String response) throws BranoviaException {
                try {
                    TenableScFullAssetsResponseDto dto = reportMapper.readValue(response, TenableScFullAssetsResponseDto.class);
                    List<TenableScFullAssetResponseDto> results = dto.getAbstractResultsDto().getResults();
                    if (results.isEmpty()) {
                        throw new BranoviaException("Cannot find asset data in API");
                    }
                    TenableScFullAssetResponseDto result = null;
                    // A single result is taken as is, whatever repoId holds.
                    if (results.size() == 1) {
                        result = results.get(0);
                    } else {
                        // With several results, the one from the requested repository is
                        // preferred.
                        if (repoId != null) {
                            result = results.stream().filter(a -> repoId.equals(a.getRepository().getId())).findFirst().orElse(null);
                        }
                        if (result == null) {
                            // get asset with biggest total
                            results = results.stream().map(d -> d.setTotalNum(Integer.parseInt(d.getTotal()))).sorted(Comparator.comparing(d -> d.getRepository().getId())).collect(Collectors.toList());
                            int max = 0;
                            for (TenableScFullAssetResponseDto res : results) {
                                if (res.getTotalNum() > max) {
                                    max = res.getTotalNum();
                                    result = res;
                                }
                            }
                        }
                    }
                    // The repository id is kept for the plugin request below.
                    reportedRepoId[0] = result.getRepository().getId();
                    try (FileWriter fos = new FileWriter(assetReport)) {
                        fos.write(reportMapper.writeValueAsString(result));
                        fos.flush();
                    }
                } catch (IOException e) {
                    throw new BranoviaException("Cannot write asset report data", e);
                }

                return false; // called only once
            }

            @Override
            public void onError() throws BranoviaException {
                throw new BranoviaException("Cannot get data for asset");
            }
        });
        // Running page counter used to number the plugin files from 1.
        final int[] currentChunk = new int[1];
        ITenableScResponseHandler responseHandler = new ITenableScResponseHandler() {

            @Override
            public boolean onSuccess(String response) throws BranoviaException {
                try {
                    TenableScFullPluginsResponseDto dtos = reportMapper.readValue(response, TenableScFullPluginsResponseDto.class);
                    // The continue decision is taken from the parsed page, and the raw response is
                    // then written unchanged.
                    boolean shouldContinue = checkShouldContinue(dtos.getAbstractResultsDto());
                    ++currentChunk[0];
                    try (FileWriter fos = new FileWriter(new File(reportDir, currentChunk[0] + REPORT_PLUGIN_FILE_SUFFIX))) {
                        fos.write(response);
                        fos.flush();
                    }
                    return shouldContinue;
                } catch (IOException e) {
                    throw new BranoviaException("Cannot write plugins details data", e);
                }
            }

            @Override
            public void onError() throws BranoviaException {
                throw new BranoviaException("Cannot get plugins details");
            }
        };
        // The repository id comes from the first request, which must have succeeded because its
        // onError throws.
        client.postFullPluginsDetails(ip, dnsName, reportedRepoId[0], PLUGIN_ID_COL_NAME, configPageSize, responseHandler);
    }

    /**
     * True while endOffset is below totalRecords: a total of 2500 with endOffset 1000 continues,
     * and with endOffset 2500 it stops. A missing or non-numeric value gives false, since
     * parseLong throws NumberFormatException for it.
     */
    private boolean checkShouldContinue(TenableScResponseAbstractResultsDto<?> dto) {
        try {
            long total = Long.parseLong(dto.getTotalRecords());
            long offset = Long.parseLong(dto.getEndOffset());
            return offset < total;
        } catch (NumberFormatException ignore) {}
        return false;
    }

    /**
     * Holds the current chunk's assets keyed by IP and DNS name, matches each plugin row to one of
     * them and keeps the matches across all pages of that chunk's request.
     */
    private class PluginsToAssetsHandler implements ITenableScResponseHandler {

        private Map<Pair<String, String>, TenableScAsset> assetMap;
        /**
         * Read once, when the handler is built.
         */
        private final Map<String, TenableScKnownOSFamily> familyNameToFamily = converter.getFamilyNameToFamily();
        /**
         * Accepts a row only if it has a name and a plugin ID, its family name maps to a known
         * family and that family can parse the plugin name; the row's family object must be
         * non-null.
         */
        private final Predicate<TenableScFullPluginResponseDto> predicate; {
            predicate = dto -> {
                String pluginName = dto.getName();
                if (StringUtils.isEmpty(pluginName) || StringUtils.isEmpty(dto.getPluginID())) {
                    return false;
                }
                String familyName = dto.getFamily().getName();
                TenableScKnownOSFamily family = familyNameToFamily.get(familyName);
                if (family == null) {
                    return false;
                }
                boolean res = family.pluginNameMatches(pluginName);
                if (!res) {
                    logger.info("{}: Cannot parse plugin name '{}' for family '{}'", "Tenable.sc", pluginName, familyName);
                }
                return res;
            };
        }

        /**
         * Gives every asset in the chunk a fresh empty plugin set, so its plugins become only
         * those found in this run. Two assets with the same IP and DNS name pair make toMap throw.
         */
        private void setChunk(List<TenableScAsset> chunk) {
            assetMap = chunk.stream().collect(Collectors.toMap(a -> new Pair<>(a.getIp(), a.getDnsName()), a -> {
                a.setPlugins(new HashSet<>());
                return a;
            }));
        }

        @Override
        public boolean onSuccess(String response) {
            Set<TenableScPlugin> plugins = new HashSet<>();
            Map<TenableScAsset, Set<TenableScPlugin>> assetToPlugins = new HashMap<>();
            Consumer<List<TenableScFullPluginResponseDto>> consumer = filtered -> {
                Date date = timeService.readCurrentDate();
                filtered.forEach(data -> {
                    TenableScPlugin plugin = converter.convertToPlugin(data, false).setLastSyncTime(date);
                    // Rows whose IP and DNS name do not match an asset in the chunk are dropped
                    // and not saved.
                    TenableScAsset matchedAsset = assetMap.get(new Pair<>(data.getIp(), data.getDnsName()));
                    if (matchedAsset != null) {
                        plugins.add(plugin);
                        Set<TenableScPlugin> pluginsOfAsset = assetToPlugins.computeIfAbsent(matchedAsset, k -> new HashSet<>());
                        pluginsOfAsset.add(plugin);
                    }
                });
            };
            boolean shouldContinue = readPlugins(response, consumer, predicate);
            if (!plugins.isEmpty()) {
                // all plugins must be added. for different ips some objects can already exist
                Map<String, TenableScPlugin> pluginIdMap = service.saveAndMerge(plugins, false).stream().collect(Collectors.toMap(TenableScPlugin::getPluginID, Function.identity()));
                for (TenableScAsset asset : assetMap.values()) {
                    Set<TenableScPlugin> tenableScPlugins = assetToPlugins.get(asset);
                    if (tenableScPlugins != null) {
                        Set<TenableScPlugin> assetPlugins = new HashSet<>();
                        tenableScPlugins.forEach(p -> {
                            TenableScPlugin plugin = pluginIdMap.get(p.getPluginID());
                            if (plugin != null) {
                                assetPlugins.add(plugin);
                            }
                        });
                        // Adds to the set, so plugins build up over all pages of the chunk's
                        // request.
                        asset.getPlugins().addAll(assetPlugins);
                    }
                }
            }
            return shouldContinue;
        }

        @Override
        public void onError() {
            logger.error("Cannot refresh plugins to assets");
        }
    }
}
