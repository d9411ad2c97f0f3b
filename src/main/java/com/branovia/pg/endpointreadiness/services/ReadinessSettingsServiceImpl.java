/*
 * Manages endpoint-readiness settings of two kinds. The first is repository entries (name, OS,
 * enabled flag, CIDR list and repo names), stored through EndpointRdySettingsRepository. The
 * second is global options, kept as string properties in SettingsService and converted by the
 * Properties constants. Read methods touch the lazy collections inside their transaction so that
 * callers can use them afterwards. Writes publish a ReadinessPropertyChangeEvent, which
 * ReadinessScriptCache handles by clearing its cached scripts; save and delete publish every time,
 * while the two update methods publish only when a stored value actually differs.
 */
package com.branovia.pg.endpointreadiness.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.event.ReadinessPropertyChangeEvent;
import com.branovia.management.settings.entities.SProperty;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.shared.LogLevel;
import com.branovia.os.OsName;
import com.branovia.pg.endpointreadiness.dtos.ReadinessSettingsDto;
import com.branovia.pg.endpointreadiness.entities.EndpointRdyRepoCidr;
import com.branovia.pg.endpointreadiness.entities.EndpointRdyRepoName;
import com.branovia.pg.endpointreadiness.entities.EndpointRdySettingsRepo;
import com.branovia.pg.endpointreadiness.repositories.EndpointRdySettingsRepository;
import com.branovia.utils.CollectionUtil;
import com.branovia.utils.Ip2BinConverter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class ReadinessSettingsServiceImpl implements ReadinessSettingsService {

    @Autowired
    private EndpointRdySettingsRepository settingsRepository;

    @Autowired
    private Ip2BinConverter ip2BinConverter;

    @Autowired
    private CollectionUtil collectionUtil;

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private LogService logService;

    @Autowired
    private AuthorizationService authorizationService;


    /**
     * Queries once per IP, matching the IP's binary form from ip2BinConverter against the stored
     * CIDRs for this OS name. A repo whose CIDRs match two of the given IPs is added twice, and an
     * empty IP list yields an empty list. Only the repo names are initialized here, not the CIDR
     * list.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointRdySettingsRepo> readRepoSettingsByOsAndIp(OsName osName, List<String> ips) {

        Validate.notNull(osName, "OS name cannot be null");
        Validate.notNull(ips, "IP list cannot be null");

        List<EndpointRdySettingsRepo> repos = new LinkedList<>();

        for (String ip : ips) {
            for (EndpointRdySettingsRepo repo : settingsRepository.findByOsNameAndCidrMatchingIp(osName.name(),
                    ip2BinConverter.ip2bin(ip))) {
                repo.getRepoNames().size();  // force fetching of collection
                repos.add(repo);
            }
        }

        return repos;
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointRdySettingsRepo> readAllRepoSettings() {
        List<EndpointRdySettingsRepo> repos = settingsRepository.findAll();
        repos.forEach(this::fetchCollections);
        return repos;
    }

    @PermitAll
    @Transactional(readOnly = true)
    public EndpointRdySettingsRepo readRepoSettingsById(Long id) {

        Validate.notNull(id, "ID cannot be null");

        // Returns null for an unknown id rather than throwing.
        EndpointRdySettingsRepo repo = settingsRepository.findById(id).orElse(null);
        if (repo != null) {
            fetchCollections(repo);
        }
        return repo;
    }

    /** The CIDRs and names are read after the transaction, when the settings are converted for a reply. */
    private void fetchCollections(EndpointRdySettingsRepo repo) {
        // size() is called only to make the persistence provider load each collection while the
        // session is still open.
        repo.getCidrList().size();
        repo.getRepoNames().size();
    }

    @PermitAll
    @Transactional
    public EndpointRdySettingsRepo saveRepoSettings(EndpointRdySettingsRepo repoSettings) {

        // The event is published on every save, even when the stored entity ends up identical to
        // before.
        EndpointRdySettingsRepo repo = settingsRepository.save(repoSettings);
        eventPublisher.publishEvent(new ReadinessPropertyChangeEvent(this));
        return repo;

    }

    @PermitAll
    @Transactional
    public EndpointRdySettingsRepo updateRepoSettings(Long id, EndpointRdySettingsRepo settingsRepo) {

        boolean changed = false;
        // The child lists are compared through collectionUtil using only the CIDR text and the
        // repo name.
        Comparator<EndpointRdyRepoCidr> cidrComparator = Comparator.comparing(EndpointRdyRepoCidr::getCidr);
        Comparator<EndpointRdyRepoName> repoNameComparator = Comparator.comparing(EndpointRdyRepoName::getName);

        // All changes below are made in place on the entity loaded in this transaction; there is
        // no save call, so the updates are written when the transaction commits.
        EndpointRdySettingsRepo persisted = readRepoSettingsById(id);

        if (!Objects.equals(persisted.getName(), settingsRepo.getName())) {
            persisted.setName(settingsRepo.getName());
            changed = true;
        }

        if (!Objects.equals(persisted.getOsName(), settingsRepo.getOsName())) {
            persisted.setOsName(settingsRepo.getOsName());
            changed = true;
        }

        if (!Objects.equals(persisted.getEnabled(), settingsRepo.getEnabled())) {
            persisted.setEnabled(settingsRepo.getEnabled());
            changed = true;
        }

        List<EndpointRdyRepoCidr> persistedCidrList = persisted.getCidrList();
        List<EndpointRdyRepoCidr> cidrList = settingsRepo.getCidrList();
        if (!collectionUtil.isEqualWithComparator(persistedCidrList, cidrList, cidrComparator)) {
            // Incoming CIDRs are pointed at persisted before they are moved in, and the persisted
            // list is cleared and refilled rather than replaced, so the same collection instance
            // stays attached to the entity.
            cidrList.forEach(cidr -> cidr.setRepository(persisted));
            persistedCidrList.clear();
            persistedCidrList.addAll(cidrList);
            changed = true;
        }

        List<EndpointRdyRepoName> persistedRepoNames = persisted.getRepoNames();
        List<EndpointRdyRepoName> repoNames = settingsRepo.getRepoNames();
        if (!collectionUtil.isEqualWithComparator(persistedRepoNames, repoNames, repoNameComparator)) {
            repoNames.forEach(repoName -> repoName.setRepository(persisted));
            persistedRepoNames.clear();
            persistedRepoNames.addAll(repoNames);
            changed = true;
        }

        // At most one event is published, and only if any of the five parts differed.
        if (changed) {
            eventPublisher.publishEvent(new ReadinessPropertyChangeEvent(this));
        }

        return persisted;
    }

    @PermitAll
    @Transactional
    public void deleteRepoSettings(Long id) {
        Validate.notNull(id, "ID cannot be null");
        settingsRepository.deleteById(id);
        // Deleting a repo entry also clears the cached scripts in ReadinessScriptCache through
        // this event.
        eventPublisher.publishEvent(new ReadinessPropertyChangeEvent(this));
    }

    @PermitAll
    @Transactional(readOnly = true)
    public ReadinessSettingsDto readSettings() {

        // Each cast relies on toType returning a Boolean or Integer for that key, and a property
        // with no stored row becomes null here. The exception list is split from one comma-joined
        // string.
        return new ReadinessSettingsDto()
                .setEnabled((Boolean) getProperty(Properties.ENABLED))
                .setCheckRhSubscription((Boolean) getProperty(Properties.CHECK_SUBSCRIPTION))
                .setRepoNotMatchExemption((Boolean) getProperty(Properties.REPO_NOT_MATCH_EXEMPTION))
                .setReadinessCheckDelayReadyMin((Integer) getProperty(Properties.CHECK_DELAY_READY_MIN))
                .setReadinessCheckDelayNotReadyMin((Integer) getProperty(Properties.CHECK_DELAY_NOT_READY_MIN))
                .setReadinessScriptTimeoutMin((Integer) getProperty(Properties.SCRIPT_TIMEOUT_MIN))
                .setWsusLastReportNotLaterMin((Integer) getProperty(Properties.WSUS_COMMUNICATION_DELAY_CRITERIA_MIN))
                .setRhSubscriptionExceptions(getPropertyAsList(Properties.SUBSCRIPTION_EXCEPTIONS));
    }

    @Transactional
    @PermitAll
    @Override
    public ReadinessSettingsDto createOrUpdateSettings(ReadinessSettingsDto repoSettings) {
        boolean changed;

        // An audit entry is written only when ENABLED changes, and a null flag is logged as
        // disabled.
        changed = updateProperty(Properties.ENABLED, repoSettings.getEnabled());
        if(changed){
            logService.log(LogLevel.AUDIT, Messages.message("ep.readiness.enable_disable",
                    Boolean.TRUE.equals(repoSettings.getEnabled()) ? "enabled" : "disabled"), null,
                    authorizationService.readLoggedInUser());
        }
        // changed is placed after the call so the || never skips updateProperty, and every setting
        // is still written once an earlier one has changed.
        changed = updateProperty(Properties.CHECK_SUBSCRIPTION, repoSettings.getCheckRhSubscription()) || changed;
        changed = updateProperty(Properties.REPO_NOT_MATCH_EXEMPTION, repoSettings.getRepoNotMatchExemption()) || changed;
        changed = updateProperty(Properties.CHECK_DELAY_READY_MIN, repoSettings.getReadinessCheckDelayReadyMin()) || changed;
        changed = updateProperty(Properties.CHECK_DELAY_NOT_READY_MIN, repoSettings.getReadinessCheckDelayNotReadyMin()) || changed;
        changed = updateProperty(Properties.WSUS_COMMUNICATION_DELAY_CRITERIA_MIN, repoSettings.getWsusLastReportNotLaterMin()) || changed;
        // Stored as one comma-joined string that getPropertyAsList splits again; an empty list
        // becomes an empty string.
        changed = updateProperty(Properties.SUBSCRIPTION_EXCEPTIONS, String.join(",", repoSettings.getRhSubscriptionExceptions())) || changed;
        changed = updateProperty(Properties.SCRIPT_TIMEOUT_MIN, repoSettings.getReadinessScriptTimeoutMin()) || changed;

        if (changed) {
            eventPublisher.publishEvent(new ReadinessPropertyChangeEvent(this));
        }

        // Returns the given DTO, not a fresh read of the stored values.
        return repoSettings;
    }

    @PermitAll
    @Transactional
    @Override
    public Object getProperty(Properties property) {
        // Returns null when no property row exists for the key; otherwise the stored text is
        // converted by the Properties constant.
        SProperty sProperty = settingsService.getPropertyByKey(property.getKey());
        return sProperty == null ? null : property.toType(sProperty.getValue());
    }

    @PermitAll
    @Transactional
    @Override
    public String getPropertyAsString(Properties property) {
        // Returns the stored text without conversion; ReadinessScriptCache hashes this exact
        // string into the script digest.
        SProperty sProperty = settingsService.getPropertyByKey(property.getKey());
        return sProperty == null ? null : sProperty.getValue();
    }

    private boolean updateProperty(Properties key, Object value) {

        boolean changed = false;

        SProperty property = settingsService.getPropertyByKey(key.getKey());

        // Values are compared as text: an Integer 30 matches a stored "30" and causes no write,
        // while a null value becomes the string "null".
        String stringValue = String.valueOf(value);
        if (property != null) {
            if (!Objects.equals(property.getValue(), stringValue)) {
                property.setValue(stringValue);
                settingsService.update(property);
                changed = true;
            }
        } else {
            // A missing key is created and reported as a change, so a save that has to create any
            // property always publishes an event.
            settingsService.create(key.getKey(), stringValue);
            changed = true;
        }
        return changed;
    }

    private List<String> getPropertyAsList(Properties key) {
        // A stored "a,b" gives [a, b]. Because split drops trailing empty parts, "a," gives [a],
        // while "a,,b" keeps an empty middle element. The returned list is fixed-size.
        String value = settingsService.getPropertyByKey(key.getKey()).getValue();

        // This check is needed because splitting an empty string yields one empty element, not an
        // empty list.
        if(value.isEmpty()) {
            return Collections.emptyList();
        }

        return Arrays.asList(value.split(","));
    }

}
