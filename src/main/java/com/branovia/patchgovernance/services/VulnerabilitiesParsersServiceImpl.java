/*
 * Turns scanner reports into stored computers, patches and update statuses tagged with the parser
 * that reported them. A CSV import runs through parseFile in a fixed order. It looks up and stamps
 * the parser, then preImportTasks takes the parser off its old statuses. Each row is matched to a
 * computer and a patch. Computers missing from the file are then cleared and the data saved.
 * Patches missing from the file are cleared, and only then is each computer linked to its patches,
 * so the fresh links are not removed with the stale ones. Parsers and origins are found by name,
 * using the first row found and creating one only when none exists.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.IntegratedVulnerabilityProvider;
import com.branovia.patchgovernance.dtos.VulnerabilityProviderDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusSource;
import com.branovia.patchgovernance.entities.OriginType;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgOs;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.ComputerManagement;
import com.branovia.utils.Pair;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Vulnerability data from scanners (the integrated ones and scan files that users import): the
 * computers a scanner names, the patches it says they miss, and the scanner (parser) each update
 * status comes from. Data a scanner no longer reports is taken off again.
 */
@Service
public class VulnerabilitiesParsersServiceImpl implements VulnerabilitiesParsersService {

    /**
     * Table and column names given as filters to clearComputersDataByVulnParser must match this
     * before they are placed into the native query; "pg_computer" passes, "a.b" and "1x" do not.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");
    /**
     * An optional KB prefix in any case, then 6 to 8 digits: "KB5001234" and "kb500123" match with
     * group 1 holding the digits, "KB12345" does not.
     */
    private static final Pattern KB_PATTERN = Pattern.compile("^(?:KB)?(\\d{6,8})$", Pattern.CASE_INSENSITIVE);
    /**
     * Header cells are compared with these after trimming and lowercasing, so " IP Address "
     * matches "ip address".
     */
    private static final List<String> IP_COLUMNS = Arrays.asList("ip", "ip address", "ipaddress", "asset ip address");
    private static final List<String> HOST_COLUMNS = Arrays.asList("hostname", "host", "host name", "dns name", "dnsname", "asset name", "computer");
    private static final List<String> PATCH_COLUMNS = Arrays.asList("patch", "patch id", "update id", "updateid", "kb", "solution");
    private static final List<String> CVE_COLUMNS = Arrays.asList("cve", "cves", "cve id", "cve ids");

    @PersistenceContext
    private EntityManager em;
    @Autowired
    private UpdatesService updatesService;
    @Autowired
    private BranoviaProperties properties;

    /**
     * Lists the enabled integrated providers and then every stored parser; a TreeMap keyed by
     * display name returns them sorted by that name.
     */
    @Override
    @Transactional(readOnly = true)
    public Collection<VulnerabilityProviderDto> getVulnerabilityProviders() {
        Map<String, VulnerabilityProviderDto> providers = new TreeMap<>();
        for (IntegratedVulnerabilityProvider provider : IntegratedVulnerabilityProvider.values()) {
            if (provider.isEnabled(properties)) {
                providers.put(provider.getPrettyName(),
                        new VulnerabilityProviderDto().setProvider(provider.getPrettyName()).setName(provider.name()));
            }
        }
        // Integrated entries go in first, so putIfAbsent keeps the integrated entry when a parser
        // has the same name.
        for (PgVulnerabilityParser parser : getPgVulnerabilityParsers().values()) {
            providers.putIfAbsent(parser.getName(), new VulnerabilityProviderDto().setProvider(parser.getName()).setName(parser.getName()));
        }
        return new ArrayList<>(providers.values());
    }

