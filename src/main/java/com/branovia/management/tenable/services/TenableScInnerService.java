/*
 * Service contract for storing, merging, paging and pruning Tenable.sc plugin families, assets and
 * plugins. Pruning and paging use last-sync times. Two constants name the keys for the last full
 * and partial update runs.
 */
package com.branovia.management.tenable.services;

import com.branovia.management.tenable.entities.jpa.TenableScAsset;
import com.branovia.management.tenable.entities.jpa.TenableScPlugin;
import com.branovia.management.tenable.entities.jpa.TenableScPluginFamily;
import com.branovia.management.tenable.helpers.TenableScRefreshedPluginAssetDto;
import com.branovia.patchgovernance.entities.PgComputer;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface TenableScInnerService {

    String TENABLE_SC_FULL_UPDATE_LAST_RUN_PARAM = "tenable.sc.full.last.run";
    String TENABLE_SC_PART_UPDATE_LAST_RUN_PARAM = "tenable.sc.part.last.run";

    void save(List<TenableScPluginFamily> families);

    List<TenableScPluginFamily> readAllFamilies();

    void saveAssets(Collection<TenableScAsset> assets);

    /**
     * This overload handles assets and returns the saved list; the plugin overload below differs
     * by element type and a merge flag.
     */
    List<TenableScAsset> saveAndMerge(Collection<TenableScAsset> assets);

    Page<TenableScAsset> getAssetsByLastSyncTimeAfter(Date date, Pageable pageable);

    int handleDuplicateAssets();

    void deleteAssetsByLastSyncTimeBefore(Date date);

    /**
     * When mergeAll is set, the whole given collection is merged.
     */
    List<TenableScPlugin> saveAndMerge(Collection<TenableScPlugin> plugins, boolean mergeAll);

    void deletePluginsByLastSyncTimeBefore(Date date);

    Page<TenableScPlugin> getPluginsByLastSyncTimeAfter(Date date, Pageable pageable);

    /**
     * Both dates are inclusive bounds on plugin last-sync time, matching the list method below.
     */
    long countPluginsByLastSyncTimeBeforeAndLastSyncTimeAfter(Date before, Date after);

    List<TenableScRefreshedPluginAssetDto> getAllByLastSyncTimeBeforeAndLastSyncTimeAfter(Date before, Date after, int limit, int offset);

    List<TenableScPlugin> savePlugins(Collection<TenableScPlugin> plugins);

    TenableScAsset findAssetByComputer(PgComputer computer);

    void clearInnerData();

}
