/*
 * Manages key/value Configuration rows through ConfigurationRepository. It creates, updates,
 * deletes and reads them, reads typed booleans and longs, seeds scheduler defaults, and converts
 * entities to DTOs. A lookup by key returns null when the key is absent, and the typed readers and
 * saveOrUpdate build on that null. Writes run in transactions, and reads are marked read-only.
 */
package com.branovia.core.configurations.services;

import com.branovia.core.configurations.dtos.ConfigurationDto;
import com.branovia.core.configurations.entities.Configuration;
import com.branovia.core.configurations.repositories.ConfigurationRepository;
import com.branovia.core.localization.services.Messages;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ConfigurationServiceImpl implements ConfigurationService{

    private static final Logger log = LoggerFactory.getLogger(ConfigurationServiceImpl.class);

    @Autowired
    private ConfigurationRepository configurationRepository;

    @Transactional
    @PermitAll
    @Override
    public Configuration create(String key,String value){
        // Both key and value must be non-blank, which rules out null, empty and whitespace-only
        // strings. The log records the raw input, while the exception carries only a localized
        // generic message.
        if (StringUtils.isBlank(key) || StringUtils.isBlank(value))
        {
            if (log.isErrorEnabled()) {
                log.error("When creating a configuration, key and value should not be empty.  Got key: " + key + " and value: " + value);
            }
            throw new IllegalArgumentException(Messages.message("service_internal_server_error"));
        }

        Configuration configuration = new Configuration();
        configuration.setKey(key);
        configuration.setValue(value);
        // Keeps the instance returned by save, which carries the generated id.
        configuration = configurationRepository.save(configuration);

        return configuration;
    }

    @Transactional
    @PermitAll
    @Override
    public Configuration update(long id, String value){

        Validate.notNull(id);
        Validate.notNull(value);

        // There is no save call here. The entity loaded inside this transaction is managed by JPA,
        // so the new value is written at commit. An unknown id returns null.
        var configuration = configurationRepository.findById(id);

        configuration.ifPresent(c -> c.setValue(value));


        return configuration.orElse(null);
    }

    @Transactional
    @PermitAll
    public void delete(String key) {
        // A null or empty key is rejected. A key with no row is a silent no-op.
        Validate.notEmpty(key);

        Configuration configuration = configurationRepository.findByKey(key);
        if (configuration != null)
        {
            configurationRepository.delete(configuration);
        }
    }

    @Override
    @Transactional
    @PermitAll
    public void delete(Long id) {
        Validate.notNull(id);

        configurationRepository.deleteById(id);

    }

    @Transactional(readOnly = true)
    @PermitAll
    public Configuration readByKey(String key) {
        Validate.notEmpty(key);

        return configurationRepository.findByKey(key);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public ConfigurationDto readById(Long id) {
        Validate.notNull(id);
        // An absent id becomes a null DTO through convert.
        return  convert(configurationRepository.findById(id).orElse(null));
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<Configuration> readIn(List<String> keys)
    {
        // The keys are passed straight to the repository without validation.
        return configurationRepository.findByKeyIn(keys);
    }

    @Transactional
    @PermitAll
    public void createJobsConfigurationIfNeeded()
    {
        // Only missing keys are inserted, so values already stored are kept across repeated calls.
        createIfNotExist("schedulers.tools.overview.enabled", "true");

        createIfNotExist("schedulers.compliance.evaluation.enabled","true");

        // The empty default is saved directly through createIfNotExist, which skips the non-blank
        // check that create applies.
        createIfNotExist("schedulers.tools.overview.last.run","");
    }

    private void createIfNotExist(String key, String defaultValue)
    {
        Configuration configuration = configurationRepository.findByKey(key);
        if (configuration == null)
        {
            configuration = new Configuration();
            configuration.setKey(key);
            configuration.setValue(defaultValue);
            configurationRepository.save(configuration);
        }
    }

    @Transactional(readOnly = true)
    @PermitAll
    public boolean readBoolean(String key, boolean defaultValue)
    {
        // readByKey rejects a null or empty key before any lookup.
        Configuration config = readByKey(key);
        if (config == null)
            return defaultValue;

        // The default applies only when the row is missing. A stored value other than "true" (in
        // any letter case) reads as false, so "yes" gives false.
        return Boolean.parseBoolean(config.getValue());
    }

    @Transactional(readOnly = true)
    @PermitAll
    public long readLong(String key, long defaultValue)
    {
        Configuration config = readByKey(key);
        if (config == null)
            return defaultValue;

        // A non-numeric stored value throws NumberFormatException instead of falling back to the
        // default. For example, an empty string like the seeded last.run value throws.
        return Long.parseLong(config.getValue());
    }


    @Transactional
    @PermitAll
    public Configuration saveOrUpdate(String key, String value)
    {
        Configuration config = readByKey(key);
        // The entity is saved only when it is new or its value changed. For example, an existing
        // "true" written again as "true" is returned without a save. Objects.equals also covers
        // null values.
        boolean saveNeeded = false;
        if (config == null)
        {
            config = new Configuration();
            config.setKey(key);
            saveNeeded = true;
        }

        if (!Objects.equals(value, config.getValue()))
        {
            config.setValue(value);
            saveNeeded = true;
        }

        return saveNeeded ? configurationRepository.save(config) : config;
    }

    @Override
    public List<ConfigurationDto> readAllAsDto() {
        // Loads every row and converts each one, with no paging.
        return this.configurationRepository.findAll().stream().map(this::convert).collect(Collectors.toList());
    }

    @Override
    public ConfigurationDto convert(Configuration configuration) {
         // A null entity passes through as null, which lets readById hand over the result of
         // Optional.orElse(null) directly.
         if(configuration == null)return null;
         return new ConfigurationDto()
                 .setId(configuration.getId())
                 .setKey(configuration.getKey())
                 .setValue(configuration.getValue());
    }
}
