/*
 * Manages Active Directory discovery sources: it creates and updates them, loads them by id, and
 * tests connection settings without saving anything. Create and update check that no stored source
 * already has the same hostname, username, base DN and query, and they store the password only
 * after SecureStringService has secured it. A new source is saved and flushed, audited, then added
 * to the MonitoringScheduler. An update collects one localized message per changed field; only if
 * that list is non-empty does postUpdate flush, write an audit entry per message and replace the
 * source in the scheduler.
 */
package com.branovia.management.discovery.ldap.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.discovery.ldap.entities.ActiveDirectoryComputer;
import com.branovia.management.discovery.ldap.entities.ActiveDirectoryDiscoverySource;
import com.branovia.management.discovery.ldap.repositories.ActiveDirectoryDiscoverySourceRepository;
import com.branovia.management.discovery.monitoring.services.MonitoringScheduler;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.LogLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
/** Service responsible for controlling Active Directory discovery sources. */
public final class ActiveDirectoryDiscoverySourceServiceImpl implements ActiveDirectoryDiscoverySourceService {

    private final Logger logger = LoggerFactory.getLogger(getClass());


    @Autowired
    private ActiveDirectoryDiscoverySourceRepository repository;

    @Autowired
    private SecureStringService secureStringService;
    @Autowired
    private LogService          logService;
    @Autowired
    private MonitoringScheduler monitoringScheduler;
    @Autowired
    private ActiveDirectoryClient client;

    /**
     * Injected through the setter rather than the field; used only by writeToLog to attach the
     * logged-in user to audit entries.
     */
    private  AuthorizationService authorizationService;

    @Autowired
    public void setAuthorizationService(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }



    @Transactional
    @Override
    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    /** Creates new active directory discovery source. */
    public ActiveDirectoryDiscoverySource create(String name, String hostname, String domain, Integer port, String username, String password, Boolean ssl,
            Boolean sslTrustAll, String baseDn, String query) {

        // Runs before anything is built, so a duplicate hostname, username, base DN and query
        // throws IllegalArgumentException and nothing is saved, audited or scheduled.
        validateUniqueness(hostname, username, baseDn, query);

        ActiveDirectoryDiscoverySource discoverySource = new ActiveDirectoryDiscoverySource();
        discoverySource.setName(name);
        // The plain password is never stored; only the SecureString returned by secure is kept on
        // the entity.
        discoverySource.setHostname(hostname).setDomain(domain).setPort(port).setSsl(ssl).setSslTrustAll(sslTrustAll).setUserName(username)
                .setPassword(secureStringService.secure(password)).setBaseDn(baseDn).setQuery(query);

        // Flushing makes the database write happen here, so a failing insert stops the method
        // before the audit entry and the scheduler registration in postCreate.
        final ActiveDirectoryDiscoverySource persisted = repository.saveAndFlush(discoverySource);
        return postCreate(persisted);
    }

