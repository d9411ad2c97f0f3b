/*
 * Declares operations for creating, reading, updating and deleting key/value configuration
 * entries, returning either entities or ConfigurationDto objects produced by convert.
 */
package com.branovia.core.configurations.services;

import com.branovia.core.configurations.dtos.ConfigurationDto;
import com.branovia.core.configurations.entities.Configuration;

import java.util.List;

public interface ConfigurationService {
    Configuration create(final String key, final String value);

    Configuration saveOrUpdate(final String key, final String value);

    List<ConfigurationDto> readAllAsDto();

    Configuration readByKey(final String key);

    ConfigurationDto readById(final Long id);

    List<Configuration> readIn(final List<String> key);

    boolean readBoolean(final String key, boolean def);

    long readLong(final String key, long def);

    Configuration update(final long id, final String value);

    /**
     * Deletion is overloaded on a String key and a Long id, so a bare null argument is ambiguous
     * and needs a cast to pick one.
     */
    void delete(final String key);

    void delete(final Long id);

    void createJobsConfigurationIfNeeded();

    ConfigurationDto convert(final Configuration configuration);
}
