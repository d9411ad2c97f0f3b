/*
 * Spring Data JPA repository for BackendPlugin entities keyed by Long. Its projection queries each
 * fetch a single column of one plugin by ID, so callers can read a name, environment definition,
 * descriptor or image without loading the whole entity.
 */
package com.branovia.core.backends.repositories;

import com.branovia.core.backends.entities.BackendPlugin;
import com.branovia.core.backends.entities.BackendPluginDescriptor;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface BackendPluginRepository extends JpaRepository<BackendPlugin, Long> {

    @Query("select p.name from BackendPlugin p where p.id = ?1")
    String findNameById(Long pluginId);

    /**
     * Returns the stored envDefinition text, which is null when the plugin was saved without an
     * environment descriptor or when no plugin has this ID.
     */
    @Query("select p.envDefinition from BackendPlugin p where p.id = ?1")
    String findArgumentsDefinitionById(Long pluginId);

    @Query("select p.descriptor from BackendPlugin p where p.id = ?1")
    BackendPluginDescriptor findDescriptorById(Long pluginId);

    @Query("select p.image from BackendPlugin p where p.id = ?1")
    byte[] findImageById(Long pluginId);
}