    /**
     * Audits the creation and schedules monitoring of the newly persisted discovery source.
     */
    private ActiveDirectoryDiscoverySource postCreate(ActiveDirectoryDiscoverySource discoverySource){

        // Creation produces a single audit entry, so no details text is passed.
        writeToLog(Messages.message("ds.all.created", new String[]{discoverySource.getObjectDescription()}), null);

        monitoringScheduler.add(discoverySource);

        return discoverySource;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    /** Updates existing active directory discovery source. */
    public ActiveDirectoryDiscoverySource update(Long id, String hostname, String domain, Integer port, String username, String password, Boolean ssl,
            Boolean sslTrustAll, String baseDn, String query) {

        final ActiveDirectoryDiscoverySource persisted = repository.findById(id).orElse(null);
        // Validate.notNull throws IllegalArgumentException, with a message built from the AD type
        // name and the id, when no source has this id.
        Validate.notNull(persisted, Messages.message("ds.all.id.notFound", new String[]{DiscoverySourceType.AD.name(), String.valueOf(id)}));

        // Holds one description per changed field; if it stays empty, postUpdate skips the flush,
        // audit and rescheduling.
        final List<String> messages = new ArrayList<>();

        if (!Objects.equals(persisted.getHostname(), hostname)) {
            // The uniqueness check uses the new values of all four key fields. For example,
            // changing the hostname from a to b with the other three unchanged checks (b,
            // username, baseDn, query).
            validateUniqueness(hostname, username, baseDn, query);

            // The old value is read before the setter so the message can report both old and new
            // values.
            final String oldValue = persisted.getHostname();
            persisted.setHostname(hostname);

            messages.add(Messages.message("ds.info.ldap.host.changed", new String[]{persisted.getName(), oldValue, hostname}));
        }
        if (!Objects.equals(persisted.getDomain(), domain)) {
            final String oldValue = persisted.getDomain();
            persisted.setDomain(domain);

            messages.add(Messages.message("ds.info.ldap.domain.changed", new String[]{persisted.getName(), oldValue, domain}));
        }

        if (!Objects.equals(persisted.getPort(), port)) {
            final Integer oldValue = persisted.getPort();
            persisted.setPort(port);

            // String concatenation turns a null port into the text "null" instead of failing.
            messages.add(Messages.message("ds.info.ldap.port.changed", new String[]{persisted.getName(), "" + oldValue, "" + port}));
        }

        if (!Objects.equals(persisted.getSsl(), ssl)) {
            final Boolean oldValue = persisted.getSsl();
            persisted.setSsl(ssl);

            messages.add(Messages.message("ds.info.ldap.ssl.changed", new String[]{persisted.getName(), "" + oldValue, "" + ssl}));
        }

        if (!Objects.equals(persisted.getSslTrustAll(), sslTrustAll)) {
            final Boolean oldValue = persisted.getSslTrustAll();
            persisted.setSslTrustAll(sslTrustAll);

            messages.add(Messages.message("ds.info.ldap.ssl.trust.changed", new String[]{persisted.getName(), "" + oldValue, "" + sslTrustAll}));
        }

        if (!Objects.equals(persisted.getUserName(), username)) {
            // Like hostname, base DN and query, the username is part of the uniqueness key, so a
            // change to it triggers the check again; domain, port and the SSL flags do not.
            validateUniqueness(hostname, username, baseDn, query);

            final String oldValue = persisted.getUserName();
            persisted.setUserName(username);

            messages.add(Messages.message("ds.info.ldap.username.changed", new String[]{persisted.getName(), oldValue, username}));
        }

        // The new password is secured before the comparison, so two SecureString values are
        // compared rather than plain text.
        final SecureString secured = secureStringService.secure(password);

        if (!Objects.equals(persisted.getPassword(), secured)) {
            persisted.setPassword(secured);

            // Only the source name is written, never the password.
            messages.add(Messages.message("ds.info.ldap.password.changed", new String[]{persisted.getName()}));
        }

        if (!Objects.equals(persisted.getBaseDn(), baseDn)) {
            validateUniqueness(hostname, username, baseDn, query);

            final String oldValue = persisted.getBaseDn();
            persisted.setBaseDn(baseDn);

            messages.add(Messages.message("ds.info.ldap.basedn.changed", new String[]{persisted.getName(), oldValue, baseDn}));
        }

        if (!Objects.equals(persisted.getQuery(), query)) {
            validateUniqueness(hostname, username, baseDn, query);

            final String oldValue = persisted.getQuery();
            persisted.setQuery(query);

            messages.add(Messages.message("ds.info.ldap.query.changed", new String[]{persisted.getName(), oldValue, query}));
        }

        return postUpdate(persisted, messages);
    }

    @Override
    public ActiveDirectoryDiscoverySource getById(Long id) {
        // A missing id becomes an IllegalArgumentException with a fixed, non-localized message; no
        // authority check or transaction annotation applies here.
        return repository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Could not find discovery source with id: " + id));
    }

    @Override
    @Transactional(readOnly = true)
    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    /** Tests connection with the given settings by fetching one computer matching the query. */
    public void testConnection(String domain, String hostname, String username, String password, Integer port, Boolean ssl, Boolean trustAll, String baseDn, String query) {
        try {
            // Builds a source that is never passed to the repository, so the test leaves stored
            // data unchanged.
            final ActiveDirectoryDiscoverySource discoverySource = new ActiveDirectoryDiscoverySource()
                    .setHostname(hostname).setDomain(domain).setPort(port).setSsl(ssl).setSslTrustAll(trustAll).setUserName(username)
                    .setPassword(secureStringService.secure(password)).setBaseDn(baseDn).setQuery(query);

            // A null result means the query matched nothing under the base DN, and this is
            // reported as a failure.
            final ActiveDirectoryComputer fetchOne = client.fetchOne(discoverySource, query);

            if (fetchOne == null)
                throw new IllegalArgumentException(Messages.message("ds.err.ldap.no.results", new String[]{baseDn}));
        } catch (final RuntimeException e) {
            // Any RuntimeException is logged with the hostname and rethrown unchanged. This
            // includes the no-results exception thrown just above, so callers still receive the
            // original exception.
            logger.error("Exception during testing connection of Active Directory discovery source for hostname {}", hostname, e);
            throw e;
        }
    }

    private void validateUniqueness(String hostname, String username, String baseDn, String query) {
        // Any stored row matching all four values counts as a duplicate.
        if (!repository.findByHostnameAndUserNameAndBaseDnAndQuery(hostname, username, baseDn, query).isEmpty())
            throw new IllegalArgumentException(
                    Messages.message("ds.err.ldap.exists", new String[]{hostname, username, baseDn, query}));
    }

    private void writeToLog(String logMessage, String details) {
        // Entries are written at AUDIT level under the user currently logged in.
        logService.log(LogLevel.AUDIT, logMessage, details, authorizationService.readLoggedInUser());
    }

    private ActiveDirectoryDiscoverySource postUpdate(ActiveDirectoryDiscoverySource discoverySource, List<String> messages){

        if(!messages.isEmpty()){
            // The pending field changes are written before the audit entries and the scheduler
            // replacement, so a failing write stops both.
            repository.flush();

            // Every entry for one update shares this header and differs only in its details. For
            // example, changing the port and SSL gives two audit entries with the same header.
            String msg = Messages.message("ds.info.ldap.changed", new String[]{discoverySource.getObjectDescription()});
            for (String message : messages) {
                writeToLog(msg, message);
            }

            // The scheduler receives the updated instance, so monitoring uses the new settings.
            monitoringScheduler.replace(discoverySource);
        }
        return discoverySource;
    }
}
