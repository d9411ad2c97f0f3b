/*
 * Spring Data JPA repository for Backend entities keyed by Long, adding lookups by several IDs and
 * by name.
 */
package com.branovia.core.backends.repositories;

import com.branovia.core.backends.entities.Backend;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface BackendRepository extends JpaRepository<Backend, Long> {

    @Query("select b from Backend b where b.id in ?1")
    List<Backend> findByIdIn(Long... backendIds);

    /**
     * Query derived from the method name; returns null when no backend has that name.
     */
    Backend findByName(String backendName);
}