    /**
     * Imports a CSV scan: a header row naming the columns (IP, host name, patch/KB/update id, CVEs),
     * then one row per computer and patch. The file replaces what the parser imported before.
     */
    @Override
    @Transactional
    public Pair<Collection<PgComputer>, Exception> parseFile(MultipartFile file, String fileType, String parserName)
            throws IOException, PermissionException {
        // Input problems come back in the pair's second slot with an empty computer list instead
        // of being thrown.
        if (file == null || file.isEmpty()) {
            return new Pair<>(new ArrayList<>(), new IllegalArgumentException("The scan file is empty"));
        }
        if (StringUtils.isBlank(parserName)) {
            return new Pair<>(new ArrayList<>(), new IllegalArgumentException("The scan file has no parser name"));
        }
        String name = StringUtils.defaultString(file.getOriginalFilename());
        // Either condition is enough: type "text" with the file "scan.CSV" is accepted, and so is
        // type "CSV" with any name.
        if (!"csv".equalsIgnoreCase(fileType) && !name.toLowerCase(Locale.ROOT).endsWith(".csv")) {
            return new Pair<>(new ArrayList<>(), new IllegalArgumentException("Unsupported scan file type: " + fileType));
        }
        List<String[]> rows = new ArrayList<>();
        // All rows are read into memory as UTF-8; a malformed row returns its
        // CsvValidationException before any data changes, and an IOException propagates.
        try (CSVReader reader = new CSVReader(new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8))) {
            String[] row;
            while ((row = reader.readNext()) != null) {
                rows.add(row);
            }
        } catch (CsvValidationException e) {
            return new Pair<>(new ArrayList<>(), e);
        }
        if (rows.isEmpty()) {
            return new Pair<>(new ArrayList<>(), new IllegalArgumentException("The scan file has no header"));
        }
        List<String> header = Arrays.stream(rows.get(0)).map(h -> StringUtils.trimToEmpty(h).toLowerCase(Locale.ROOT))
                .collect(Collectors.toList());
        // For the header [host, ip, kb] this gives hostCol 0, ipCol 1, patchCol 2 and cveCol -1; a
        // -1 column makes cell return null on every row.
        int ipCol = column(header, IP_COLUMNS);
        int hostCol = column(header, HOST_COLUMNS);
        int patchCol = column(header, PATCH_COLUMNS);
        int cveCol = column(header, CVE_COLUMNS);
        // The CVE column is optional, and so is one of IP and host name.
        if ((ipCol < 0 && hostCol < 0) || patchCol < 0) {
            return new Pair<>(new ArrayList<>(), new IllegalArgumentException(
                    "The scan file needs an IP or host name column and a patch column"));
        }

