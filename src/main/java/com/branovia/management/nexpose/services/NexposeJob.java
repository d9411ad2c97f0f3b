/*
 * Runs two scheduled Nexpose jobs, and each does nothing unless Nexpose is enabled and the product
 * type is not JetAgent. The first is a frequent report monitor that delegates to
 * NexposeClientReportHelper. The second is a longer import that fetches every asset, matches or
 * creates the PgComputer behind it, records its vulnerability counts and resolves each
 * vulnerability's references to UpdatePatch records. Assets are processed in parallel on a fixed
 * thread pool built by the PostConstruct hook. The tasks share concurrent maps of computers,
 * per-computer patches and cached references. After all tasks finish, the computers and the
 * deduplicated patches are saved, patch origins are set, stale patch data is cleared and each
 * computer is linked to its patches.
 */
package com.branovia.management.nexpose.services;

import com.branovia.event.AsyncContext;
import com.branovia.management.nexpose.NexposeClient;
import com.branovia.management.nexpose.dtos.Asset;
import com.branovia.management.nexpose.dtos.AssetVulnerabilitiesCount;
import com.branovia.management.nexpose.dtos.NexposeOSFingerprint;
import com.branovia.management.nexpose.dtos.Reference;
import com.branovia.management.nexpose.dtos.Vulnerability;
import com.branovia.management.nexpose.entities.NexposeComputerCompliance;
import com.branovia.os.OsName;
import com.branovia.os.OsPropertiesNormalizer;
import com.branovia.patchgovernance.IntegratedVulnerabilityProvider;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.services.FetchPatchComponentsCfg;
import com.branovia.patchgovernance.services.UpdatesService;
import com.branovia.patchgovernance.services.VulnerabilitiesParsersService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.ComputerManagement;
import com.branovia.utils.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

@Component
public class NexposeJob {
    /**
     * Matches DSA-<digits> with an optional trailing -1. Group 1 is DSA and group 2 is the number,
     * so DSA-4567 and DSA-4567-1 both capture 4567.
     */
    private static final Pattern DEBIAN_DSA_REFERENCE = Pattern.compile("^(DSA)-(\\d+)(-1)?$");

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    AsyncContext asyncContext;

    @Autowired
    private BranoviaProperties properties;

    @Autowired
    private NexposeClient nexposeClient;

    @Autowired
    private VulnerabilitiesParsersService parsersService;

    @Autowired
    private UpdatesService updatesService;

    @Autowired
    private NexposeClientReportHelper nexposeClientReportHelper;

    @Autowired
    @Qualifier("pgComputerOsPropertiesNormalizer")
    private OsPropertiesNormalizer osPropertiesNormalizer;

    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * Created only when Nexpose is enabled, otherwise it stays null. The import job submits one
     * task per asset to it.
     */
    private ExecutorService executorService;

    /**
     * Init Nexpose
     */
    @PostConstruct
    private void initNexposeClientIfNeeded() {
        // The pool size comes from the concurrent-jobs property; Executors.newFixedThreadPool
        // throws IllegalArgumentException if that value is zero or less.
        if(properties.getNexposeEnable()) {
            executorService = Executors.newFixedThreadPool(properties.getNexposeConcurrentJobs());
            // The client must be set up before the report-name lookup below, which uses it.
            nexposeClient.setup(properties.getNexposeHostUrl(),
                    properties.getNexposeUsername(),
                    properties.getNexposePassword(),
                    true);
            String nexposeReportName = properties.getNexposeReportName();
            if (nexposeReportName != null) {
                logger.info("Nexpose: starting connection");
                try {
                    // Connection and lookup errors are logged, not rethrown, so bean creation
                    // completes even when Nexpose cannot be reached.
                    if (nexposeClient.setJetPatchSingleReportId(nexposeReportName)) {
                        logger.info("Nexpose: connection is up and report name is configured");
                    } else {
                        logger.info("Nexpose: connection is up, but report name is not configured properly");
                    }
                } catch (Exception e) {
                    logger.error("Nexpose: cannot connect to or set report ID", e);
                }
            } else {
                logger.warn("Nexpose: report name could not be fetched");
            }
        }
    }

    @PreDestroy
    private void shutdownExecutorService() {
        // Guards the case where Nexpose was disabled at startup and no pool exists.
        if (executorService != null) {
            executorService.shutdown();
        }
    }

