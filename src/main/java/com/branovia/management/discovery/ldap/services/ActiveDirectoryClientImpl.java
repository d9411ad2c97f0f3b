/*
 * Reads computer entries from one Active Directory discovery source over LDAP, either all at once
 * or only those created or changed since the newest modify timestamp seen so far. The caller sets
 * the discovery source and then calls init, which authenticates and prepares the attribute list
 * and the two searches; fetchAll and fetchNewAndUpdated depend on that state. Each fetch opens a
 * paged LdapSearchRunner and closes it at the end. Each fetch also advances lastModify, which the
 * next fetchNewAndUpdated turns into a whenCreated/whenChanged filter. Prototype scope gives each
 * lookup its own instance, so this state is kept per instance.
 */
package com.branovia.management.discovery.ldap.services;

import com.branovia.core.ldap.utils.ActiveDirectoryUtils;
import com.branovia.core.ldap.utils.LdapSearchRunner;
import com.branovia.core.ldap.utils.LdapSearchRunnerBuilder;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.discovery.ldap.ActiveDirectoryHelper;
import com.branovia.management.discovery.ldap.LdapComputerSearch;
import com.branovia.management.discovery.ldap.entities.ActiveDirectoryComputer;
import com.branovia.management.discovery.ldap.entities.ActiveDirectoryDiscoverySource;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.LdapServer;
import com.branovia.properties.BranoviaProperties;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ActiveDirectoryClientImpl implements ActiveDirectoryClient {
    private static final int PAGE_SIZE = 1000;
    /**
     * Both placeholders receive the same formatted time, so the filter matches entries created or
     * changed at or after it.
     */
    private static final String UPDATED_SUBQUERY = "(|(whenCreated>=%s)(whenChanged>=%s))";

    private LdapComputerSearch ldapAllComputerSearch;
    private LdapComputerSearch ldapUpdatedComputerSearch;
    private String[] attributeFilter;
    private ActiveDirectoryDiscoverySource discoverySource;
    /**
     * Starts at the epoch, so a fetchNewAndUpdated with no earlier fetch matches every entry
     * created or changed since then.
     */
    private Date lastModify = new Date(0);

    @Autowired
    private ActiveDirectoryUtils activeDirectoryUtils;
    @Autowired
    SecureStringService secureStringService;
    @Autowired
    TimeService timeService;
    @Autowired
    protected BranoviaProperties branoviaProperties;


    @Override
    public void init() throws AuthenticationException, IOException {
        // Relies on setDiscoverySource having been called. An authentication failure becomes a
        // RuntimeException before any search object is built.
        LdapServer ldapServer = createLdapServer();
        Authentication authenticate = activeDirectoryUtils.authenticate(ldapServer);
        if (!authenticate.isAuthenticated()) {
            throw new RuntimeException("Couldn't authenticate");
        }
        this.attributeFilter = ActiveDirectoryHelper.INSTANCE.getActiveDirectoryAttributes(ActiveDirectoryComputer.class);
        this.ldapAllComputerSearch = new LdapComputerSearch(discoverySource.getQuery());
        // Its filter is left at the default here because fetchNewAndUpdated rewrites it before
        // every use.
        this.ldapUpdatedComputerSearch = new LdapComputerSearch();

    }

    @Override
    public ActiveDirectoryComputer fetchOne(ActiveDirectoryDiscoverySource discoverySource, String query) {
        LdapServer ldapServer = createLdapServer(discoverySource);
        // Page size 1 with only the first page fetched means at most one entry comes back, and
        // null is returned when none does. The attribute list comes from init, not from this
        // call's arguments.
        try (LdapSearchRunner<ActiveDirectoryComputer> oneServerSearch = new LdapSearchRunnerBuilder()
                .setLdapServer(ldapServer)
                .setPassword(secureStringService.read(discoverySource.getPassword()))
                .setFollowReferrals(branoviaProperties.isActiveDirectoryDiscoveryFollowReferrals())
                .setPageSize(1)
                .fetchFirstPageOnly()
                .setBaseDn(discoverySource.getBaseDn())
                .build()) {
            List<ActiveDirectoryComputer> computers = oneServerSearch.retrieveData(new LdapComputerSearch(query), this.attributeFilter);
            return computers.isEmpty() ? null : computers.get(0);
        }

    }

    @Override
    public List<ActiveDirectoryComputer> fetchAll() {
        return fetchComputers(ldapAllComputerSearch);
    }

    @Override
    public List<ActiveDirectoryComputer> fetchNewAndUpdated() {
        // The filter is rebuilt from lastModify on each call, so it reflects whichever fetch ran
        // last.
        ldapUpdatedComputerSearch.setSearchFilter(createUpdatedComputersQuery());
        return fetchComputers(ldapUpdatedComputerSearch);
    }

    @Override
    public void close() throws Exception {
    }


    @Override
    public void setDiscoverySource(ActiveDirectoryDiscoverySource discoverySource) {
        this.discoverySource = discoverySource;
    }


    private LdapSearchRunner<ActiveDirectoryComputer> createSearchUpdated(LdapServer ldapServer) {
        // Pages through all results 1000 at a time. The password is resolved through
        // SecureStringService from the stored value.
        return new LdapSearchRunnerBuilder()
                .setLdapServer(ldapServer)
                .setPassword(secureStringService.read(discoverySource.getPassword()))
                .setFollowReferrals(branoviaProperties.isActiveDirectoryDiscoveryFollowReferrals())
                .setPageSize(PAGE_SIZE)
                .fetchAllPages()
                .setBaseDn(discoverySource.getBaseDn())
                .build();
    }

    private List<ActiveDirectoryComputer> fetchComputers(LdapComputerSearch ldapUpdatedComputerSearch) {
        try (LdapSearchRunner<ActiveDirectoryComputer> search = createSearchUpdated(createLdapServer())) {
            List<ActiveDirectoryComputer> computers = search.retrieveData(ldapUpdatedComputerSearch, this.attributeFilter);
            // Runs for both full and updated fetches, so either one moves the window used by the
            // next updated fetch.
            updateLastModify(computers);
            return computers;
        }
    }

    private LdapServer createLdapServer() {
        return createLdapServer(discoverySource);
    }

    /*
    maps the discovery source settings to an LdapServer object
     */
    private LdapServer createLdapServer(ActiveDirectoryDiscoverySource discoverySource) {
        LdapServer ldapServer = new LdapServer();
        ldapServer.setDomain(discoverySource.getDomain());
        ldapServer.setHosts(new String[]{discoverySource.getHostname()});
        ldapServer.setUserName(discoverySource.getUserName());
        ldapServer.setPassword(discoverySource.getPassword());
        ldapServer.setPort(discoverySource.getPort());
        ldapServer.setEnabled(true);
        ldapServer.setSsl(discoverySource.getSsl());
        ldapServer.setUsersBaseDn(usersSearchRootFromBaseDn(discoverySource.getBaseDn()));
        return ldapServer;
    }

    /**
     * For now, just accept the rootDn as part of baseDn
     */
    private String usersSearchRootFromBaseDn(String baseDn) {
        // Finds the first domain component without regard to case: "OU=Servers,DC=example,DC=com"
        // yields "DC=example,DC=com". A base DN that starts with dc= or has none is returned
        // unchanged.
        int baseStart = baseDn.toLowerCase().indexOf("dc=");
        return baseStart > 0 ? baseDn.substring(baseStart) : baseDn;
    }


    private String createUpdatedComputersQuery() {
        String lastCallDateFormatted = formatLastCallDate();
        // With a source query of "(objectCategory=Computer)", this yields
        // "(&(objectCategory=Computer)(|(whenCreated>=T)(whenChanged>=T)))", where T is the
        // formatted lastModify.
        return ActiveDirectoryHelper.INSTANCE.addSubquery(discoverySource.getQuery(), String.format(UPDATED_SUBQUERY, lastCallDateFormatted, lastCallDateFormatted));
    }


    private void updateLastModify(List<ActiveDirectoryComputer> computers) {
        // compareDates treats a null timestamp as the epoch. An empty result list leaves
        // lastModify unchanged.
        Optional<Date> lastModifyDate = computers.stream()
                .map(ActiveDirectoryComputer::getModifyTimeStamp)
                .max(ActiveDirectoryHelper::compareDates);
        if (lastModifyDate.isPresent()) {
            this.lastModify = lastModifyDate.get();
        }

    }

    private String formatLastCallDate() {
        String format = "yyyyMMddHHmmss";
        SimpleDateFormat dt = new SimpleDateFormat(format);
        // Produces 14 digits plus ".0Z", the same shape DateStringToDateConverter reads back. The
        // digits are formatted in the JVM default time zone.
        return dt.format(lastModify.getTime()) + ".0Z";
    }


}
