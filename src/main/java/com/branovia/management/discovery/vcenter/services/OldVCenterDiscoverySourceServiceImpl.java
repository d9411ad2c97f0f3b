/*
 * Keeps vCenter discovery sources in the repository and keeps the monitoring scheduler in step
 * with them. create checks that the host and user pair is free, stores the source with a secured
 * password, audits it and adds it to the scheduler. update compares each field group with the
 * stored source and collects one audit message per change. Only when that list is not empty does
 * it flush, write the audits and replace the source in the scheduler. Reads need no authority;
 * create and update need MANAGE_DISCOVERY_SOURCE.
 */
package com.branovia.management.discovery.vcenter.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.discovery.monitoring.services.MonitoringScheduler;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.management.discovery.vcenter.repositories.VCenterDiscoverySourceRepository;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.shared.DiscoverySourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Create, read and update of vCenter discovery sources. A created source is audited and handed to
 * the monitoring scheduler; a changed one is audited per change and rescheduled.
 */
@Service
public class OldVCenterDiscoverySourceServiceImpl implements OldVCenterDiscoverySourceService {

    /**
     * Used for the lookups by id, name, and host and user pair, and for saving and flushing.
     */
    @Autowired
    private VCenterDiscoverySourceRepository repository;

    /**
     * Turns a plain password into the SecureString that is stored; update also uses it to get a
     * value to compare with the stored one.
     */
    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    private LogService logService;

    /**
     * Gets add for a new source and replace for a changed one.
     */
    @Autowired
    private MonitoringScheduler monitoringScheduler;

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    public VCenterDiscoverySource create(String name, String host, String userName, String password, Integer callRateLimit) {
        // This runs before anything is saved, so a taken host and user pair throws
        // IllegalArgumentException and leaves no row and no audit entry; the same host with
        // another user passes.
        validateUniqueness(host, userName);

        // saveAndFlush writes the row at once, so a database failure surfaces here, before the
        // audit entry and the scheduler see the source.
        VCenterDiscoverySource discoverySource = repository.saveAndFlush(new VCenterDiscoverySource(name)
                .setHost(host)
                .setUserName(userName)
                .setPassword(secureStringService.secure(password))
                .setCallRateLimit(callRateLimit));

        // The description comes from the saved entity, the same object the scheduler receives.
        logService.auditByLoggedInUser(Messages.message("ds.all.created", discoverySource.getObjectDescription()));
        monitoringScheduler.add(discoverySource);
        return discoverySource;
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public VCenterDiscoverySource readById(Long id) {
        // Returns null, not an exception, when no source has this id.
        return repository.findById(id).orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public VCenterDiscoverySource readByName(String name) {
        return repository.findByName(name);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<VCenterDiscoverySource> readAll() {
        return repository.findAll();
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    public VCenterDiscoverySource update(Long id, String host, String userName, String password, Integer callRateLimit) {
        VCenterDiscoverySource discoverySource = repository.findById(id).orElse(null);
        // A missing id throws IllegalArgumentException with a localized message naming the VSPHERE
        // type and the id.
        Validate.notNull(discoverySource,
                Messages.message("ds.all.id.notFound", DiscoverySourceType.VSPHERE.name(), String.valueOf(id)));

        // Holds one audit text per changed group; if it stays empty, nothing is flushed, audited
        // or rescheduled.
        List<String> messages = new ArrayList<>();

        // Uniqueness is checked only when the host or user changes; otherwise the lookup would
        // find this same source.
        if (!Objects.equals(discoverySource.getHost(), host) || !Objects.equals(discoverySource.getUserName(), userName)) {
            validateUniqueness(host, userName);
            // The old description is read before the setters run, so the audit entry shows the
            // before and after.
            String oldDescription = discoverySource.getObjectDescription();
            discoverySource.setHost(host).setUserName(userName);
            messages.add(Messages.message("ds.all.updated", oldDescription, discoverySource.getObjectDescription()));
        }

        // The new password is secured first and then compared, through equals, with the stored
        // SecureString.
        SecureString secured = secureStringService.secure(password);
        if (!Objects.equals(discoverySource.getPassword(), secured)) {
            discoverySource.setPassword(secured);
            // This audit entry names only the source and never carries the password.
            messages.add(Messages.message("ds.vcenter.updated.password", discoverySource.getName()));
        }

        // Objects.equals treats null as a value, so a change from 10 to null is a change.
        if (!Objects.equals(discoverySource.getCallRateLimit(), callRateLimit)) {
            String oldDescription = discoverySource.getObjectDescription();
            discoverySource.setCallRateLimit(callRateLimit);
            messages.add(Messages.message("ds.all.updated", oldDescription, discoverySource.getObjectDescription()));
        }

        if (!messages.isEmpty()) {
            // Flushing before the audits and the replace makes sure the scheduler gets a source
            // whose changes are already written.
            repository.flush();
            messages.forEach(logService::auditByLoggedInUser);
            monitoringScheduler.replace(discoverySource);
        }
        return discoverySource;
    }

    /**
     * A null lookup means the pair is free; otherwise the message names the source that already
     * uses it.
     */
    private void validateUniqueness(String host, String userName) {
        VCenterDiscoverySource existing = repository.findByHostAndUserName(host, userName);
        if (existing != null) {
            throw new IllegalArgumentException(Messages.message("ds.err.vcenter.exists", existing.getName()));
        }
    }
}