    /**
     * Monitor report run status
     */
    @Scheduled(initialDelayString = "${pg.nexpose.report.monitor.job.initial.delay.sec:30}000",
            fixedDelayString = "${pg.nexpose.report.monitor.job.interval.sec:60}000")
    public void runReportMonitor() {
        // The appended 000 turns the configured seconds into milliseconds, so the default interval
        // of 60 becomes 60000 ms between runs.
        if (!properties.getNexposeEnable() || properties.getProductType().equals("JetAgent")) {
            return;
        }
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Nexpose: Triggering report monitor job");
            }
            // The helper runs as the system user. Any exception it throws is caught below and
            // logged as a warning rather than propagated.
            asyncContext.runAsSystemUser(() -> nexposeClientReportHelper.runReportMonitor());
            if (logger.isDebugEnabled()) {
                logger.debug("Nexpose: report monitor job is done");
            }
        } catch (Exception ex) {
            logger.warn("Nexpose: report monitor job failed", ex);
        }
    }

    /**
     * With the defaults, the first run comes after 60 s and each later run 1800 s after the
     * previous one ends; the appended 000 converts seconds to milliseconds.
     */
    @Scheduled(initialDelayString = "${pg.nexpose.update.job.initial.delay.sec:60}000",
               fixedDelayString = "${pg.nexpose.update.job.interval.sec:1800}000")
    public void runReferenceVulnerabilitiesUpdate() {
        if (!properties.getNexposeEnable() || properties.getProductType().equals("JetAgent")) {
            return;
        }
        logger.info("Nexpose: reference and assets vulnerabilities job started");
        asyncContext.runAsSystemUser(() -> {
            // result starts true, so if getNexposeData throws, postImportTasks still runs on
            // whatever computers were gathered. It is skipped only when getNexposeData returns
            // false.
            boolean result = true;
            long start = System.currentTimeMillis();
            // The map is concurrent because the worker tasks in process write to it.
            final Map<Pair<String, String>, PgComputer> computers = new ConcurrentHashMap<>();
            try {
                result = getNexposeData(computers);
                logger.info("Nexpose: reference and assets vulnerabilities job is done. Took {} ms",
                        System.currentTimeMillis() - start);
            } catch (Exception e) {
                logger.warn("Nexpose: reference and assets vulnerabilities job failed", e);
            } finally {
                if (result) {
                    parsersService.postImportTasks(computers.values());
                }
            }

        });

    }

    private boolean getNexposeData(final Map<Pair<String, String>, PgComputer> computers) {
        // A null asset list ends the import before the parser's import date is updated or any
        // pre-import task runs.
        List<Asset> assets = nexposeClient.getAllAssets();
        if (assets == null) {
            logger.error("Nexpose: Could not get assets");
            return false;
        }

        final PgVulnerabilityParser parserEntity = parsersService.getVulnerabilityParserByName(IntegratedVulnerabilityProvider.NEXPOSE.getPrettyName());
        parsersService.updateParserLastImportDate(parserEntity);
        final Map<String, List<Reference>> vulnToReference = new ConcurrentHashMap<>();
        final Map<Pair<String, String>, Set<UpdatePatch>> computerToPatches = new ConcurrentHashMap<>();
        parsersService.preImportTasks(parserEntity, false);

        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // Only this calling thread touches submitted. It drops repeated host/IP pairs, so each
        // pair gets at most one task.
        final Set<Pair<String, String>> submitted = new HashSet<>();

        assets.forEach(asset -> {
            if (asset.getAssetVulnerabilitiesCount() == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Nexpose: The computer " + asset.getHostName() + "," + asset.getIp() +
                            " has no vulnerabilities");
                }
                return;
            }
            Pair<String, String> hostIPPair = new Pair<>(asset.getHostName(), asset.getIp());
            // computers is filled by worker tasks as they finish, so this check catches only pairs
            // already stored; submitted is what stops duplicates reliably.
            PgComputer computer = computers.get(hostIPPair);
            if (computer != null || !submitted.add(hostIPPair)) {
                return;
            }

            // A computer matched from an earlier import loads its parsers lazily, so each asset is
            // processed in a transaction of its own
            CompletableFuture<Void> future = CompletableFuture.runAsync(
                    () -> transactionTemplate.executeWithoutResult(status ->
                            process(parserEntity, computers, vulnToReference, asset, hostIPPair, computerToPatches)),
                    executorService
            );
            futures.add(future);
        });

        // Waits for every task. If a task failed, join throws CompletionException, which skips
        // every save and link step below.
        futures.forEach(CompletableFuture::join);

        // The reference cache is needed only during per-asset processing.
        vulnToReference.clear();

        // The collected computers have their data for this parser cleared and are then saved,
        // before any patch is saved or linked.
        parsersService.clearComputersDataByVulnParser(parserEntity, computers.values(),
                null);
        parsersService.saveComputers(computers);

        // Patches from all computers are deduplicated by update UID, and the last one put wins.
        // For example, two separate KB123 objects from two computers collapse to one entry.
        Map<String, UpdatePatch> uidToPatch = new HashMap<>();
        computerToPatches.values().forEach(patches -> {
            if(patches == null || patches.isEmpty()) {
                return;
            }
            patches.forEach(p -> uidToPatch.put(p.getUpdateUid(), p));
        });

        UpdateOrigin updateOrigin = parsersService.getUpdateOrigin(IntegratedVulnerabilityProvider.NEXPOSE.getPrettyName(),
                false, parserEntity);
        // Each deduplicated patch gets the Nexpose origin before the patches are saved.
        uidToPatch.values().forEach(updatePatch -> parsersService.updateOrigin(updateOrigin, updatePatch));

        parsersService.savePatches(uidToPatch);

        // Runs after savePatches, with exactly the set of patches just saved.
        parsersService.clearPatchesDataNotInList(parserEntity, uidToPatch.values());

        computerToPatches.forEach((pair, patches) -> {
            if(patches == null || patches.isEmpty()) {
                return;
            }
            Set<UpdatePatch> updPatches = new HashSet<>();
            // Each patch is swapped for the instance in uidToPatch with the same UID, so computers
            // that share an update link to the same saved object.
            patches.forEach(p ->
                    updPatches.add(uidToPatch.get(p.getUpdateUid()))
            );
            // link every computer to the newly updated updates list
            parsersService.linkCompToPatches(computers.get(pair), updPatches,
                    parserEntity);

        });

        return true;
    }

    /**
     * Get the {@link PgComputer} for each asset
     * @param asset Nexpose host
     * @return one computer by the given host IP and hostname or null
     */
    private PgComputer getPgComputer(Asset asset) {
        // The asset is matched by host name and IP. An unmatched asset becomes a new unmanaged
        // computer only when the create-unknown-computers property is on, and only such new
        // computers take their OS fields from the asset.
        PgComputer computer = parsersService.matchPersistedComputer(asset.getHostName(), asset.getIp(), "Nexpose");
        if (computer == null &&
                properties.getVulnerabilityParsersCreateUnknownComputers()) {
            computer = parsersService.createUnmanagedPgComputer(asset.getIp(), asset.getHostName());
            updateOS(computer, asset);
        }
        return computer;
    }

    /**
     * Processes a single asset every time it is called.
     * @param parserEntity parser entity
     * @param vulnToReference a map between vulnerability ID and it's references
     * @param asset Nexpose host
     * @param hostIPPair host name and IP of the asset
     */
    private void process(
                           PgVulnerabilityParser parserEntity,
                           Map<Pair<String, String>, PgComputer> computers,
                           Map<String, List<Reference>> vulnToReference,
                           Asset asset,
                           Pair<String, String> hostIPPair,
                           Map<Pair<String, String>, Set<UpdatePatch>> computerToPatches) {
        if (logger.isDebugEnabled()) {
            logger.debug("Nexpose: starting to process computer " + asset.getHostName());
        }
        PgComputer computer = getPgComputer(asset);
        // Assets with no computer, or whose computer is managed partially, are skipped. They never
        // enter computers or computerToPatches, so they are not saved or linked.
        if (computer == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Nexpose: computer " + asset.getHostName() + " was not found");
            }
            return;
        } else if(computer.getComputerManagement() == ComputerManagement.PARTIAL) {
            if (logger.isDebugEnabled()) {
                logger.debug("Nexpose: computer " + asset.getHostName() + " is managed partially");
            }
            return;
        }
        // The Nexpose parser is added to the computer's parser set, which is created when null.
        Set<PgVulnerabilityParser> parsers = computer.getParsers();
        if(parsers == null) {
            parsers = new HashSet<>(1);
            computer.setParsers(parsers);
        }
        parsers.add(parserEntity);
        // The computer is stored before vulnerabilities are fetched, so it is saved later even if
        // none of its references resolve to a patch.
        computers.put(hostIPPair, computer);
        // updateVulnerabilities fetches by this asset ID, so it must be set first.
        computer.setAssetId(asset.getId());
        updateNexposeCompliance(computer, asset);

        Set<UpdatePatch> patches = updateVulnerabilities(computer, vulnToReference
                );
        // An empty set is stored when nothing resolves, and the later passes skip empty entries.
        computerToPatches.put(hostIPPair, patches);
        if (logger.isDebugEnabled()) {
            logger.debug("Nexpose: finished to process computer " + asset.getHostName());
        }

    }

    /**
     * @param computer to set OS Architecture, family and name
     * @param asset to get the OS details from
     */
    private void updateOS(PgComputer computer, Asset asset) {
        NexposeOSFingerprint osFingerprint = asset.getOsFingerprint();
        // Architecture is set only when a fingerprint exists. Family and name are always
        // normalized from the asset's OS string.
        if (osFingerprint != null) {
            computer.setOsArchitecture(osPropertiesNormalizer.normalizeArchitecture(osFingerprint.getArchitecture()));
        }
        computer.setOsFamily(osPropertiesNormalizer.normalizeFamily(asset.getOs()));
        computer.setOsName(osPropertiesNormalizer.normalizeName(asset.getOs()));
    }

    /**
     * Resolves the update_uid based on the reference source
     * @param pgComputerOsName OS name for linux, windows specific treatment
     * @param ref of the vulnerability
     * @return update UID or null if no update found
     */
    private String resolveUpdateUidFromReference(OsName pgComputerOsName, Reference ref) {
        String updateUid = null;
        // For Linux, the source picks the UID form. On CentOS, a redhat reference RHSA-100 becomes
        // CESA-100, because every RH is replaced. A debian DSA-4567 becomes DSA 4567-1, and an
        // ubuntu or usn reference 4321-1 becomes USN-4321-1.
        if (pgComputerOsName.isOfOsType(OsName.ALL_LINUX)) {
            switch (ref.getSource()) {
                case "redhat":
                    if (pgComputerOsName.isOfOsType(OsName.LINUX_CENTOS)) {
                        updateUid = ref.getReference().replace("RH", "CE");
                    } else {
                        updateUid = ref.getReference();
                    }
                    break;
                case "debian":
                    Matcher matcher = DEBIAN_DSA_REFERENCE.matcher(ref.getReference());
                    if (matcher.matches()) {
                        updateUid = matcher.group(1) + " " + matcher.group(2) + "-1";
                    }
                    break;
                case "ubuntu":
                case "usn":
                    updateUid = "USN-" + ref.getReference();
                    break;
                case "suse":
                case "amazon":
                case "elsa":
                    updateUid = ref.getReference();
                    break;
                default:
                    break;
            }
        }
        // This check stands apart from the Linux one. An mskb reference 5001234 becomes KB5001234.
        // Any source not handled here returns null, which the caller skips.
        if (pgComputerOsName.isOfOsType(OsName.ALL_WINDOWS)) {
            if ("mskb".equals(ref.getSource())) {
                updateUid = "KB" + ref.getReference();
            }
        }
        return updateUid;
    }



    private List<UpdatePatch> resolveFromReference(Reference ref, PgComputer computer, List<String> cves,
                                                   String updateUid) {
        // advPatches stays null for sources not listed in the switch, and the caller treats null
        // as nothing to add. CVE components are fetched only when there are CVEs to attach.
        List<UpdatePatch> advPatches = null;
        FetchPatchComponentsCfg fetch = new FetchPatchComponentsCfg()
                .setOs(true)
                .setOrigin(true)
                .setCve(CollectionUtils.isNotEmpty(cves));
        switch (ref.getSource()) {
            case "amazon":
            case "elsa":
            case "suse":
            case "redhat":
            case "debian":
            case "ubuntu":
            case "usn":
                // Linux sources look up one update by exact UID. When none exists,
                // getUpdatePatches creates an unmanaged patch, so this branch always yields
                // exactly one element.
                advPatches = getUpdatePatches(updateUid, updatesService.readByUpdateUid(updateUid,
                        fetch), computer);
                break;
            case "mskb":
                // The mskb source first searches titles that contain the KB UID, then searches by
                // the raw article number. It creates an unmanaged patch only when both searches
                // return nothing.
                advPatches = updatesService.readByTitleContaining(updateUid, fetch);
                if (advPatches.isEmpty()) {
                    advPatches = updatesService.findByKBArticleName(ref.getReference(), fetch);
                    if(advPatches.isEmpty()) {
                        advPatches.add(this.parsersService.createUnmanagedPatch(computer, updateUid));
                    }
                }
                break;
            default:
                break;
        }
        if (advPatches != null) {
            // Results are filtered to the computer's OS before the CVEs are attached.
            advPatches = parsersService.filterByOS(computer, advPatches);
            updatesService.populateCve(advPatches, cves);
        }
        return advPatches;
    }

    private Set<UpdatePatch> updateVulnerabilities(PgComputer pgComputer,
                                                   Map<String, List<Reference>> vulnToReference) {
        // References are cached by vulnerability ID across all worker threads, so a vulnerability
        // seen on many assets is fetched once per import. A null result is not stored by
        // computeIfAbsent, so it is requested again the next time that ID appears.
        List<Vulnerability> vulnerabilities = nexposeClient.getAllVulnerabilitiesByAssetId(pgComputer.getAssetId());
        Set<UpdatePatch> updatePatches = new HashSet<>();

        for (Vulnerability v : vulnerabilities) {
            List<Reference> refs = vulnToReference.computeIfAbsent(v.getId(),
                    id -> nexposeClient.getAllReferencesByVulnerabilityId(id));

            if (refs == null || refs.isEmpty()) {
                continue;
            }

            // CVE IDs come from references whose source is cve or nvd and whose text contains cve
            // in any letter case.
            List<String> cves = refs.stream()
                    .filter(r -> r.getSource().equals("cve") || r.getSource().equals("nvd"))
                    .map(Reference::getReference)
                    .filter(reference -> StringUtils.containsIgnoreCase(reference, "cve"))
                    .collect(Collectors.toList());

            for (Reference ref : refs) {
                // Each reference that resolves to a non-blank UID is looked up separately, and all
                // of the results merge into one set.
                String uidFromReference = resolveUpdateUidFromReference(pgComputer.getOsName(), ref);
                if (StringUtils.isBlank(uidFromReference)) {
                    continue;
                }
                List<UpdatePatch> advPatches = resolveFromReference(ref, pgComputer, cves, uidFromReference);
                if (advPatches == null) {
                    continue;
                }
                updatePatches.addAll(advPatches);
            }
        }
        return updatePatches;
    }

    private List<UpdatePatch> getUpdatePatches(String name, UpdatePatch p, PgComputer computer) {
        if(p == null) {
            // A missing update becomes an unmanaged patch named after the UID, so the caller
            // always gets one patch.
            p = this.parsersService.createUnmanagedPatch(computer, name);
        }
        return Collections.singletonList(p);
    }

    private void updateNexposeCompliance(PgComputer pgComputer, Asset asset) {
        // The count object is non-null here because the import skips assets that lack it.
        AssetVulnerabilitiesCount assetVulnerabilitiesCount = asset.getAssetVulnerabilitiesCount();
        NexposeComputerCompliance computerCompliance = pgComputer.getNexposeComputerCompliance();
        // The existing compliance entity is reused when present, so its counts are overwritten
        // rather than accumulated.
        if(computerCompliance == null) {
            computerCompliance = new NexposeComputerCompliance();
        }
        computerCompliance
                .setNexposeCritical(assetVulnerabilitiesCount.getCritical())
                .setNexposeExploits(assetVulnerabilitiesCount.getExploits())
                .setNexposeMalwareKits(assetVulnerabilitiesCount.getMalwareKits())
                .setNexposeTotal(assetVulnerabilitiesCount.getTotal())
                .setNexposeModerate(assetVulnerabilitiesCount.getModerate())
                .setNexposeSevere(assetVulnerabilitiesCount.getSevere())
                .setNexposeRiskScore(Math.round(asset.getRiskScore()));

        pgComputer.setNexposeComputerCompliance(computerCompliance);
    }
}
