/*
 * Spring Data repository for stored discovery entries. It pages through the entries of a set of
 * backends and bulk-deletes one backend's entries before a new report's entries are saved.
 */
package com.branovia.core.discovery.backend.repositories;

import com.branovia.core.backends.entities.Backend;
import com.branovia.core.discovery.backend.entities.BackendDiscoveryEntry;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface BackendDiscoveryEntryRepository extends JpaRepository<BackendDiscoveryEntry, Long> {

    @Query("select e from BackendDiscoveryEntry e where e.backend.id in ?1")
    Page<BackendDiscoveryEntry> findByBackendIdIn(List<Long> backendIds, Pageable pageable);

    @Modifying
    @Query("delete from BackendDiscoveryEntry e where e.backend = ?1")
    void deleteByBackend(Backend backend);
}
