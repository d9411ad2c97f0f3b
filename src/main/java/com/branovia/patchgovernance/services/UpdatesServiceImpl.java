/*
 * Keeps the catalog of updates and their links. It creates or refreshes updates from WSUS and
 * endpoint reports, attaching an UpdateOrigin to each, and answers searches through the query
 * engine or JPQL; fetch then loads the lazy collections a FetchPatchComponentsCfg asks for while
 * the transaction is open. An origin is first marked deleted, later taken off its updates and
 * removed, and an update left with no origin is deleted together with the statuses, package links
 * and supersede/dependency links that point at it, unless a remediation plan holds it. Changes to
 * computer update statuses go out as a ComputerUpdateStatusesChangeEvent, which this same service
 * hears in order to recompute the compliance of remediation plans that have a report. In a WSUS
 * sync, updatePatchFromWsus fills patchesByKey for each update before setReferencesBetweenPatches
 * reads it.
 */
package com.branovia.patchgovernance.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.EndpointUpdatesDto;
import com.branovia.patchgovernance.dtos.PgUpdateIntermediateDto;
import com.branovia.patchgovernance.dtos.WsusUpdateDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.CVE;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.ComputerGroupUpdateStatus;
import com.branovia.patchgovernance.entities.ComputerPackage;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusSource;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.InstallId;
import com.branovia.patchgovernance.entities.KbArticle;
import com.branovia.patchgovernance.entities.OriginType;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgOs;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.Product;
import com.branovia.patchgovernance.entities.ProductFamily;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.entities.UpdateSeverity;
import com.branovia.patchgovernance.events.ComputerUpdateStatusesChangeEvent;
import com.branovia.pg.patchlimit.ComputerUpdateStatusPgComputerUpdatePatchProjection;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;

import java.time.Instant;
import java.time.OffsetDateTime;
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
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The updates (patches) known to patch governance, where they come from (WSUS servers, endpoints,
 * vulnerability scanners) and the update statuses of computers and computer groups.
 */
@Service
public class UpdatesServiceImpl implements UpdatesService {

    private static final Logger logger = LoggerFactory.getLogger(UpdatesServiceImpl.class);
    /**
     * Largest list bound to one IN parameter; longer lists of ids, uids, updates or statuses are
     * split by ListUtils.partition into pieces of this size and queried one piece after another.
     */
    private static final int CHUNK = 1000;
    /**
     * Accepts a name for the native query in getUnmanagedDisconnectedPatchesByOriginAndFK: a
     * letter or underscore, then letters, digits or underscores; update_id passes, while a name
     * with a space, dot or quote fails.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");
    /**
     * Matches a date written as /Date(123000+0100)/: group 1 takes the signed millisecond count,
     * and whatever follows the digits up to the closing parenthesis, such as a zone offset, is
     * skipped.
     */
    private static final Pattern MS_JSON_DATE = Pattern.compile("/Date\\((-?\\d+)[^)]*\\)/");
    /**
     * Name of the single source-less endpoint origin that endpointOrigin creates on first use.
     */
    private static final String ENDPOINT_ORIGIN_NAME = "Endpoint";

    @PersistenceContext
    private EntityManager em;
    @Autowired
    private QueryEngineService queryEngineService;
    @Autowired
    private ApplicationEventPublisher eventPublisher;
    /**
     * Spring injects a lazy proxy here, so the compliance service bean is looked up only on the
     * first call made through it.
     */
    @Autowired
    @Lazy
    private ComplianceReportService complianceReportService;

    @Override
    @Transactional(readOnly = true)
    public Date getLastArrivalTimeFromOriginSinceLastUpdate(UpdateOrigin origin, Date lastUpdate) {
        // max over no rows yields null, so the result is null when the origin has no updates or,
        // with a lastUpdate, when none arrived strictly after it.
        if (lastUpdate == null) {
            return em.createQuery("select max(u.arrivalTime) from UpdatePatch u join u.origins o where o = ?1", Date.class)
                    .setParameter(1, origin)
                    .getSingleResult();
        }
        return em.createQuery("select max(u.arrivalTime) from UpdatePatch u join u.origins o where o = ?1 and u.arrivalTime > ?2", Date.class)
                .setParameter(1, origin)
                .setParameter(2, lastUpdate)
                .getSingleResult();
    }

