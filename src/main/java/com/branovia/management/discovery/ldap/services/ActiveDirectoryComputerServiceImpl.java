/*
 * Transactional service over ActiveDirectoryComputerRepository that checks arguments with
 * commons-lang Validate before delegating; Validate throws IllegalArgumentException on null or
 * empty input. Reads run in read-only transactions and writes in ordinary ones. @PermitAll leaves
 * every method open to any caller when JSR-250 method security is enabled.
 */
package com.branovia.management.discovery.ldap.services;

import com.branovia.management.discovery.ldap.entities.ActiveDirectoryComputer;
import com.branovia.management.discovery.ldap.repositories.ActiveDirectoryComputerRepository;
import com.branovia.model.DiscoverySource;

import java.util.Collection;
import java.util.List;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class ActiveDirectoryComputerServiceImpl implements ActiveDirectoryComputerService {

    @Autowired
    ActiveDirectoryComputerRepository repository;

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<ActiveDirectoryComputer> readByDiscoverySource(DiscoverySource discoverySource) {
        Validate.notNull(discoverySource, "Discovery source is null");
        return repository.findByDiscoverySource(discoverySource);
    }

    @PermitAll
    @Transactional
    public void delete(Long id) {
        Validate.notNull(id, "ActiveDirectoryComputer ID is null");
        repository.deleteById(id);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public ActiveDirectoryComputer readByObjectGuid(String objectGuid) {
        Validate.notNull(objectGuid, "ActiveDirectoryComputer objectGUID is null");
        // Returns null when no computer has the GUID.
        return repository.findByObjectGuid(objectGuid);
    }

    @Override
    @PermitAll
    @Transactional
    public ActiveDirectoryComputer create(ActiveDirectoryComputer adComputer) {
        Validate.notNull(adComputer, "ActiveDirectoryComputer object is null");
        // Returns the argument itself, not the instance returned by save.
        repository.save(adComputer);
        return adComputer;
    }

    @Override
    @PermitAll
    @Transactional
    public void update(ActiveDirectoryComputer persisted) {
        Validate.notNull(persisted, "ActiveDirectoryComputer object is null");
        // Requires an id, so an entity without one is rejected rather than inserted.
        Validate.notNull(persisted.getId(), "ActiveDirectoryComputer ID is null");
        repository.save(persisted);
    }


    @Override
    @PermitAll
    @Transactional
    public int deleteByDiscoverySourceAndObjectGuidNotIn(DiscoverySource discoverySource, Collection<String> adCompGuids) {
        Validate.notNull(discoverySource, "Discovery source is null");
        // An empty GUID collection is rejected. To clear a whole source, use
        // deleteByDiscoverySource.
        Validate.notEmpty(adCompGuids, "AD Computer list is empty");
        return repository.deleteByDiscoverySourceAndObjectGuidNotIn(discoverySource, adCompGuids);
    }

    @Override
    @PermitAll
    @Transactional
    public int deleteByDiscoverySource(DiscoverySource discoverySource) {
        Validate.notNull(discoverySource, "Discovery source is null");
        // Returns the number of rows removed.
        return repository.deleteByDiscoverySource(discoverySource);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<ActiveDirectoryComputer> readRemovedEndpoints(DiscoverySource discoverySource) {
        // Unlike the other methods, this passes the source on without a null check.
        return repository.findRemovedEndpoints(discoverySource);
    }
}