        // Data changes start here; a parser name seen for the first time creates a new parser.
        PgVulnerabilityParser parser = getVulnerabilityParserByName(parserName);
        updateParserLastImportDate(parser);
        // With newImport true, the parser is taken off all its earlier statuses, and statuses that
        // only it reported are deleted before the rows add them back.
        preImportTasks(parser, true);
        // Computers are keyed by "host|ip"; a null value records a key that matched nothing, so
        // the lookup runs once per key. Patches are keyed by the raw patch id, so each id is
        // resolved once per file.
        Map<String, PgComputer> computers = new LinkedHashMap<>();
        Map<String, Set<String>> computerPatches = new HashMap<>();
        Map<String, UpdatePatch> patches = new LinkedHashMap<>();
        for (String[] row : rows.subList(1, rows.size())) {
            String ip = cell(row, ipCol);
            String host = cell(row, hostCol);
            String patchId = cell(row, patchCol);
            // A row with neither identifier, or with no patch id, is skipped without an error.
            if ((ip == null && host == null) || patchId == null) {
                continue;
            }
            String key = StringUtils.defaultString(host) + "|" + StringUtils.defaultString(ip);
            PgComputer computer = computers.get(key);
            // containsKey tells a cached null (already tried, no match) from a key not seen yet.
            if (computer == null && !computers.containsKey(key)) {
                computer = matchPersistedComputer(host, ip, parserName);
                // Unknown computers are created only when the property allows it; otherwise the
                // key caches null and its rows are skipped.
                if (computer == null && properties.getVulnerabilityParsersCreateUnknownComputers()) {
                    computer = createUnmanagedPgComputer(ip, host);
                }
                computers.put(key, computer);
            }
            if (computer == null) {
                continue;
            }
            PgComputer target = computer;
            // The computer of the first row with a given patch id decides the OS used for the KB
            // lookup and for a new patch's OS list.
            UpdatePatch patch = patches.computeIfAbsent(patchId, id -> findOrCreatePatch(target, id));
            String cves = cell(row, cveCol);
            if (cves != null) {
                // StringUtils.split treats comma, semicolon and space each as a separator and
                // drops empty tokens, so "CVE-2021-1, CVE-2021-2" gives two ids.
                updatesService.populateCve(Collections.singletonList(patch), Arrays.asList(StringUtils.split(cves, ",; ")));
            }
            computerPatches.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(patchId);
        }
        // Cached nulls are dropped before the computers are cleared, saved and returned.
        computers.values().removeIf(Objects::isNull);
        // Takes the parser off computers it reported before that are not in this file; newly
        // created computers have no id yet and play no part in the kept set.
        clearComputersDataByVulnParser(parser, computers.values(), null);
        // Detached values may be replaced by merged copies here, so the later steps read the
        // computers from the map again.
        saveComputers(computers);
        UpdateOrigin origin = getUpdateOrigin(name, true, parser);
        patches.values().forEach(p -> updateOrigin(origin, p));
        // After saving, the map holds the stored patches with ids, which clearPatchesDataNotInList
        // needs in order to keep them.
        savePatches(patches);
        clearPatchesDataNotInList(parser, patches.values());
        // Patch ids are mapped back through patches to get the saved instances. Links are made
        // only after both clearing steps, so they are not removed again.
        computerPatches.forEach((key, linked) -> {
            Set<UpdatePatch> saved = linked.stream().map(patches::get).filter(Objects::nonNull)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            linkCompToPatches(computers.get(key), saved, parser);
        });
        postImportTasks(computers.values());
        return new Pair<>(new ArrayList<>(computers.values()), null);
    }

    @Override
    public PgComputer createUnmanagedPgComputer(String ip, String hostname) {
        String name = StringUtils.defaultIfBlank(hostname, ip);
        PgComputer computer = new PgComputer()
                .setUid(name)
                .setEndpointName(name)
                .setFullDomainName(StringUtils.defaultIfBlank(hostname, null))
                .setIpAddress(ip)
                .setComputerManagement(ComputerManagement.VULNERABILITY_PARSER);
        computer.setParsers(new HashSet<>());
        return computer;
    }

    @Override
    @Transactional
    public PgVulnerabilityParser getVulnerabilityParserByName(String parserName) {
        // Uses the first parser with that name; otherwise a new one is persisted in the current
        // transaction.
        List<PgVulnerabilityParser> parsers = em.createQuery("select p from PgVulnerabilityParser p where p.name = ?1", PgVulnerabilityParser.class)
                .setParameter(1, parserName)
                .getResultList();
        if (!parsers.isEmpty()) {
            return parsers.get(0);
        }
        PgVulnerabilityParser parser = new PgVulnerabilityParser().setName(parserName);
        em.persist(parser);
        return parser;
    }

    @Override
    @Transactional
    public void updateParserLastImportDate(PgVulnerabilityParser parser) {
        // The same Date goes on the given object and, when that is a detached copy with an id, on
        // the managed instance so the change is written.
        Date now = new Date();
        parser.setLastImportDate(now);
        if (parser.getId() != null && !em.contains(parser)) {
            PgVulnerabilityParser managed = em.find(PgVulnerabilityParser.class, parser.getId());
            if (managed != null) {
                managed.setLastImportDate(now);
            }
        }
    }

    /**
     * The parser's origin of updates (one per parser, named after it; after the file when no parser
     * is given), created on first use and stamped with the time of this import.
     */
    @Override
    @Transactional
    public UpdateOrigin getUpdateOrigin(String fileName, boolean newImport, PgVulnerabilityParser parser) {
        // Name comes from the parser when there is one, otherwise from the file, and an existing
        // origin of that name is reused.
        String name = parser != null ? parser.getName() : fileName;
        UpdateOrigin origin = originOf(name);
        if (origin == null) {
            origin = new UpdateOrigin().setName(name).setType(OriginType.VULNERABILITY_PARSER).setDeleted(Boolean.FALSE);
            em.persist(origin);
        }
        origin.setLastUpdateTime(new Date());
        return origin;
    }

    /** The computers the parser reported before; a new import first takes the parser's old data off. */
    @Override
    @Transactional
    public List<PgComputer> preImportTasks(PgVulnerabilityParser parser, boolean newImport) {
        // Read before the statuses are cleared, so the list still reflects the previous import.
        List<PgComputer> computers = parserComputers(parser);
        if (newImport) {
            clearStatusesOfParser(parser, null);
        }
        return computers;
    }

    @Override
    @Transactional
    public void postImportTasks(Collection<PgComputer> allImportedComputers) {
        Date now = new Date();
        for (PgComputer computer : allImportedComputers) {
            // Computers without an id are skipped; detached ones are re-read so the time is
            // written on a managed instance.
            if (computer != null && computer.getId() != null) {
                PgComputer managed = em.contains(computer) ? computer : em.find(PgComputer.class, computer.getId());
                if (managed != null) {
                    managed.setLastReportedStatusTime(now);
                }
            }
        }
    }

    @Override
    @Transactional
    public void linkCompToPatches(PgComputer pgComputer, Set<UpdatePatch> updates, PgVulnerabilityParser pgVulnerabilityParser) {
        if (pgComputer == null) {
            return;
        }
        // A detached computer is swapped for its managed copy so that the change to its parser set
        // is persisted.
        PgComputer computer = pgComputer.getId() != null && !em.contains(pgComputer) ? em.find(PgComputer.class, pgComputer.getId()) : pgComputer;
        if (computer.getParsers() == null) {
            computer.setParsers(new HashSet<>());
        }
        computer.getParsers().add(pgVulnerabilityParser);
        updatesService.linkComputerToPatchesForVulnerability(computer, updates, pgVulnerabilityParser);
    }

    @Override
    public UpdatePatch createUnmanagedPatch(PgComputer computer, String patchId) {
        UpdatePatch patch = new UpdatePatch()
                .setUpdateUid(patchId)
                .setTitle(patchId)
                .setCategory(DEF_CATEGORY)
                .setApprovalStatus(ApprovalStatus.UNAPPROVED)
                .setArrivalTime(new Date())
                .setManaged(Boolean.FALSE);
        // The new patch gets one OS entry named after the computer's OS; a computer without an OS
        // gives a patch with no OS list.
        if (computer != null && computer.getOsName() != null) {
            patch.setOsList(new ArrayList<>(Collections.singletonList(new PgOs().setName(computer.getOsName()))));
        }
        return patch;
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, PgVulnerabilityParser> getPgVulnerabilityParsers() {
        // A LinkedHashMap keeps the query's order by name; if two parsers share a name, the later
        // one replaces the earlier.
        Map<String, PgVulnerabilityParser> parsers = new LinkedHashMap<>();
        em.createQuery("select p from PgVulnerabilityParser p order by p.name", PgVulnerabilityParser.class).getResultList()
                .forEach(p -> parsers.put(p.getName(), p));
        return parsers;
    }

    /** Stores the patches; each value of the map is replaced by the stored one. */
    @Override
    @Transactional
    @SuppressWarnings("unchecked")
    public void savePatches(Map<?, UpdatePatch> updatesMap) {
        // Cast so entries can be written; each value becomes what updatesService.save returns, so
        // callers that read the map afterwards see the stored patch.
        Map<Object, UpdatePatch> map = (Map<Object, UpdatePatch>) updatesMap;
        for (Map.Entry<Object, UpdatePatch> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                entry.setValue(updatesService.save(entry.getValue()));
            }
        }
    }

    /** Stores the computers; each value of the map is replaced by the stored one. */
    @Override
    @Transactional
    @SuppressWarnings("unchecked")
    public void saveComputers(Map<?, PgComputer> computerMap) {
        Map<Object, PgComputer> map = (Map<Object, PgComputer>) computerMap;
        for (Map.Entry<Object, PgComputer> entry : map.entrySet()) {
            PgComputer computer = entry.getValue();
            if (computer == null) {
                continue;
            }
            // New computers are persisted as they are, detached ones are merged and the merged
            // copy is put back, and managed ones are left alone.
            if (computer.getId() == null) {
                em.persist(computer);
            } else if (!em.contains(computer)) {
                entry.setValue(em.merge(computer));
            }
        }
    }

    /** Marks deleted the computers that only scanners knew and that no scanner reports any more. */
    @Override
    @Transactional
    public void deleteAllByComputerManagementAndEmptyParsers() {
        // Only computers created for scanners that have no parser left and are not yet deleted;
        // their statuses are deleted before the computer is flagged deleted.
        List<PgComputer> computers = em.createQuery("select c from PgComputer c where c.computerManagement = ?1 "
                        + "and c.parsers is empty and (c.deleted = false or c.deleted is null)", PgComputer.class)
                .setParameter(1, ComputerManagement.VULNERABILITY_PARSER)
                .getResultList();
        for (PgComputer computer : computers) {
            updatesService.deleteComputerUpdateStatuses(updatesService.getUpdateStatuses(computer), true, true);
            computer.setDeleted(Boolean.TRUE);
        }
    }

    /** Takes everything the named scanner reported off; the computers it reported. */
    @Override
    @Transactional
    public Collection<PgComputer> clearDataByProviderName(String provider) throws IOException, PermissionException {
        List<PgVulnerabilityParser> parsers = em.createQuery("select p from PgVulnerabilityParser p where p.name = ?1", PgVulnerabilityParser.class)
                .setParameter(1, provider)
                .getResultList();
        if (parsers.isEmpty()) {
            return new ArrayList<>();
        }
        PgVulnerabilityParser parser = parsers.get(0);
        // Empty lists mean nothing is kept, so every computer and patch of this parser is cleared,
        // and then computers left with no parser are flagged deleted.
        List<PgComputer> computers = clearComputersDataByVulnParser(parser, Collections.emptyList(), null);
        clearPatchesDataNotInList(parser, Collections.emptyList());
        deleteAllByComputerManagementAndEmptyParsers();
        return computers;
    }

    /**
     * Takes the parser off the computers it reported before that aren't among csvComputers (and,
     * with filters {table, column}, that no row of that table points at); those computers.
     */
    @Override
    @Transactional
    @SuppressWarnings("unchecked")
    public List<PgComputer> clearComputersDataByVulnParser(PgVulnerabilityParser pgVulnerabilityParser, Collection<PgComputer> csvComputers,
                                                           String[] filters) {
        // Kept set: ids of the computers in the file; null entries and unsaved computers add
        // nothing.
        Set<Long> keep = csvComputers == null ? new HashSet<>()
                : csvComputers.stream().filter(Objects::nonNull).map(PgComputer::getId).filter(Objects::nonNull).collect(Collectors.toSet());
        Set<Long> referenced = new HashSet<>();
        // Exactly two names, each matching IDENTIFIER, or IllegalArgumentException before any
        // change; the non-null values of that column are read as numbers and treated as computer
        // ids to keep.
        if (filters != null) {
            if (filters.length != 2 || !IDENTIFIER.matcher(filters[0]).matches() || !IDENTIFIER.matcher(filters[1]).matches()) {
                throw new IllegalArgumentException("A table and a column name are expected");
            }
            ((List<Number>) em.createNativeQuery("select distinct t." + filters[1] + " from " + filters[0] + " t where t."
                    + filters[1] + " is not null").getResultList()).forEach(n -> referenced.add(n.longValue()));
        }
        // Cleared computers are those the parser reported before, minus the kept ones, minus the
        // referenced ones.
        List<PgComputer> cleared = parserComputers(pgVulnerabilityParser).stream()
                .filter(c -> !keep.contains(c.getId()) && !referenced.contains(c.getId()))
                .collect(Collectors.toList());
        if (!cleared.isEmpty()) {
            // Only the statuses of the cleared computers are touched; then the parser is removed
            // from those computers' parser sets.
            clearStatusesOfParser(pgVulnerabilityParser, cleared.stream().map(PgComputer::getId).collect(Collectors.toSet()));
            cleared.forEach(c -> c.getParsers().remove(pgVulnerabilityParser));
        }
        return cleared;
    }

    /**
     * Takes the parser off the statuses of the patches not in the list, and its origin off those
     * patches (a patch left with no origin goes).
     */
    @Override
    @Transactional
    public void clearPatchesDataNotInList(PgVulnerabilityParser pgVulnerabilityParser, Collection<UpdatePatch> nonAssociatedUpdates) {
        // Patches are kept by id, so a patch in the list without an id cannot be kept.
        Set<Long> keep = nonAssociatedUpdates == null ? new HashSet<>()
                : nonAssociatedUpdates.stream().map(UpdatePatch::getId).filter(Objects::nonNull).collect(Collectors.toSet());
        // Patches having at least one status that carries this parser; those outside the kept set
        // lose this parser's statuses.
        List<UpdatePatch> others = em.createQuery("select distinct cus.update from ComputerUpdateStatus cus join cus.parsers p where p = ?1",
                        UpdatePatch.class)
                .setParameter(1, pgVulnerabilityParser)
                .getResultList()
                .stream()
                .filter(u -> !keep.contains(u.getId()))
                .collect(Collectors.toList());
        updatesService.deleteComputerUpdateStatusesForVulnerability(others, pgVulnerabilityParser);
        UpdateOrigin origin = originOf(pgVulnerabilityParser.getName());
        if (origin != null) {
            // The parser's origin is taken off all patches outside the list; with no origin of
            // that name the origins stay as they are.
            updatesService.deleteOriginFromAllNotInList(nonAssociatedUpdates == null ? new ArrayList<>() : nonAssociatedUpdates, origin);
        }
    }

    /**
     * The computer the scanner names: by host name (full domain name, endpoint name, uid, or their
     * first label), else by IP address; null when none matches. provider names the scanner.
     */
    @Override
    @Transactional(readOnly = true)
    public PgComputer matchPersistedComputer(String computerId, String ip, String provider) {
        // Host names are compared trimmed and case-insensitively; an exact match on full domain
        // name, endpoint name or uid wins, lowest id first.
        if (StringUtils.isNotBlank(computerId)) {
            String host = computerId.trim().toLowerCase(Locale.ROOT);
            List<PgComputer> byName = em.createQuery("select c from PgComputer c where (c.deleted = false or c.deleted is null) and "
                            + "(lower(c.fullDomainName) = ?1 or lower(c.endpointName) = ?1 or lower(c.uid) = ?1) order by c.id", PgComputer.class)
                    .setParameter(1, host)
                    .getResultList();
            if (!byName.isEmpty()) {
                return byName.get(0);
            }
            // With a dot, "srv1.corp.local" tries "srv1" against endpoint name and uid. Without a
            // dot, "srv1" is looked for as the prefix "srv1." of a full domain name. A leading dot
            // (indexOf 0) takes the prefix path.
            String shortName = StringUtils.substringBefore(host, ".");
            List<PgComputer> byShortName = host.indexOf('.') > 0
                    ? em.createQuery("select c from PgComputer c where (c.deleted = false or c.deleted is null) and "
                            + "(lower(c.endpointName) = ?1 or lower(c.uid) = ?1) order by c.id", PgComputer.class)
                    .setParameter(1, shortName)
                    .getResultList()
                    : em.createQuery("select c from PgComputer c where (c.deleted = false or c.deleted is null) and "
                            + "locate(?1, lower(c.fullDomainName)) = 1 order by c.id", PgComputer.class)
                    .setParameter(1, host + ".")
                    .getResultList();
            if (!byShortName.isEmpty()) {
                return byShortName.get(0);
            }
        }
        if (StringUtils.isNotBlank(ip)) {
            String address = ip.trim();
            for (PgComputer computer : em.createQuery("select c from PgComputer c where (c.deleted = false or c.deleted is null) "
                            + "and locate(?1, c.ipAddress) > 0 order by c.id", PgComputer.class)
                    .setParameter(1, address)
                    .getResultList()) {
                if (computer.getIps().contains(address)) {
                    return computer;
                }
            }
        }
        return null;
    }

    /** The updates that concern the computer's operating system (an update naming no system concerns all). */
    @Override
    public List<UpdatePatch> filterByOS(PgComputer persistedComputer, List<UpdatePatch> updates) {
        // Without a computer or its OS name, the same list instance comes back unfiltered.
        if (persistedComputer == null || persistedComputer.getOsName() == null) {
            return updates;
        }
        return updates.stream()
                .filter(u -> u.getOsList() == null || u.getOsList().isEmpty()
                        || u.getOsList().stream().anyMatch(os -> os.getName() == persistedComputer.getOsName()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /** Adds the origin to the patch; true when the patch didn't have it. */
    @Override
    public boolean updateOrigin(UpdateOrigin updateOrigin, UpdatePatch updatePatch) {
        // An origin counts as present when it is the same object or has the same non-null id;
        // updateManaged runs only after one is added.
        List<UpdateOrigin> origins = updatePatch.getOrigins() == null ? new ArrayList<>() : updatePatch.getOrigins();
        boolean present = origins.stream().anyMatch(o -> o == updateOrigin
                || (o.getId() != null && Objects.equals(o.getId(), updateOrigin.getId())));
        if (present) {
            return false;
        }
        origins.add(updateOrigin);
        updatePatch.setOrigins(origins);
        updatePatch.updateManaged();
        return true;
    }

    private UpdatePatch findOrCreatePatch(PgComputer computer, String patchId) {
        // Lookup order is an exact update uid, then the KB digits filtered by the computer's OS
        // (first hit), and otherwise a new unsaved unmanaged patch.
        UpdatePatch patch = updatesService.readByUpdateUid(patchId);
        if (patch != null) {
            return patch;
        }
        java.util.regex.Matcher kb = KB_PATTERN.matcher(patchId);
        if (kb.matches()) {
            List<UpdatePatch> byKb = filterByOS(computer, updatesService.findByKBArticleName(kb.group(1)));
            if (!byKb.isEmpty()) {
                return byKb.get(0);
            }
        }
        return createUnmanagedPatch(computer, patchId);
    }

    /**
     * The type filter means an origin of another type with the same name is not matched; the first
     * match is used.
     */
    private UpdateOrigin originOf(String name) {
        List<UpdateOrigin> origins = em.createQuery("select o from UpdateOrigin o where o.type = ?1 and o.name = ?2", UpdateOrigin.class)
                .setParameter(1, OriginType.VULNERABILITY_PARSER)
                .setParameter(2, name)
                .getResultList();
        return origins.isEmpty() ? null : origins.get(0);
    }

    /**
     * Computers whose parser set contains this parser; distinct because the join yields a row per
     * parser.
     */
    private List<PgComputer> parserComputers(PgVulnerabilityParser parser) {
        return em.createQuery("select distinct c from PgComputer c join c.parsers p where p = ?1", PgComputer.class)
                .setParameter(1, parser)
                .getResultList();
    }

    /** Takes the parser off the statuses (of the given computers, or all); a status only it reported goes. */
    private void clearStatusesOfParser(PgVulnerabilityParser parser, Set<Long> computerIds) {
        List<ComputerUpdateStatus> gone = new ArrayList<>();
        for (ComputerUpdateStatus status : em.createQuery("select distinct cus from ComputerUpdateStatus cus join cus.parsers p where p = ?1",
                ComputerUpdateStatus.class).setParameter(1, parser).getResultList()) {
            // A null id set means statuses of all computers are processed.
            if (computerIds != null && !computerIds.contains(status.getComputer().getId())) {
                continue;
            }
            status.getParsers().remove(parser);
            // A status that still has other parsers, or comes from another source, is kept with
            // this parser removed.
            if (status.getParsers().isEmpty() && status.getSource() == ComputerUpdateStatusSource.VULNERABILITY_PARSER) {
                gone.add(status);
            }
        }
        // All collected statuses go in one call, which may get an empty list.
        updatesService.deleteComputerUpdateStatuses(gone, true, true);
    }

    /**
     * Returns the first header position whose name is in the list, so header order decides: [host,
     * hostname] gives 0.
     */
    private static int column(List<String> header, List<String> names) {
        for (int i = 0; i < header.size(); i++) {
            if (names.contains(header.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private static String cell(String[] row, int col) {
        // A negative or out-of-range column and a blank cell both give null, so short rows and
        // empty cells count as missing.
        return col < 0 || col >= row.length ? null : StringUtils.trimToNull(row[col]);
    }
}
