/*
 * Plugin repository that adds derived lookups and sync-time deletes and paging to the custom
 * window queries. Spring Data resolves the custom queries from the Impl class.
 */
package com.branovia.management.tenable.repositories;

import com.branovia.management.tenable.entities.jpa.TenableScPlugin;

import java.util.Date;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TenableScPluginRepository extends JpaRepository<TenableScPlugin, Long>,
        TenableScPluginCustomRepository {

    /**
     * It returns null when no plugin has the given id.
     */
    TenableScPlugin findByPluginID(String pluginID);

    void deleteAllByLastSyncTimeBefore(Date lastSyncTime);

    Page<TenableScPlugin> getAllByLastSyncTimeAfter(Date lastSyncTime, Pageable pageable);
}