    @Override
    @Transactional(readOnly = true)
    public SearchResult<UpdatePatch> search(JsonQuery query, FetchPatchComponentsCfg cfg) {
        // The query engine selects and counts the updates; fetch then initializes origins and the
        // requested collections before this read-only transaction ends, so they stay readable on
        // the returned entities.
        SearchResult<UpdatePatch> result = queryEngineService.executeQuery(UpdatePatch.class, query);
        fetch(result.getResults(), cfg);
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public SearchResult<PgUpdateIntermediateDto> searchGetDto(JsonQuery query) throws BranoviaException, JsonProcessingException {
        SearchResult<UpdatePatch> patches = queryEngineService.executeQuery(UpdatePatch.class, query);
        // toDto runs inside the transaction, where touching kbArticles, products, cves and origins
        // loads them; the total and facets are copied unchanged from the entity result.
        List<PgUpdateIntermediateDto> dtos = patches.getResults().stream().map(this::toDto).collect(Collectors.toList());
        return new SearchResult<>(dtos, patches.getTotalResults(), patches.getFieldFacets());
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> searchForIds(JsonQuery query) throws BranoviaException, JsonProcessingException {
        return queryEngineService.executeQueryForIds(UpdatePatch.class, query);
    }

    @Override
    @Transactional(readOnly = true)
    public UpdatePatch readById(Long id) {
        // JPA find rejects a null primary key with IllegalArgumentException, so a null id returns
        // null first.
        return id == null ? null : em.find(UpdatePatch.class, id);
    }

    @Override
    @Transactional(readOnly = true)
    public List<UpdatePatch> readByIds(Collection<Long> ids, FetchPatchComponentsCfg cfg) {
        List<UpdatePatch> result = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        // Each piece of at most CHUNK ids is one query; the result follows the order the database
        // returns within each piece, not the order of ids, and ids with no update are simply
        // absent.
        for (List<Long> chunk : ListUtils.partition(new ArrayList<>(ids), CHUNK)) {
            result.addAll(em.createQuery("select u from UpdatePatch u where u.id in ?1", UpdatePatch.class)
                    .setParameter(1, chunk).getResultList());
        }
        fetch(result, cfg);
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public UpdatePatch readByUpdateUid(String updateUid) {
        return readByUpdateUid(updateUid, null);
    }

    @Override
    @Transactional(readOnly = true)
    public UpdatePatch readByUpdateUid(String uid, FetchPatchComponentsCfg fetchPatchComponentsCfg) {
        if (uid == null) {
            return null;
        }
        // When several rows share the uid, ordering by id with one result picks the lowest id;
        // fetch runs on this list of zero or one update.
        List<UpdatePatch> patches = em.createQuery("select u from UpdatePatch u where u.updateUid = ?1 order by u.id", UpdatePatch.class)
                .setParameter(1, uid)
                .setMaxResults(1)
                .getResultList();
        fetch(patches, fetchPatchComponentsCfg);
        return patches.isEmpty() ? null : patches.get(0);
    }

    @Override
    @Transactional(readOnly = true)
    public List<UpdatePatch> readByOsName(OsName osName) {
        return readByOsNameIn(Collections.singletonList(osName));
    }

    @Override
    @Transactional(readOnly = true)
    public List<UpdatePatch> readByOsNameIn(Collection<OsName> osNames) {
        if (osNames == null || osNames.isEmpty()) {
            return new ArrayList<>();
        }
        // distinct keeps an update with several matching OS entries from appearing once per match.
        return em.createQuery("select distinct u from UpdatePatch u join u.osList os where os.name in ?1", UpdatePatch.class)
                .setParameter(1, osNames)
                .getResultList();
    }

    /** The updates of these systems whose CVEs weren't fetched yet, one page by id. */
    @Override
    @Transactional(readOnly = true)
    public List<UpdatePatch> readByOsNameInForCveFetch(List<OsName> osNames, int offset, int limit) {
        if (osNames == null || osNames.isEmpty()) {
            return new ArrayList<>();
        }
        // A null cveFetched counts as not fetched. Filtering by an id subquery instead of joining
        // osList keeps one row per update, so offset and limit count updates; ordering by id keeps
        // pages from overlapping.
        return em.createQuery("select u from UpdatePatch u where (u.cveFetched = false or u.cveFetched is null) "
                        + "and u.id in (select u2.id from UpdatePatch u2 join u2.osList os where os.name in ?1) order by u.id", UpdatePatch.class)
                .setParameter(1, osNames)
                .setFirstResult(offset)
                .setMaxResults(limit)
                .getResultList();
    }

    /**
     * Creates or refreshes the update a WSUS server reports, links it to the origin and keeps it in
     * patchesByKey under its update id (paired with its revision) for setReferencesBetweenPatches.
     */
    @Override
    @Transactional
    public UpdatePatch updatePatchFromWsus(UpdateOrigin origin, WsusUpdateDto update, HashMap<String, Pair<String, UpdatePatch>> patchesByKey) {
        Date now = new Date();
        // Looked up without a fetch config, so only origins are initialized before they are
        // compared in addOrigin.
        UpdatePatch patch = readByUpdateUid(update.getUpdateId());
        if (patch == null) {
            // Arrival time and UNAPPROVED are set only when the update is new; a stored update
            // keeps its first arrival time and its approval.
            patch = new UpdatePatch().setUpdateUid(update.getUpdateId()).setArrivalTime(now).setApprovalStatus(ApprovalStatus.UNAPPROVED);
        }
        // A null WSUS title is stored as an empty string, and a blank classification falls back to
        // the default category.
        patch.setTitle(StringUtils.defaultString(update.getTitle()));
        patch.setCategory(StringUtils.defaultIfBlank(update.getClassification(), VulnerabilitiesParsersService.DEF_CATEGORY));
        // KB articles are only added, never removed, whereas a non-null product or product family
        // list below replaces the stored one outright and a null list leaves it as it was.
        setKbArticles(patch, update.getKbArticles());
        if (update.getProducts() != null) {
            patch.setProducts(update.getProducts().stream().map(n -> new Product().setName(n)).collect(Collectors.toList()));
        }
        if (update.getProductFamilies() != null) {
            patch.setProductFamilies(update.getProductFamilies().stream().map(n -> new ProductFamily().setName(n)).collect(Collectors.toList()));
        }
        // The origin is appended only if the update doesn't already have it (see addOrigin), so
        // repeated syncs from one server add no duplicates.
        addOrigin(patch, origin);
        patch.setLastUpdateTime(now);
        // save may return a merged copy; that managed instance is the one kept in patchesByKey and
        // returned.
        patch = save(patch);
        if (patchesByKey != null) {
            // The revision number is stored as text beside the update; setReferencesBetweenPatches
            // uses only the update half of the pair.
            patchesByKey.put(update.getUpdateId(), Pair.of(String.valueOf(update.getRevisionNumber()), patch));
        }
        return patch;
    }

    /**
     * Creates or refreshes the update an endpoint reports for its operating system, marked with the
     * endpoint origin; patchesByUid caches the updates of one report by uid.
     */
    @Override
    @Transactional
    public List<UpdatePatch> updatePatchFromEndpoint(EndpointUpdatesDto dto, OsName osName, Map<String, UpdatePatch> patchesByUid) {
        // The update id is used unless it is blank, otherwise the install id; for example an empty
        // update id with install id "X1" gives uid "X1", and both null gives an empty result.
        String uid = StringUtils.defaultIfBlank(dto.getUpdateId(), dto.getInstallId());
        if (uid == null) {
            return new ArrayList<>();
        }
        // The caller's per-report cache is tried before the database, so a uid repeated within one
        // report costs no further query and resolves to the same instance.
        UpdatePatch patch = patchesByUid == null ? null : patchesByUid.get(uid);
        if (patch == null) {
            patch = readByUpdateUid(uid);
        }
        Date now = new Date();
        if (patch == null) {
            patch = new UpdatePatch().setUpdateUid(uid).setArrivalTime(now).setApprovalStatus(ApprovalStatus.UNAPPROVED);
        }
        // A non-blank reported title always wins; otherwise the stored title stays, and a new
        // update with no title gets its uid as title.
        if (StringUtils.isNotBlank(dto.getTitle())) {
            patch.setTitle(dto.getTitle());
        } else if (patch.getTitle() == null) {
            patch.setTitle(uid);
        }
        // The category is taken from the report, else kept from the stored update, else set to the
        // default.
        patch.setCategory(StringUtils.defaultIfBlank(dto.getCategory(),
                StringUtils.defaultIfBlank(patch.getCategory(), VulnerabilitiesParsersService.DEF_CATEGORY)));
        // A blank severity leaves the stored one; text naming no UpdateSeverity constant becomes
        // UNSPECIFIED (see parseSeverity).
        UpdateSeverity severity = parseSeverity(dto.getSeverity());
        if (severity != null) {
            patch.setSeverity(severity);
        }
        setKbArticles(patch, dto.getKBArticles());
        if (dto.getProduct() != null) {
            patch.setProducts(dto.getProduct().stream().map(n -> new Product().setName(n)).collect(Collectors.toList()));
        }
        // A creation time that parseDate can't read leaves the stored one untouched.
        Date creation = parseDate(dto.getCreationTime());
        if (creation != null) {
            patch.setCreationTime(creation);
        }
        if (dto.getRemovalIsSupported() != null) {
            patch.setSupportedRemoval(dto.getRemovalIsSupported());
        }
        // The endpoint's OS is appended only when no entry has the same OsName, so an update
        // reported by several systems gathers one entry per system.
        if (osName != null) {
            List<PgOs> osList = patch.getOsList() == null ? new ArrayList<>() : patch.getOsList();
            if (osList.stream().noneMatch(os -> os.getName() == osName)) {
                osList.add(new PgOs().setName(osName));
            }
            patch.setOsList(osList);
        }
        // The single install id and the list are merged into an ordered set without duplicates;
        // ids are only added to the stored ones, never removed.
        Set<String> installIds = new LinkedHashSet<>();
        if (dto.getInstallId() != null) {
            installIds.add(dto.getInstallId());
        }
        if (dto.getInstallIds() != null) {
            installIds.addAll(dto.getInstallIds());
        }
        List<InstallId> known = patch.getInstallId() == null ? new ArrayList<>() : patch.getInstallId();
        for (String installId : installIds) {
            if (known.stream().noneMatch(i -> installId.equals(i.getInstallId()))) {
                known.add(new InstallId().setInstallId(installId));
            }
        }
        patch.setInstallId(known);
        if (StringUtils.isNotBlank(dto.getCves())) {
            // StringUtils.split treats each comma, semicolon and space as a separator and drops
            // empty pieces, so "a, b;c" gives a, b and c; addCves then keeps only names matching
            // the CVE pattern.
            addCves(patch, List.of(StringUtils.split(dto.getCves(), ",; ")));
        }
        // Every endpoint-reported update shares the one source-less endpoint origin rather than an
        // origin per computer.
        addOrigin(patch, endpointOrigin());
        patch.setLastUpdateTime(now);
        patch = save(patch);
        // Runs after save so that install ids of a new update receive its id; an install id that
        // already has an update id keeps it.
        for (InstallId installId : patch.getInstallId()) {
            if (installId.getUpdateId() == null) {
                installId.setUpdateId(patch.getId());
            }
        }
        if (patchesByUid != null) {
            // Stored under the resolved uid, which may be the install id, so later rows of the
            // same report find this instance.
            patchesByUid.put(uid, patch);
        }
        List<UpdatePatch> result = new ArrayList<>();
        result.add(patch);
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public List<UpdatePatch> findByInstallId(String installId) {
        // distinct collapses an update that lists the same install id more than once.
        return em.createQuery("select distinct u from UpdatePatch u join u.installId i where i.installId = ?1", UpdatePatch.class)
                .setParameter(1, installId)
                .getResultList();
    }

    @Override
    @Transactional
    public UpdateOrigin createOriginForWsusEndpoint(EndpointServer server) {
        // Reuses the origin already tied to this server, if any, and reactivates it with type WSUS
        // (see restoreOriginByServerAndType).
        return restoreOriginByServerAndType(server, OriginType.WSUS);
    }

    /** Deletes the updates left with no origin that no remediation plan holds, with their statuses; the number deleted. */
    @Override
    @Transactional
    public int cleanPatchesWithNoOrigin() {
        // An update is an orphan only when it has no origin at all and no
        // RemediationPlanUpdateStatus refers to it; removePatches also deletes its computer and
        // group statuses.
        List<UpdatePatch> orphans = em.createQuery("select u from UpdatePatch u where u.origins is empty "
                        + "and not exists (select s from RemediationPlanUpdateStatus s where s.updatePatch = u)", UpdatePatch.class)
                .getResultList();
        removePatches(orphans);
        return orphans.size();
    }

    @Override
    @Transactional
    public int markDeletedOriginsSourceNotIn(List<EndpointServer> servers, OriginType type) {
        // A null server list leaves no ids to keep, so every active origin of the type is marked.
        List<Long> ids = servers == null ? new ArrayList<>() : servers.stream().map(EndpointServer::getId).collect(Collectors.toList());
        int count = 0;
        for (UpdateOrigin origin : em.createQuery("select o from UpdateOrigin o where o.type = ?1 and (o.deleted = false or o.deleted is null)",
                UpdateOrigin.class).setParameter(1, type).getResultList()) {
            // This only sets the deleted flag; permanentlyDeletePostponedOrigins removes the row
            // later. An origin with no source is always marked, since it matches no server.
            if (origin.getSource() == null || !ids.contains(origin.getSource().getId())) {
                origin.setDeleted(Boolean.TRUE);
                count++;
            }
        }
        return count;
    }

    /** Removes the origins marked deleted from their updates and from the database; the number removed. */
    @Override
    @Transactional
    public int permanentlyDeletePostponedOrigins() {
        // Origins whose deleted flag is null or false are left alone.
        List<UpdateOrigin> origins = em.createQuery("select o from UpdateOrigin o where o.deleted = true", UpdateOrigin.class)
                .getResultList();
        for (UpdateOrigin origin : origins) {
            for (UpdatePatch patch : patchesOfOrigin(origin)) {
                // The origin is taken off each update before em.remove so no update still links to
                // it; updates left with no origin are not deleted here but by
                // cleanPatchesWithNoOrigin.
                patch.getOrigins().remove(origin);
                patch.updateManaged();
            }
            em.remove(origin);
        }
        return origins.size();
    }

    @Override
    @Transactional
    public void setReferencesBetweenPatches(WsusUpdateDto update, HashMap<String, Pair<String, UpdatePatch>> patchesByKey) {
        // lookup prefers the update cached by updatePatchFromWsus and falls back to the database;
        // an update known to neither is skipped entirely.
        UpdatePatch patch = lookup(update.getUpdateId(), patchesByKey);
        if (patch == null) {
            return;
        }
        if (update.getDependsOn() != null) {
            for (String uid : update.getDependsOn()) {
                UpdatePatch other = lookup(uid, patchesByKey);
                // Unknown uids and self-references are skipped. Links are only added here, so one
                // dropped from the WSUS report stays on the update.
                if (other != null && other != patch) {
                    patch.getDependsOn().add(other);
                }
            }
        }
        if (update.getSupersededBy() != null) {
            for (String uid : update.getSupersededBy()) {
                UpdatePatch other = lookup(uid, patchesByKey);
                if (other != null && other != patch) {
                    patch.getSupersededBy().add(other);
                }
            }
        }
        save(patch);
    }

    /** Drops the origin from its updates not refreshed since the date; the number of updates it left. */
    @Override
    @Transactional
    public int deleteUpdatesForOriginOlderThan(UpdateOrigin origin, Date date) {
        // An update whose lastUpdateTime is null counts as older than any date.
        List<UpdatePatch> old = em.createQuery("select u from UpdatePatch u join u.origins o where o = ?1 "
                        + "and (u.lastUpdateTime is null or u.lastUpdateTime < ?2)", UpdatePatch.class)
                .setParameter(1, origin)
                .setParameter(2, date)
                .getResultList();
        // removeOrigin may also delete updates left with no origin, so the count includes updates
        // that no longer exist afterwards.
        removeOrigin(old, origin);
        return old.size();
    }

    @Override
    @Transactional(readOnly = true)
    public UpdateOrigin getOriginBySource(EndpointServer source) {
        List<UpdateOrigin> origins = em.createQuery("select o from UpdateOrigin o where o.source = ?1", UpdateOrigin.class)
                .setParameter(1, source)
                .getResultList();
        // When several origins share a source, the first one the query returns is used.
        return origins.isEmpty() ? null : origins.get(0);
    }

    @Override
    @Transactional
    public void updateLastUpdateTimeForOrigin(UpdateOrigin origin, Date date) {
        // An origin without an id is changed in place; otherwise the stored row is loaded and
        // changed, and the caller's copy is updated too so both show the same time.
        UpdateOrigin managed = origin.getId() == null ? origin : em.find(UpdateOrigin.class, origin.getId());
        managed.setLastUpdateTime(date);
        origin.setLastUpdateTime(date);
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> getProductNames() {
        // Distinct non-null product names over all updates, sorted by name.
        return em.createQuery("select distinct p.name from UpdatePatch u join u.products p where p.name is not null order by p.name",
                String.class).getResultList();
    }

    /**
     * Sets the approval of one update (the second argument) in each of the computer groups (the
     * first), creating the group's status when it has none.
     */
    @Override
    @Transactional
    public void changeOrCreateUpdateStatusPerGroup(Collection<Long> groupIds, Long updatePatchId, ApprovalStatus approvalStatus) {
        UpdatePatch patch = em.find(UpdatePatch.class, updatePatchId);
        // An unknown update or a null group list changes nothing; with a null updatePatchId, find
        // itself throws IllegalArgumentException.
        if (patch == null || groupIds == null) {
            return;
        }
        for (Long groupId : groupIds) {
            List<ComputerGroupUpdateStatus> existing = em.createQuery("select s from ComputerGroupUpdateStatus s "
                            + "where s.updatePatch = ?1 and s.group.id = ?2", ComputerGroupUpdateStatus.class)
                    .setParameter(1, patch)
                    .setParameter(2, groupId)
                    .getResultList();
            if (existing.isEmpty()) {
                com.branovia.model.ComputerGroup group = em.find(com.branovia.model.ComputerGroup.class, groupId);
                // A group id with no ComputerGroup is skipped rather than creating a status
                // without a group.
                if (group == null) {
                    continue;
                }
                em.persist(new ComputerGroupUpdateStatus().setUpdatePatch(patch).setGroup(group).setApprovalStatus(approvalStatus));
            } else {
                // If several statuses exist for the group and update, each of them gets the new
                // approval.
                existing.forEach(s -> s.setApprovalStatus(approvalStatus));
            }
        }
    }

    /**
     * Sets each update's approval from its groups' approvals: the common one, MIXED when the groups
     * differ, UNAPPROVED when no group has one. Returns the updates whose approval changed.
     */
    @Override
    @Transactional
    public List<UpdatePatch> updateApprovalStatus() {
        Map<UpdatePatch, Set<ApprovalStatus>> byPatch = new LinkedHashMap<>();
        // Collects, per update, the set of distinct group approvals, with a null approval counted
        // as UNAPPROVED.
        em.createQuery("select s from ComputerGroupUpdateStatus s", ComputerGroupUpdateStatus.class).getResultList()
                .forEach(s -> byPatch.computeIfAbsent(s.getUpdatePatch(), p -> new HashSet<>()).add(
                        s.getApprovalStatus() == null ? ApprovalStatus.UNAPPROVED : s.getApprovalStatus()));
        List<UpdatePatch> changed = new ArrayList<>();
        byPatch.forEach((patch, statuses) -> {
            // A single distinct approval is copied to the update; two groups with different
            // approvals give MIXED. Updates whose value is already right are not added to changed.
            ApprovalStatus status = statuses.size() == 1 ? statuses.iterator().next() : ApprovalStatus.MIXED;
            if (patch.getApprovalStatus() != status) {
                patch.setApprovalStatus(status);
                changed.add(patch);
            }
        });
        // Updates with no group status at all are reset to UNAPPROVED, unless their approval is
        // already UNAPPROVED or is null.
        em.createQuery("select u from UpdatePatch u where u.approvalStatus is not null and u.approvalStatus <> ?1 "
                        + "and not exists (select s from ComputerGroupUpdateStatus s where s.updatePatch = u)", UpdatePatch.class)
                .setParameter(1, ApprovalStatus.UNAPPROVED)
                .getResultList()
                .forEach(u -> {
                    u.setApprovalStatus(ApprovalStatus.UNAPPROVED);
                    changed.add(u);
                });
        return changed;
    }

    @Override
    @Transactional
    public void updateComputerUpdateStatus(List<ComputerUpdateStatus> csumList) {
        ComputerUpdateStatusesChangeEvent event = new ComputerUpdateStatusesChangeEvent(this);
        // Statuses without an id are persisted and reported as added; the others are merged and
        // the merged, managed copy is reported as changed.
        for (ComputerUpdateStatus status : csumList) {
            if (status.getId() == null) {
                em.persist(status);
                event.appendToAdded(status);
            } else {
                event.appendToChanged(em.merge(status));
            }
        }
        // No event is published when the list held nothing.
        if (event.hasChanges()) {
            eventPublisher.publishEvent(event);
        }
    }

    /**
     * Marks the computer missing each of the patches for the scanner (the status keeps the scanners
     * that report it), and takes the scanner off the computer's other statuses; a scanner's status
     * left with no scanner goes.
     */
    @Override
    @Transactional
    public void linkComputerToPatchesForVulnerability(PgComputer computer, Set<UpdatePatch> patches, PgVulnerabilityParser parser) {
        Map<Long, ComputerUpdateStatus> existing = new HashMap<>();
        // Keyed by update id; getUpdateStatuses join-fetches the update, so reading its id here
        // loads nothing more.
        getUpdateStatuses(computer).forEach(s -> existing.put(s.getUpdate().getId(), s));
        ComputerUpdateStatusesChangeEvent event = new ComputerUpdateStatusesChangeEvent(this);
        Set<Long> linked = new HashSet<>();
        for (UpdatePatch patch : patches) {
            // Updates that were never saved can't be linked to a status and are skipped.
            if (patch == null || patch.getId() == null) {
                continue;
            }
            linked.add(patch.getId());
            ComputerUpdateStatus status = existing.get(patch.getId());
            if (status == null) {
                // getReference makes the link without loading the update. A new status starts as
                // VP_MISSING from the vulnerability parser, with this scanner as its only scanner.
                status = new ComputerUpdateStatus()
                        .setComputer(computer)
                        .setUpdate(em.getReference(UpdatePatch.class, patch.getId()))
                        .setStatus(EndpointUpdateStatus.VP_MISSING)
                        .setSource(ComputerUpdateStatusSource.VULNERABILITY_PARSER)
                        .setLastTimeChanged(new Date())
                        .setParsers(new HashSet<>(Collections.singleton(parser)));
                em.persist(status);
                event.appendToAdded(status);
            } else if (status.getParsers() == null || !status.getParsers().contains(parser)) {
                Set<PgVulnerabilityParser> parsers = status.getParsers() == null ? new HashSet<>() : status.getParsers();
                parsers.add(parser);
                status.setParsers(parsers);
                event.appendToChanged(status);
            }
        }
        List<ComputerUpdateStatus> gone = new ArrayList<>();
        for (ComputerUpdateStatus status : existing.values()) {
            // A status this scan didn't report loses the scanner. For example parsers {P1, P2}
            // scanned again by P1 become {P2} and the status is kept and reported as changed.
            if (!linked.contains(status.getUpdate().getId()) && status.getParsers() != null && status.getParsers().remove(parser)) {
                // Only when no scanner is left and the status itself came from the vulnerability
                // parser is it deleted; statuses from other sources stay even with no scanner.
                if (status.getParsers().isEmpty() && status.getSource() == ComputerUpdateStatusSource.VULNERABILITY_PARSER) {
                    gone.add(status);
                } else {
                    event.appendToChanged(status);
                }
            }
        }
        // Deletion is forced (IN_PROGRESS statuses go too) and publishes its own removal event,
        // apart from the added and changed event below.
        deleteComputerUpdateStatuses(gone, true, true);
        if (event.hasChanges()) {
            eventPublisher.publishEvent(event);
        }
    }

    /**
     * Deletes the statuses; without forceDelete a status whose installation is in progress stays.
     * reportAsChange publishes the removal.
     */
    @Override
    @Transactional
    public void deleteComputerUpdateStatuses(Collection<ComputerUpdateStatus> statuses, boolean forceDelete, boolean reportAsChange) {
        if (statuses == null || statuses.isEmpty()) {
            return;
        }
        // Statuses without an id are dropped, and IN_PROGRESS ones too unless forceDelete is set.
        // Detached statuses are reloaded, and those no longer stored are dropped.
        List<ComputerUpdateStatus> toDelete = statuses.stream()
                .filter(s -> s.getId() != null)
                .filter(s -> forceDelete || s.getStatus() != EndpointUpdateStatus.IN_PROGRESS)
                .map(s -> em.contains(s) ? s : em.find(ComputerUpdateStatus.class, s.getId()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (toDelete.isEmpty()) {
            return;
        }
        // Each status is taken out of every ComputerCompliance that lists it before it is removed,
        // so no compliance still holds a removed status.
        for (List<ComputerUpdateStatus> chunk : ListUtils.partition(toDelete, CHUNK)) {
            em.createQuery("select distinct cc from ComputerCompliance cc join cc.updateStatuses s where s in ?1", ComputerCompliance.class)
                    .setParameter(1, chunk)
                    .getResultList()
                    .forEach(cc -> cc.getUpdateStatuses().removeAll(chunk));
        }
        toDelete.forEach(s -> {
            // The status is taken out of the computer's collection only if that collection is
            // already loaded, so a computer's statuses are never loaded just for this.
            if (s.getComputer() != null && Hibernate.isInitialized(s.getComputer().getUpdateStatuses())) {
                s.getComputer().getUpdateStatuses().remove(s);
            }
            em.remove(s);
        });
        // The removal event lists the statuses that were actually removed, not the ones passed in.
        if (reportAsChange) {
            ComputerUpdateStatusesChangeEvent event = new ComputerUpdateStatusesChangeEvent(this);
            toDelete.forEach(event::appendToRemoved);
            eventPublisher.publishEvent(event);
        }
    }

    @Override
    @Transactional
    public void deleteEndpointOriginFromPatch(UpdatePatch patch) {
        // A patch without an id is changed as given; for a stored one the managed row is loaded,
        // and if it is gone nothing happens.
        UpdatePatch managed = patch.getId() == null ? patch : em.find(UpdatePatch.class, patch.getId());
        if (managed == null || managed.getOrigins() == null) {
            return;
        }
        // Every ENDPOINT origin is removed, not just the shared endpoint origin; WSUS and other
        // origins stay.
        managed.getOrigins().removeIf(o -> o.getType() == OriginType.ENDPOINT);
        managed.updateManaged();
    }

    @Override
    @Transactional(readOnly = true)
    public List<UpdatePatch> readByTitleContaining(String title) {
        return readByTitleContaining(title, null);
    }

    @Override
    @Transactional(readOnly = true)
    public List<UpdatePatch> readByTitleContaining(String title, FetchPatchComponentsCfg fetchCfg) {
        // A null or empty title returns no updates rather than all of them.
        if (StringUtils.isEmpty(title)) {
            return new ArrayList<>();
        }
        // locate finds the title text anywhere in the stored title; results are sorted by id.
        List<UpdatePatch> patches = new ArrayList<>(em.createQuery(
                        "select u from UpdatePatch u where locate(?1, u.title) > 0 order by u.id", UpdatePatch.class)
                .setParameter(1, title)
                .getResultList());
        fetch(patches, fetchCfg);
        return patches;
    }

    @Override
    @Transactional
    public UpdatePatch save(UpdatePatch update) {
        // Owned collections are made non-null before persist or merge (see initOwnedCollections).
        initOwnedCollections(update);
        UpdatePatch managed;
        // A new update is persisted and stays the same instance; a detached one is merged, so
        // callers must use the returned object for later changes.
        if (update.getId() == null) {
            em.persist(update);
            managed = update;
        } else {
            // a copy read in another transaction: its unloaded collections stay as stored
            managed = em.contains(update) ? update : em.merge(update);
        }
        managed.updateManaged();
        // The KB articles and CVEs of the managed update are pointed back at it, including
        // children that were attached to a detached copy.
        linkChildren(managed);
        return managed;
    }

    @Override
    @Transactional
    public List<UpdatePatch> save(Collection<UpdatePatch> updates) {
        // Each update goes through save alone, and the returned list holds the managed instances
        // in the input order.
        return updates.stream().map(this::save).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public void delete(UpdatePatch patch) {
        delete(Collections.singletonList(patch));
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComputerUpdateStatus> getUpdateStatuses(PgComputer computer) {
        // The update is join-fetched, so callers such as linkComputerToPatchesForVulnerability can
        // read status.getUpdate() without one query per status.
        return em.createQuery("select cus from ComputerUpdateStatus cus join fetch cus.update where cus.computer.id = ?1", ComputerUpdateStatus.class)
                .setParameter(1, computer.getId())
                .getResultList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComputerUpdateStatus> getUpdateStatusesByUpdate(UpdatePatch update) {
        return em.createQuery("select cus from ComputerUpdateStatus cus where cus.update.id = ?1", ComputerUpdateStatus.class)
                .setParameter(1, update.getId())
                .getResultList();
    }

    @Override
    @Transactional(readOnly = true)
    public ComputerUpdateStatus getUpdateStatus(PgComputer computer, UpdatePatch update) {
        // If a computer has several statuses for one update, the first one returned is used.
        List<ComputerUpdateStatus> statuses = em.createQuery("select cus from ComputerUpdateStatus cus "
                        + "where cus.computer.id = ?1 and cus.update.id = ?2", ComputerUpdateStatus.class)
                .setParameter(1, computer.getId())
                .setParameter(2, update.getId())
                .getResultList();
        return statuses.isEmpty() ? null : statuses.get(0);
    }

    /**
     * A change of computers' update statuses renews the stored compliance reports of the plans
     * that approve one of the updates.
     */
    @Override
    @EventListener
    @Transactional
    public void processComputerUpdateStatusesChangeEvent(ComputerUpdateStatusesChangeEvent slsEvent) {
        Set<Long> updateIds = new HashSet<>();
        // Removed statuses are counted only when the event asks for their compliance to be
        // recalculated; the null slot from Arrays.asList is skipped below.
        for (List<ComputerUpdateStatus> list : Arrays.asList(slsEvent.getAdded(), slsEvent.getChanged(),
                slsEvent.isRecalculateComplianceForRemoved() ? slsEvent.getRemoved() : null)) {
            if (list != null) {
                list.stream().filter(s -> s.getUpdate() != null).forEach(s -> updateIds.add(s.getUpdate().getId()));
            }
        }
        // A status whose update has no id would add null here, and that null is dropped.
        updateIds.remove(null);
        if (updateIds.isEmpty()) {
            return;
        }
        Set<RemediationPlan> plans = new LinkedHashSet<>();
        // Only plans that already have a stored ComplianceReport are selected, so plans without a
        // report get none created here.
        for (List<Long> chunk : ListUtils.partition(new ArrayList<>(updateIds), CHUNK)) {
            plans.addAll(em.createQuery("select distinct s.remediationPlan from RemediationPlanUpdateStatus s "
                            + "where s.updatePatch.id in ?1 and s.remediationPlan.id in (select r.remediationPlanId from ComplianceReport r)",
                            RemediationPlan.class)
                    .setParameter(1, chunk)
                    .getResultList());
        }
        // The LinkedHashSet means each plan is recalculated once even when several of its updates
        // changed.
        plans.forEach(complianceReportService::calculateRemediationPlanCompliance);
    }

    /** False, leaving the update unsaved, when another update already has its uid. */
    @Override
    @Transactional
    public boolean saveAndCheckUniqKeyViolation(UpdatePatch update) {
        // -1 stands in for a missing id, so a new update is checked against all updates, while a
        // stored one is not counted as a duplicate of itself.
        Long taken = em.createQuery("select count(u) from UpdatePatch u where u.updateUid = ?1 and u.id <> ?2", Long.class)
                .setParameter(1, update.getUpdateUid())
                .setParameter(2, update.getId() == null ? -1L : update.getId())
                .getSingleResult();
        if (taken > 0) {
            return false;
        }
        save(update);
        return true;
    }

    @Override
    @Transactional
    public UpdateOrigin restoreOriginByServerAndType(EndpointServer server, OriginType type) {
        // The origin found by server is reused and reactivated, with its type and name refreshed
        // from the server; a new one is created only when none exists.
        UpdateOrigin origin = getOriginBySource(server);
        if (origin == null) {
            origin = new UpdateOrigin().setName(server.getName()).setType(type).setSource(server).setDeleted(Boolean.FALSE);
            em.persist(origin);
        } else {
            origin.setType(type).setName(server.getName()).setDeleted(Boolean.FALSE);
        }
        return origin;
    }

    @Override
    @Transactional
    public int deletePatchesUpdateUidIn(List<String> updateUids) {
        // readByUpdateUidIn splits the uids into chunks; unknown uids are ignored, and the count
        // covers only updates actually found.
        List<UpdatePatch> patches = readByUpdateUidIn(updateUids);
        removePatches(patches);
        return patches.size();
    }

    /** The file name at the end of a download path or URL, without its query. */
    @Override
    public String getPayloadFileName(String downloadPath) {
        if (downloadPath == null) {
            return null;
        }
        // Drops the query first, then takes the text after the last slash or backslash;
        // "dir\\sub/file.cab?v=2" gives "file.cab", and a path ending in a slash gives an empty
        // string.
        String path = StringUtils.substringBefore(downloadPath, "?");
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash < 0 ? path : path.substring(slash + 1);
    }

    @Override
    @Transactional
    public List<UpdatePatch> deleteOriginFromAllNotInList(Collection<UpdatePatch> updatePatches, UpdateOrigin origin) {
        // Updates without an id in the kept list can't match and are ignored; a null list keeps
        // nothing, so the origin leaves all of its updates.
        Set<Long> keep = updatePatches == null ? new HashSet<>()
                : updatePatches.stream().map(UpdatePatch::getId).filter(Objects::nonNull).collect(Collectors.toSet());
        List<UpdatePatch> others = patchesOfOrigin(origin).stream().filter(u -> !keep.contains(u.getId())).collect(Collectors.toList());
        // The returned list includes any updates that removeOrigin deleted for having no origin
        // left.
        removeOrigin(others, origin);
        return others;
    }

    /** The given product names that updates have. */
    @Override
    @Transactional(readOnly = true)
    public Set<String> validateProductsExist(Collection<String> productsToValidate) {
        if (productsToValidate == null || productsToValidate.isEmpty()) {
            return new HashSet<>();
        }
        // Only names found on a Product are returned, so the input minus the result gives the
        // unknown ones.
        return new HashSet<>(em.createQuery("select distinct p.name from Product p where p.name in ?1", String.class)
                .setParameter(1, productsToValidate)
                .getResultList());
    }

    /** Takes the scanner off the statuses of these updates; a scanner's status left with no scanner goes. */
    @Override
    @Transactional
    public void deleteComputerUpdateStatusesForVulnerability(List<UpdatePatch> cvePatches, PgVulnerabilityParser parser) {
        if (cvePatches == null || cvePatches.isEmpty()) {
            return;
        }
        // Unsaved updates are dropped; only statuses of these updates that list this scanner are
        // loaded, one chunk at a time.
        List<Long> ids = cvePatches.stream().map(UpdatePatch::getId).filter(Objects::nonNull).collect(Collectors.toList());
        List<ComputerUpdateStatus> gone = new ArrayList<>();
        for (List<Long> chunk : ListUtils.partition(ids, CHUNK)) {
            for (ComputerUpdateStatus status : em.createQuery("select distinct cus from ComputerUpdateStatus cus join cus.parsers p "
                    + "where cus.update.id in ?1 and p = ?2", ComputerUpdateStatus.class)
                    .setParameter(1, chunk)
                    .setParameter(2, parser)
                    .getResultList()) {
                status.getParsers().remove(parser);
                // The same rule as in linkComputerToPatchesForVulnerability: a status goes only
                // when it is left with no scanner and its source is the vulnerability parser.
                if (status.getParsers().isEmpty() && status.getSource() == ComputerUpdateStatusSource.VULNERABILITY_PARSER) {
                    gone.add(status);
                }
            }
        }
        deleteComputerUpdateStatuses(gone, true, true);
    }

    /**
     * The patches not yet installed on the computer that no installed update supersedes.
     * supersedesMap caches, per patch, the updates superseding it.
     */
    @Override
    @Transactional(readOnly = true)
    public Collection<UpdatePatch> resolvePatchesWithInstalledSupersedes(Collection<UpdatePatch> patches, PgComputer computer,
                                                                        Map<UpdatePatch, Set<UpdatePatch>> supersedesMap) {
        // INSTALLED and SUPERSEDING_INSTALLED both count as installed on the computer.
        Set<Long> installed = getUpdateStatuses(computer).stream()
                .filter(s -> s.getStatus() == EndpointUpdateStatus.INSTALLED || s.getStatus() == EndpointUpdateStatus.SUPERSEDING_INSTALLED)
                .map(s -> s.getUpdate().getId())
                .collect(Collectors.toSet());
        List<UpdatePatch> result = new ArrayList<>();
        for (UpdatePatch patch : patches) {
            // supersededBy is copied once per patch into the shared cache, which must not be null,
            // so later calls reuse it. For example, if A is superseded by B and B is installed, A
            // is left out.
            Set<UpdatePatch> superseding = supersedesMap.computeIfAbsent(patch, p -> new HashSet<>(p.getSupersededBy()));
            if (superseding.stream().noneMatch(s -> installed.contains(s.getId()))) {
                result.add(patch);
            }
        }
        return result;
    }

    /** The available updates that one of the source patches supersedes. */
    @Override
    @Transactional(readOnly = true)
    public Collection<UpdatePatch> findPatchesSupersededBy(Collection<UpdatePatch> sourcePatches, Collection<UpdatePatch> availableUpdates,
                                                          Map<UpdatePatch, Set<UpdatePatch>> supersedesMap) {
        Set<UpdatePatch> sources = new HashSet<>(sourcePatches);
        List<UpdatePatch> result = new ArrayList<>();
        for (UpdatePatch available : availableUpdates) {
            // An available update is kept when a source patch supersedes it; for example, with X
            // superseded by {S1} and S1 among the sources, X is returned.
            Set<UpdatePatch> superseding = supersedesMap.computeIfAbsent(available, p -> new HashSet<>(p.getSupersededBy()));
            if (superseding.stream().anyMatch(sources::contains)) {
                result.add(available);
            }
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> readCategories() {
        // Distinct non-null categories, sorted.
        return em.createQuery("select distinct u.category from UpdatePatch u where u.category is not null order by u.category", String.class)
                .getResultList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<UpdatePatch> findByKBArticleName(String kb) {
        return findByKBArticleName(kb, null);
    }

    @Override
    @Transactional(readOnly = true)
    public List<UpdatePatch> findByKBArticleName(String kb, FetchPatchComponentsCfg fetchCfg) {
        // Matches the KB article text exactly; distinct removes the repeats that come from an
        // update listing one article twice.
        List<UpdatePatch> patches = new ArrayList<>(em.createQuery(
                        "select distinct u from UpdatePatch u join u.kbArticles k where k.kbArticle = ?1", UpdatePatch.class)
                .setParameter(1, kb)
                .getResultList());
        fetch(patches, fetchCfg);
        return patches;
    }

    @Override
    @Transactional(readOnly = true)
    public List<UpdatePatch> findByCVEName(String cve) {
        return findByCVEName(cve, null);
    }

    @Override
    @Transactional(readOnly = true)
    public List<UpdatePatch> findByCVEName(String cve, FetchPatchComponentsCfg fetchCfg) {
        // Exact CVE name match; distinct collapses repeats.
        List<UpdatePatch> patches = new ArrayList<>(em.createQuery(
                        "select distinct u from UpdatePatch u join u.cves c where c.name = ?1", UpdatePatch.class)
                .setParameter(1, cve)
                .getResultList());
        fetch(patches, fetchCfg);
        return patches;
    }

    /** Drops the origin from its updates whose uid isn't listed; the number of updates it left. */
    @Override
    @Transactional
    public int deleteByUidNotInAndOrigin(List<String> updateUids, UpdateOrigin origin) {
        // A null uid list keeps nothing, so the origin leaves every one of its updates; updates
        // left without an origin may be deleted by removeOrigin.
        Set<String> keep = updateUids == null ? new HashSet<>() : new HashSet<>(updateUids);
        List<UpdatePatch> others = patchesOfOrigin(origin).stream().filter(u -> !keep.contains(u.getUpdateUid())).collect(Collectors.toList());
        removeOrigin(others, origin);
        return others.size();
    }

    /**
     * The unmanaged updates of the origin that no row of the table fkName[0] points at through its
     * column fkName[1].
     */
    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<UpdatePatch> getUnmanagedDisconnectedPatchesByOriginAndFK(UpdateOrigin origin, String[] fkName) {
        // Table and column names can't be bound as parameters and are joined into the SQL text, so
        // each must match IDENTIFIER; otherwise the call throws IllegalArgumentException.
        if (fkName == null || fkName.length != 2 || !IDENTIFIER.matcher(fkName[0]).matches() || !IDENTIFIER.matcher(fkName[1]).matches()) {
            throw new IllegalArgumentException("A table and a column name are expected");
        }
        // With {"some_table", "update_id"} the condition reads "not exists (select 1 from
        // some_table t where t.update_id = u.id)". The id's Java type depends on the JDBC driver,
        // hence Number.
        List<Number> ids = em.createNativeQuery("select u.id from pg_update u join pg_update_to_origin uo on uo.update_id = u.id "
                        + "where uo.origin_id = ?1 and u.managed = false and not exists (select 1 from " + fkName[0]
                        + " t where t." + fkName[1] + " = u.id)")
                .setParameter(1, origin.getId())
                .getResultList();
        // The found ids are loaded as entities in chunks, with only their origins fetched.
        return readByIds(ids.stream().map(Number::longValue).collect(Collectors.toList()), null);
    }

    @Override
    @Transactional
    public void delete(Collection<UpdatePatch> patches) {
        // Updates without an id, and those no longer stored, are dropped; detached ones are
        // reloaded so em.remove gets a managed instance.
        List<UpdatePatch> managed = patches.stream()
                .filter(p -> p.getId() != null)
                .map(p -> em.contains(p) ? p : em.find(UpdatePatch.class, p.getId()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        removePatches(managed);
    }

    @Override
    @Transactional(readOnly = true)
    public List<UpdatePatch> readByUpdateUidIn(Collection<String> updateUids) {
        List<UpdatePatch> result = new ArrayList<>();
        if (updateUids == null || updateUids.isEmpty()) {
            return result;
        }
        // Loaded in pieces of CHUNK uids; several updates sharing one uid are all returned.
        for (List<String> chunk : ListUtils.partition(new ArrayList<>(updateUids), CHUNK)) {
            result.addAll(em.createQuery("select u from UpdatePatch u where u.updateUid in ?1", UpdatePatch.class)
                    .setParameter(1, chunk).getResultList());
        }
        fetch(result, null);
        return result;
    }

    /** Adds the named CVEs (those of uids that look like CVE ids) the updates lack; true when one was added. */
    @Override
    @Transactional
    public boolean populateCve(List<UpdatePatch> updates, List<String> uids) {
        if (updates == null || uids == null || uids.isEmpty()) {
            return false;
        }
        boolean changed = false;
        // |= doesn't short-circuit, so every update gets its CVEs even after one has already
        // changed.
        for (UpdatePatch update : updates) {
            changed |= addCves(update, uids);
        }
        return changed;
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComputerUpdateStatusPgComputerUpdatePatchProjection> getComputerUpdateStatusesByComputerGroupIds(Collection<Long> computerGroupIds) {
        if (computerGroupIds == null || computerGroupIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Each row carries the status, the computer id and the update id for computers that belong
        // to at least one of the groups, per ComputerToGroupStatus.
        return em.createQuery("select new com.branovia.pg.patchlimit.ComputerUpdateStatusPgComputerUpdatePatchProjection("
                        + "cus.status, cus.computer.id, cus.update.id) from ComputerUpdateStatus cus where cus.computer.id in "
                        + "(select g.id.computerId from ComputerToGroupStatus g where g.id.groupId in ?1)",
                        ComputerUpdateStatusPgComputerUpdatePatchProjection.class)
                .setParameter(1, computerGroupIds)
                .getResultList();
    }

    /**
     * Names are trimmed and upper-cased before the CVE_PATTERN check; the known set drops both
     * CVEs already stored and repeats within names. It returns true only if at least one CVE was
     * added.
     */
    private boolean addCves(UpdatePatch update, Collection<String> names) {
        Set<String> known = update.getCves() == null ? new HashSet<>()
                : update.getCves().stream().map(CVE::getName).collect(Collectors.toSet());
        List<CVE> added = new ArrayList<>();
        for (String name : names) {
            String cveName = StringUtils.trimToEmpty(name).toUpperCase();
            if (CVE.CVE_PATTERN.matcher(cveName).matches() && known.add(cveName)) {
                added.add(new CVE().setName(cveName).setUpdate(update));
            }
        }
        if (!added.isEmpty()) {
            update.addCve(added);
        }
        return !added.isEmpty();
    }

    /**
     * A null list changes nothing; blank entries and KB texts already stored (exact match) are
     * skipped, and each new article points back at the update.
     */
    private void setKbArticles(UpdatePatch patch, List<String> kbs) {
        if (kbs == null) {
            return;
        }
        List<KbArticle> articles = patch.getKbArticles() == null ? new ArrayList<>() : patch.getKbArticles();
        for (String kb : kbs) {
            if (StringUtils.isNotBlank(kb) && articles.stream().noneMatch(a -> kb.equals(a.getKbArticle()))) {
                articles.add(new KbArticle().setKbArticle(kb).setUpdate(patch));
            }
        }
        patch.setKbArticles(articles);
    }

    /**
     * A stored update's owned collections (orphans removed) are never null: merging a copy whose
     * collection is null onto the stored update would drop the collection Hibernate watches.
     */
    private static void initOwnedCollections(UpdatePatch patch) {
        if (patch.getKbArticles() == null) {
            patch.setKbArticles(new ArrayList<>());
        }
        if (patch.getCves() == null) {
            patch.addCve(new ArrayList<>());
        }
        if (patch.getProducts() == null) {
            patch.setProducts(new ArrayList<>());
        }
        if (patch.getProductFamilies() == null) {
            patch.setProductFamilies(new ArrayList<>());
        }
        if (patch.getOsList() == null) {
            patch.setOsList(new ArrayList<>());
        }
        patch.setInstallId(patch.getInstallId());
    }

    /**
     * Every KB article and CVE of the managed update is set to point at it, so rows that came from
     * a detached copy refer to the managed instance.
     */
    private void linkChildren(UpdatePatch patch) {
        if (patch.getKbArticles() != null) {
            patch.getKbArticles().forEach(k -> k.setUpdate(patch));
        }
        if (patch.getCves() != null) {
            patch.getCves().forEach(c -> c.setUpdate(patch));
        }
    }

    /**
     * An origin counts as present when an entry has the same non-null id or is the very same
     * object, so an unsaved origin is matched only by identity.
     */
    private void addOrigin(UpdatePatch patch, UpdateOrigin origin) {
        if (origin == null) {
            return;
        }
        List<UpdateOrigin> origins = patch.getOrigins() == null ? new ArrayList<>() : patch.getOrigins();
        if (origins.stream().noneMatch(o -> Objects.equals(o.getId(), origin.getId()) && o.getId() != null || o == origin)) {
            origins.add(origin);
        }
        patch.setOrigins(origins);
    }

    private UpdateOrigin endpointOrigin() {
        // Only the ENDPOINT origin without a source is shared; if several exist, the first
        // returned is used.
        List<UpdateOrigin> origins = em.createQuery("select o from UpdateOrigin o where o.type = ?1 and o.source is null", UpdateOrigin.class)
                .setParameter(1, OriginType.ENDPOINT)
                .getResultList();
        if (!origins.isEmpty()) {
            return origins.get(0);
        }
        // Created and persisted on first use, so later calls in the same transaction find it
        // through the query.
        UpdateOrigin origin = new UpdateOrigin().setName(ENDPOINT_ORIGIN_NAME).setType(OriginType.ENDPOINT).setDeleted(Boolean.FALSE);
        em.persist(origin);
        return origin;
    }

    private List<UpdatePatch> patchesOfOrigin(UpdateOrigin origin) {
        // Every update currently linked to the origin, with no paging.
        return em.createQuery("select u from UpdatePatch u join u.origins o where o = ?1", UpdatePatch.class)
                .setParameter(1, origin)
                .getResultList();
    }

    /** Takes the origin off the updates; an update left with no origin is deleted unless a remediation plan holds it. */
    private void removeOrigin(List<UpdatePatch> patches, UpdateOrigin origin) {
        List<UpdatePatch> orphans = new ArrayList<>();
        for (UpdatePatch patch : patches) {
            // Origins are compared by id, so a detached copy of the origin still matches.
            patch.getOrigins().removeIf(o -> Objects.equals(o.getId(), origin.getId()));
            patch.updateManaged();
            if (patch.getOrigins().isEmpty()) {
                orphans.add(patch);
            }
        }
        Set<UpdatePatch> inPlans = new HashSet<>();
        // Orphans still held by a remediation plan status are found in chunks and spared.
        for (List<UpdatePatch> chunk : ListUtils.partition(orphans, CHUNK)) {
            inPlans.addAll(em.createQuery("select distinct s.updatePatch from RemediationPlanUpdateStatus s where s.updatePatch in ?1",
                    UpdatePatch.class).setParameter(1, chunk).getResultList());
        }
        orphans.removeAll(inPlans);
        removePatches(orphans);
    }

    private UpdatePatch lookup(String uid, Map<String, Pair<String, UpdatePatch>> patchesByKey) {
        Pair<String, UpdatePatch> known = patchesByKey == null ? null : patchesByKey.get(uid);
        return known != null ? known.getRight() : readByUpdateUid(uid);
    }

    /** Deletes the updates with everything that points at them. */
    private void removePatches(List<UpdatePatch> patches) {
        // The references from other rows are cleared chunk by chunk, and only then are the updates
        // removed.
        if (patches.isEmpty()) {
            return;
        }
        for (List<UpdatePatch> chunk : ListUtils.partition(patches, CHUNK)) {
            // Computer statuses go through deleteComputerUpdateStatuses with force, so compliance
            // links are cleared and a removal event is published.
            deleteComputerUpdateStatuses(em.createQuery("select cus from ComputerUpdateStatus cus where cus.update in ?1",
                    ComputerUpdateStatus.class).setParameter(1, chunk).getResultList(), true, true);
            // Plan and group statuses are deleted by bulk JPQL, which bypasses the persistence
            // context, so already loaded instances of them are not updated.
            em.createQuery("delete from RemediationPlanUpdateStatus s where s.updatePatch in ?1").setParameter(1, chunk).executeUpdate();
            em.createQuery("delete from ComputerGroupUpdateStatus s where s.updatePatch in ?1").setParameter(1, chunk).executeUpdate();
            // Packages and other updates that link to these updates through patches, supersededBy
            // or dependsOn get those links removed in memory before the updates go.
            em.createQuery("select distinct p from ComputerPackage p join p.patches u where u in ?1", ComputerPackage.class)
                    .setParameter(1, chunk).getResultList()
                    .forEach(p -> p.getPatches().removeAll(chunk));
            em.createQuery("select distinct u from UpdatePatch u left join u.supersededBy s left join u.dependsOn d "
                            + "where s in ?1 or d in ?1", UpdatePatch.class)
                    .setParameter(1, chunk).getResultList()
                    .forEach(u -> {
                        u.getSupersededBy().removeAll(chunk);
                        u.getDependsOn().removeAll(chunk);
                    });
        }
        patches.forEach(em::remove);
    }

    /** Loads the components the configuration asks for; the origins always, as origin changes read them. */
    private void fetch(List<UpdatePatch> patches, FetchPatchComponentsCfg cfg) {
        // Origins are initialized for every update, even with a null cfg, because removeOrigin,
        // addOrigin and deleteEndpointOriginFromPatch read them after the transaction that loaded
        // them.
        patches.forEach(p -> Hibernate.initialize(p.getOrigins()));
        if (cfg == null) {
            return;
        }
        for (UpdatePatch p : patches) {
            if (cfg.os) Hibernate.initialize(p.getOsList());
            // CVEs are loaded for the cve flag and also for the score flag.
            if (cfg.cve || cfg.score) Hibernate.initialize(p.getCves());
            if (cfg.kbArticle) Hibernate.initialize(p.getKbArticles());
            if (cfg.product) Hibernate.initialize(p.getProducts());
            if (cfg.productFamily) Hibernate.initialize(p.getProductFamilies());
            if (cfg.dependency) Hibernate.initialize(p.getDependsOn());
            if (cfg.supersession) Hibernate.initialize(p.getSupersededBy());
            if (cfg.origin) Hibernate.initialize(p.getOrigins());
            if (cfg.remediationPlanStatus) Hibernate.initialize(p.getRemediationPlanStatuses());
            if (cfg.computerStatuses) Hibernate.initialize(p.getComputerStatuses());
        }
    }

    private PgUpdateIntermediateDto toDto(UpdatePatch u) {
        // A null managed flag maps to false and a null visible flag to true; severity and origin
        // type are passed on as enum names, or null.
        return new PgUpdateIntermediateDto()
                .setId(u.getId())
                .setUpdateUid(u.getUpdateUid())
                .setTitle(u.getTitle())
                .setViewTitle(u.getViewTitle())
                .setCategory(u.getCategory())
                .setSeverity(u.getSeverity() == null ? null : u.getSeverity().name())
                .setScore(u.getScore())
                .setReleaseDate(u.getCreationTime())
                .setApprovalStatus(u.getApprovalStatus())
                .setSupportedInstallation(u.getSupportedInstallation())
                .setSupportedRemoval(u.getSupportedRemoval())
                .setManaged(Boolean.TRUE.equals(u.getManaged()))
                .setVisible(!Boolean.FALSE.equals(u.getVisible()))
                .setKbArticles(u.getKbArticles() == null ? new ArrayList<>()
                        : u.getKbArticles().stream().map(KbArticle::getKbArticle).collect(Collectors.toList()))
                .setProducts(u.getProducts() == null ? new ArrayList<>()
                        : u.getProducts().stream().map(Product::getName).collect(Collectors.toList()))
                .setCve(u.getCves() == null ? new HashSet<>() : u.getCves().stream().map(CVE::getName).collect(Collectors.toSet()))
                .setOrigins(u.getOrigins() == null ? new ArrayList<>() : u.getOrigins().stream()
                        .map(o -> new PgUpdateIntermediateDto.Origin(o.getName(), o.getType() == null ? null : o.getType().name()))
                        .collect(Collectors.toList()));
    }

    /**
     * Blank text gives null so callers keep the stored severity. Matching is on constant names,
     * trimmed and ignoring case; any other text gives UNSPECIFIED.
     */
    static UpdateSeverity parseSeverity(String severity) {
        if (StringUtils.isBlank(severity)) {
            return null;
        }
        for (UpdateSeverity s : UpdateSeverity.values()) {
            if (s.name().equalsIgnoreCase(severity.trim())) {
                return s;
            }
        }
        return UpdateSeverity.UNSPECIFIED;
    }

    /** Epoch milliseconds (number or digits), "/Date(ms)/" or an ISO-8601 time; null otherwise. */
    static Date parseDate(Object value) {
        if (value instanceof Number) {
            // A Number is taken as epoch milliseconds; a fractional part is cut off by longValue.
            return new Date(((Number) value).longValue());
        }
        // A non-String, null or blank value gives null.
        if (!(value instanceof String) || StringUtils.isBlank((String) value)) {
            return null;
        }
        String text = ((String) value).trim();
        // A plain digit string is read as milliseconds; digits beyond the long range make
        // Long.parseLong throw NumberFormatException, which isn't caught here.
        if (text.matches("-?\\d+")) {
            return new Date(Long.parseLong(text));
        }
        Matcher m = MS_JSON_DATE.matcher(text);
        // find looks for the /Date(…)/ form anywhere in the text, not only as the whole text.
        if (m.find()) {
            return new Date(Long.parseLong(m.group(1)));
        }
        try {
            // Text with a zone offset is tried first; if that fails, Instant.parse is tried, and
            // if both fail the text is logged at debug level and null returned.
            return Date.from(OffsetDateTime.parse(text).toInstant());
        } catch (RuntimeException e) {
            try {
                return Date.from(Instant.parse(text));
            } catch (RuntimeException e2) {
                logger.debug("Unknown date format: {}", text);
                return null;
            }
        }
    }
}
