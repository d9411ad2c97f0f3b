/*
 * Persists Tenable.sc data in three repositories: plugin families, plugins and assets. Families
 * are reconciled against the stored set, while plugins and assets are merged by natural key, so a
 * repeated sync updates existing rows and keeps their ids. Each merge stamps rows with the
 * incoming last sync time, which the delete-before-date methods then use to prune whatever a sync
 * did not touch. Every method except findAssetByComputer requires the MANAGE_LIBRARY authority,
 * and the class keeps no state beyond its injected collaborators.
 */
package com.branovia.management.tenable.services;

import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.management.tenable.entities.jpa.TenableScAsset;
import com.branovia.management.tenable.entities.jpa.TenableScComputerCompliance;
import com.branovia.management.tenable.entities.jpa.TenableScPlugin;
import com.branovia.management.tenable.entities.jpa.TenableScPluginFamily;
import com.branovia.management.tenable.helpers.TenableScRefreshedPluginAssetDto;
import com.branovia.management.tenable.repositories.TenableScAssetRepository;
import com.branovia.management.tenable.repositories.TenableScPluginFamilyRepository;
import com.branovia.management.tenable.repositories.TenableScPluginRepository;
import com.branovia.patchgovernance.IntegratedVulnerabilityProvider;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.properties.BranoviaProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class TenableScInnerServiceImpl implements TenableScInnerService {

    @Autowired
    private TenableScPluginFamilyRepository familyRepository;
    @Autowired
    private TenableScAssetRepository assetRepository;
    @Autowired
    private TenableScPluginRepository pluginRepository;
    /**
     * Read only by clearInnerData, to check whether the integration is still enabled.
     */
    @Autowired
    private BranoviaProperties properties;
    /**
     * Holds the two last-run markers that clearInnerData removes.
     */
    @Autowired
    private ConfigurationService configurationService;

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void save(List<TenableScPluginFamily> families) {
        // Null or empty input wipes all stored families.
        if (families == null || families.isEmpty()) {
            familyRepository.deleteAll();
            return;
        }
        List<TenableScPluginFamily> persisted = familyRepository.findAll();
        // On first load the set drops duplicates by equals/hashCode before saving.
        if (persisted.isEmpty()) {
            familyRepository.saveAll(new HashSet<>(families));
            return;
        }
        // Matching uses TenableScPluginFamily equals/hashCode. Matched families are left as
        // stored. Whatever remains in existing was not in the input and is deleted.
        Set<TenableScPluginFamily> toSave = new HashSet<>();
        Set<TenableScPluginFamily> existing = new HashSet<>(persisted);
        // Example: stored {A, B} and input [B, C] leave existing as {A} and toSave as {C}, so A is
        // deleted, C is inserted and B stays untouched.
        for (TenableScPluginFamily family : families) {
            if (!existing.remove(family)) {
                toSave.add(family);
            }
        }
        if (!existing.isEmpty()) {
            familyRepository.deleteAll(existing);
        }
        if (!toSave.isEmpty()) {
            familyRepository.saveAll(toSave);
        }
    }

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public List<TenableScPluginFamily> readAllFamilies() {
        return familyRepository.findAll();
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void saveAssets(Collection<TenableScAsset> assets) {
        // Unlike saveAndMerge, this does no matching, so an asset with a null id becomes a new row
        // even if a stored row has the same IP, DNS name and repository.
        assetRepository.saveAll(assets);
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public List<TenableScAsset> saveAndMerge(Collection<TenableScAsset> assets) {
        // Only new entities (null id) are matched against stored rows by IP, DNS name and
        // repository. On a match the stored row is updated in place, keeping its id and relations,
        // instead of a second row being inserted. Entities that already have an id are saved as
        // given.
        List<TenableScAsset> toSave = new ArrayList<>(assets.size());
        assets.forEach(a -> {
            if (a.getId() == null) {
                // Spring Data returns a single entity here, so it returns null when nothing
                // matches and throws if more than one stored row shares the triple.
                TenableScAsset persisted = assetRepository.findByIpAndDnsNameAndRepository(
                        a.getIp(),
                        a.getDnsName(),
                        a.getRepository()
                );
                if (persisted == null) {
                    toSave.add(a);
                } else {
                    // Copies the counters onto the stored compliance record; the incoming
                    // compliance object itself is not saved.
                    TenableScComputerCompliance pcc = persisted.getTenableScComputerCompliance();
                    TenableScComputerCompliance cc = a.getTenableScComputerCompliance();
                    pcc.setScore(cc.getScore());
                    pcc.setSeverityLow(cc.getSeverityLow());
                    pcc.setSeverityMedium(cc.getSeverityMedium());
                    pcc.setSeverityInfo(cc.getSeverityInfo());
                    pcc.setSeverityHigh(cc.getSeverityHigh());
                    pcc.setSeverityCritical(cc.getSeverityCritical());
                    pcc.setTotal(cc.getTotal());
                    persisted.setCpe(a.getCpe());
                    persisted.setRepository(a.getRepository());
                    // Refreshing the sync time is what keeps this row out of a later
                    // deleteAssetsByLastSyncTimeBefore whose cutoff comes before this sync.
                    persisted.setLastSyncTime(a.getLastSyncTime());
                    toSave.add(persisted);
                }
            } else {
                toSave.add(a);
            }
        });
        // Rows come back in input iteration order. New ones carry their generated ids, and merged
        // ones keep their stored ids.
        return assetRepository.saveAll(toSave);
    }

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public Page<TenableScAsset> getAssetsByLastSyncTimeAfter(Date date, Pageable pageable) {
        return assetRepository.getAllByLastSyncTimeAfter(date, pageable);
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void deleteAssetsByLastSyncTimeBefore(Date date) {
        // This has to run first. The subquery finds computers through assets older than the date,
        // and once those assets are deleted it finds none, so the computers would be left
        // referencing deleted compliance rows.
        assetRepository.unlinkComputersOfAssetsSyncedBefore(date);
        // The comparison is strict, so an asset whose sync time equals the date is kept.
        assetRepository.deleteAllByLastSyncTimeBefore(date);
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public List<TenableScPlugin> saveAndMerge(Collection<TenableScPlugin> plugins, final boolean mergeAll) {
        // New plugins are matched by plugin ID, and a match is updated in place. Without mergeAll,
        // CVE, severity, xref, family and CVSS v3 score keep their stored values.
        List<TenableScPlugin> toSave = new ArrayList<>(plugins.size());
        plugins.forEach(a -> {
            if (a.getId() == null) {
                TenableScPlugin persisted = pluginRepository.findByPluginID(a.getPluginID());
                if (persisted == null) {
                    toSave.add(a);
                } else {
                    persisted.setPluginID(a.getPluginID());
                    persisted.setPluginName(a.getPluginName());
                    if (mergeAll) {
                        persisted.setCve(a.getCve());
                        persisted.setSeverity(a.getSeverity());
                        persisted.setXref(a.getXref());
                        persisted.setFamily(a.getFamily());
                        persisted.setCvssV3Score(a.getCvssV3Score());
                    }
                    // Updated whether or not mergeAll is set, so a matched plugin always survives
                    // pruning by deletePluginsByLastSyncTimeBefore.
                    persisted.setLastSyncTime(a.getLastSyncTime());
                    toSave.add(persisted);
                }
            } else {
                toSave.add(a);
            }
        });
        return pluginRepository.saveAll(toSave);
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void deletePluginsByLastSyncTimeBefore(Date date) {
        // Unlike asset deletion, there is no unlinking step beforehand.
        pluginRepository.deleteAllByLastSyncTimeBefore(date);
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public int handleDuplicateAssets() {
        // Keeps one row per IP and DNS name pair, namely the first in query order, which has the
        // highest score, and deletes the others. Rows that share an IP but differ in DNS name are
        // all kept. Returns the number deleted.
        List<TenableScAsset> duplicates = assetRepository.getDuplicatesOrdered();
        if (duplicates.isEmpty()) {
            return 0;
        }
        List<TenableScAsset> toRetain = new LinkedList<>();
        // Both start as null, so the first row never equals them and is always retained.
        String prevIp = null;
        String prevDnsName = null;
        for (TenableScAsset asset : duplicates) {
            // Each row is compared only with the previous one, so the grouping depends entirely on
            // the query's ORDER BY.
            if (asset.getIp().equals(prevIp) && asset.getDnsName().equals(prevDnsName)) {
                continue;
            }
            prevIp = asset.getIp();
            prevDnsName = asset.getDnsName();
            toRetain.add(asset);
        }
        // After this, duplicates holds only the rows to delete.
        duplicates.removeAll(toRetain);
        assetRepository.deleteAll(duplicates);
        // Counts only rows removed by the dedupe, after removeAll, not the size of the query
        // result.
        return duplicates.size();
    }

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public Page<TenableScPlugin> getPluginsByLastSyncTimeAfter(Date date, Pageable pageable) {
        return pluginRepository.getAllByLastSyncTimeAfter(date, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public long countPluginsByLastSyncTimeBeforeAndLastSyncTimeAfter(Date before, Date after) {
        // Before is the upper bound and after is the lower bound, and both are strict, so the
        // count covers plugins synced strictly between after and before.
        return pluginRepository.countAllByLastSyncTimeBeforeAndLastSyncTimeAfter(before, after);
    }

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public List<TenableScRefreshedPluginAssetDto> getAllByLastSyncTimeBeforeAndLastSyncTimeAfter(Date before, Date after, int limit, int offset) {
        // Paging is raw limit and offset passed straight to the repository, not a Pageable as in
        // the other listing methods.
        return pluginRepository.getAllByLastSyncTimeBeforeAndLastSyncTimeAfter(before, after, limit, offset);
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public List<TenableScPlugin> savePlugins(Collection<TenableScPlugin> plugins) {
        // No matching by plugin ID, so a plugin with a null id is inserted as a new row.
        return pluginRepository.saveAll(plugins);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public TenableScAsset findAssetByComputer(PgComputer computer) {
        // The only method open without MANAGE_LIBRARY. It returns null when no asset is linked to
        // the computer.
        return assetRepository.findTenableScAssetByComputer(computer);
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void clearInnerData() {
        // Refuses to clear while the integration is enabled.
        if (IntegratedVulnerabilityProvider.TENABLE_SC.isEnabled(properties)) {
            // The check comes before any delete, so an enabled integration leaves every table
            // unchanged.
            throw new IllegalStateException("Please disable "
                    + IntegratedVulnerabilityProvider.TENABLE_SC.getPrettyName() + " integration before clearing the data"
            );
        }
        // These deletes run in this method's transaction, so a runtime exception thrown later in
        // the method rolls them back.
        familyRepository.deleteAll();
        pluginRepository.deleteAll();
        assetRepository.deleteAll();
        // Removes the last-run markers along with the data they described.
        configurationService.delete(TENABLE_SC_FULL_UPDATE_LAST_RUN_PARAM);
        configurationService.delete(TENABLE_SC_PART_UPDATE_LAST_RUN_PARAM);
    }

}
