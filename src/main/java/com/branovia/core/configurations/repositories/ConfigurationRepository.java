/*
 * Spring Data JPA repository for Configuration entities with Long ids, plus queries derived from
 * the method names that look entries up by key.
 */
package com.branovia.core.configurations.repositories;

import com.branovia.core.configurations.entities.Configuration;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConfigurationRepository extends JpaRepository<Configuration,Long> {

    /**
     * Returns null when no entry has the key, and the service checks for that.
     */
    Configuration findByKey(String key);
    /**
     * Returns the entities whose key is in the list. Keys with no entry add nothing to the result.
     */
    List<Configuration> findByKeyIn(List<String> keys);

}
