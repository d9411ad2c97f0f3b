/*
 * Declares hand-written plugin queries that list one asset per plugin, or count plugins, within a
 * window of last-sync times, with limit and offset paging.
 */
package com.branovia.management.tenable.repositories;

import com.branovia.management.tenable.helpers.TenableScRefreshedPluginAssetDto;

import java.util.Date;
import java.util.List;

public interface TenableScPluginCustomRepository {

    List<TenableScRefreshedPluginAssetDto> getAllByLastSyncTimeBeforeAndLastSyncTimeAfter(Date before, Date after, int limit, int offset);

    long countAllByLastSyncTimeBeforeAndLastSyncTimeAfter(Date before, Date after);

}
