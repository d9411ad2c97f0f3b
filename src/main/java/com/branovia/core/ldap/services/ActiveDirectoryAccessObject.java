/*
 * Looks up single Active Directory users and groups, and collects the groups a user belongs to:
 * directly, through nested membership and through the primary group. Each single lookup builds an
 * LdapSearch and passes it to getSingleResult, which opens a short-lived LdapSearchRunner with the
 * server's decrypted password and rejects more than one match. The group walk opens one runner for
 * the whole traversal. It threads a RecursiveSearchState through the recursive overload, so the
 * collected groups and the already-seen keys are shared across every level.
 */
package com.branovia.core.ldap.services;

import com.branovia.core.ldap.entities.DomainUser;
import com.branovia.core.ldap.entities.FindBy;
import com.branovia.core.ldap.entities.LdapDirectGroupMembershipsSearch;
import com.branovia.core.ldap.entities.LdapGroupMembership;
import com.branovia.core.ldap.entities.LdapGroupSearchByName;
import com.branovia.core.ldap.entities.LdapSearch;
import com.branovia.core.ldap.entities.LdapUserByFullDnSearch;
import com.branovia.core.ldap.entities.LdapUserByPrincipalNameSearch;
import com.branovia.core.ldap.entities.LdapUserBySamAccountSearch;
import com.branovia.core.ldap.entities.RecursiveSearchState;
import com.branovia.core.ldap.utils.LdapSearchRunner;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.LdapGroup;
import com.branovia.model.LdapServer;
import com.branovia.model.LdapUser;
import com.branovia.model.shared.SystemSettings;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActiveDirectoryAccessObject
{
    private static Logger log = LoggerFactory.getLogger(ActiveDirectoryAccessObject.class);

    @Autowired
    private SettingsService settings;

    @Autowired
    private SecureStringService secureStringService;

    /**
     * Held in an AtomicInteger so configure can change it while other threads search. Each group
     * walk reads it once when it opens its runner, so a change affects only walks started
     * afterwards. Single-result lookups pass a fixed 10 in that position instead.
     */
    private AtomicInteger ldapQueryPageSize = new AtomicInteger(1000);

    public void configure(int ldapQueryPageSize)
    {
        this.ldapQueryPageSize.set(ldapQueryPageSize);
    }

    /**
     * Resolves the domain user according to its account style and throws IllegalArgumentException
     * with a localized message when nothing is found. A style matched by no case returns null.
     */
    public LdapUser getAndVerify(DomainUser domainUser, LdapServer ldapServer)
    {
        LdapUser ldapUser = null;
        String messageId = null;

        switch (domainUser.getAccountStyle())
        {
            // There is no break when the principal lookup misses. Control falls through to SAM and
            // retries with the user part as an sAMAccountName, keeping the principal message id
            // set here for the error.
            case PRINCIPAL:
                messageId = "ldap_user_user_name_not_found";
                ldapUser = getLdapUserByPrincipal(ldapServer, domainUser.getLogin());

                if (ldapUser != null)
                {
                    break;
                }
            case SAM:
                // This is set only when SAM was the original style. On fall-through, the principal
                // message already chosen is preserved.
                if (messageId == null)
                {
                    messageId = "ldap_user_samaccountname_not_found";
                }

                String samUser = domainUser.getUser();
                ldapUser = getLdapUserBySamAccount(ldapServer, samUser);
                if (ldapUser == null)
                {
                    throw new IllegalArgumentException(Messages
                            .message(messageId, new String[] { samUser, ldapServer.getDomain() }));
                }

                break;
            case DN:
                ldapUser = getLdapUserByFullDn(ldapServer, domainUser.getLogin());

                if (ldapUser == null)
                {
                    throw new IllegalArgumentException(Messages.message("ldap_user_user_name_not_found",
                            new String[] { domainUser.getLogin(), domainUser.getLogin(), ldapServer.getDomain() }));
                }

                break;
        }

        return ldapUser;
    }

    public LdapUser getLdapUserBySamAccount(LdapServer ldapServer, String accountName)
    {
        LdapSearch<LdapUser> ldapSearchBySamAccount = new LdapUserBySamAccountSearch(accountName);
        // The ternary only avoids a null dereference; getSingleResult still rejects a null server.
        // User lookups search under the users base DN.
        return getSingleResult(ldapServer, ldapSearchBySamAccount, ldapServer == null ? null : ldapServer.getUsersBaseDn());
    }

    public LdapUser getLdapUserByPrincipal(LdapServer ldapServer, String principal)
    {
        LdapSearch<LdapUser> ldapSearchByPrincipal = new LdapUserByPrincipalNameSearch(principal);
        return getSingleResult(ldapServer, ldapSearchByPrincipal, ldapServer == null ? null : ldapServer.getUsersBaseDn());
    }

    public LdapUser getLdapUserByFullDn(LdapServer ldapServer, String fullDn)
    {
        LdapSearch<LdapUser> ldapSearchByPrincipal = new LdapUserByFullDnSearch(fullDn);
        return getSingleResult(ldapServer, ldapSearchByPrincipal, ldapServer == null ? null : ldapServer.getUsersBaseDn());
    }

    public LdapGroup getLdapGroupByName(LdapServer ldapServer, String name)
    {
        LdapSearch<LdapGroup> ldapGroupLdapSearch = new LdapGroupSearchByName(name);
        // Groups are searched under the groups base DN rather than the users one.
        return getSingleResult(ldapServer, ldapGroupLdapSearch, ldapServer == null ? null : ldapServer.getGroupsBaseDn());
    }

    public Collection<LdapGroup> getLdapUserGroupsRecursivelyByUserDn(LdapServer server, String userDn, int maxDepth)
    {
        return getLdapUserGroupsRecursively(server, FindBy.DN, userDn, maxDepth);
    }

    public Collection<LdapGroup> getLdapUserGroupsRecursivelyByUserSid(LdapServer server, String userSid, int maxDepth)
    {
        return getLdapUserGroupsRecursively(server, FindBy.SID, userSid, maxDepth);
    }

    /**
     * Opens one runner for the whole walk and starts the recursion at depth 0 on the user object
     * itself. The runner is closed by try-with-resources when the walk returns or throws. It is
     * created with the configured page size and with false where getSingleResult passes its
     * referral setting.
     */
    private Collection<LdapGroup> getLdapUserGroupsRecursively(
            LdapServer server, FindBy searchMethod, String userObjectSearchKey, int maxDepth)
    {
        Set<LdapGroup> userGroups = new HashSet<>();
        Set<String> groupSids = new HashSet<>();
        try (
                LdapSearchRunner<LdapGroupMembership> searchRunner = new LdapSearchRunner<>(
                        server, secureStringService.read(server.getPassword()), ldapQueryPageSize.get(),
                        false, server.getUsersBaseDn()))
        {
            RecursiveSearchState recursiveSearch = new RecursiveSearchState(
                    server, searchRunner, userGroups, groupSids, maxDepth);

            // Example with maxDepth 1: the user at depth 0 recurses into its direct group G1 at
            // depth 1, and G1 is added to the result. G1's parent G2 is only marked seen, because
            // 1 < 1 fails, so G2 is not returned.
            getLdapUserGroupsRecursively(recursiveSearch, searchMethod, userObjectSearchKey, 0);
            return userGroups;
        }
    }

    /**
     * Visits one directory object. If it is a group it is recorded, then its primary group is
     * visited, then any containing groups not seen before. An object that cannot be resolved ends
     * that branch without error.
     */
    private void getLdapUserGroupsRecursively(
            RecursiveSearchState recursiveSearch, FindBy searchMethod,
            String searchKey, int currDepth)
    {
        LdapGroupMembership thisObjectsMemberships = getThisObjectsMemberships(
                recursiveSearch, searchMethod, searchKey);

        if (thisObjectsMemberships == null)
        {
            return;
        }

        if (thisObjectsMemberships.isGroup())
        {
            addThisObjectToCollectedGroups(thisObjectsMemberships, recursiveSearch);
        }

        // Should recurse using primary group ID
        String primaryGroupSid = thisObjectsMemberships.getPrimaryGroupSid();
        if (primaryGroupSid != null)
        {
            // This step runs at every depth without the maxDepth check that gates containing
            // groups, and it looks the group up by SID rather than DN.
            getLdapUserGroupsRecursively(recursiveSearch, FindBy.SID, primaryGroupSid, currDepth + 1);
        }

        // Should recurse into groups that were not collected yet
        Set<String> newGroupsToRecurse = addAndGetNewContainingGroups(
                thisObjectsMemberships, recursiveSearch);

        // Containing groups were marked seen before this check. At the depth limit they are
        // therefore neither visited nor added, and a later path reaching them will not visit them
        // either.
        if (currDepth < recursiveSearch.maxDepth)
        {
            for (String groupToRecurse : newGroupsToRecurse)
            {
                getLdapUserGroupsRecursively(recursiveSearch, FindBy.DN, groupToRecurse, currDepth + 1);
            }
        }
    }

    /**
     * Zero or several matches both yield null, so the caller skips that object rather than failing
     * the walk.
     */
    private LdapGroupMembership getThisObjectsMemberships(
            RecursiveSearchState recursiveSearch, FindBy searchMethod, String searchKey)
    {
        LdapSearch<LdapGroupMembership> search = new LdapDirectGroupMembershipsSearch(searchMethod, searchKey);
        Collection<LdapGroupMembership> collectionWithThisObjectOnly =
                recursiveSearch.searchRunner.retrieveData(search);
        if (collectionWithThisObjectOnly.size() != 1)
        {
            // got some bad search
            return null;
        }
        return collectionWithThisObjectOnly.iterator().next();
    }

    /**
     * The group is stored with only its name and server. Its DN goes into the seen set, so later
     * paths that list it as a containing group do not recurse into it again.
     */
    private void addThisObjectToCollectedGroups(
            LdapGroupMembership thisObjectsMemberships, RecursiveSearchState recursiveSearch)
    {
        LdapGroup thisGroup = new LdapGroup();
        thisGroup.setName(thisObjectsMemberships.getMemberName());
        thisGroup.setLdapServer(recursiveSearch.server);

        recursiveSearch.allGroups.add(thisGroup);
        String thisGroupDn = thisObjectsMemberships.getMemberDistinguishedName();
        recursiveSearch.allCollectedGroupDistinguishedNames.add(thisGroupDn);
    }

    /**
     * Marks new DNs seen in the same pass that returns them. A group reachable through several
     * paths, or through a membership cycle, is therefore queued once.
     */
    private Set<String> addAndGetNewContainingGroups(
            LdapGroupMembership thisObjectsMemberships, RecursiveSearchState recursiveSearch)
    {
        Set<String> newContainingGroups = new HashSet<>();
        for (String containingGroupDn : thisObjectsMemberships.getContainingGroupsDistinguishedNames())
        {
            boolean hadIt = recursiveSearch.allCollectedGroupDistinguishedNames.contains(containingGroupDn);
            if (!hadIt)
            {
                recursiveSearch.allCollectedGroupDistinguishedNames.add(containingGroupDn);
                newContainingGroups.add(containingGroupDn);
            }
        }

        return newContainingGroups;
    }

    /**
     * Defaults to true when the settings service, the system settings or the flag itself is
     * missing; only an explicit false turns referrals off.
     */
    private boolean shouldFollowReferrals()
    {
        if (settings == null)
        {
            return true;
        }
        SystemSettings sProperties = settings.getSProperties();
        if (sProperties == null)
        {
            return true;
        }
        Boolean followLdapReferrals = sProperties.getFollowLdapReferrals();
        if (followLdapReferrals == null)
        {
            return true;
        }
        return followLdapReferrals;
    }

    /**
     * Throws before any connection when no server is given. The runner is closed before the
     * results are inspected. More than one match raises IllegalStateException naming the search
     * filter, and no match yields null.
     */
    private <Entity> Entity getSingleResult(
            LdapServer ldapServer, LdapSearch<Entity> ldapSearch, String baseDn)
    {
        if (ldapServer == null)
        {
            if (log.isWarnEnabled())
            {
                log.warn("An LDAP was not provided for the requested search");
            }
            throw new IllegalArgumentException(
                    Messages.message("ldap_not_provided_for_search", new String[0]));
        }

        List<Entity> results;

        try (LdapSearchRunner<Entity> searchRunner = new LdapSearchRunner<>(ldapServer,
                secureStringService.read(ldapServer.getPassword()), 10, shouldFollowReferrals(), baseDn))
        {
            results = searchRunner.retrieveData(ldapSearch);
        }

        if (results.size() > 1)
        {
            throw new IllegalStateException(
                    "Multiple results were returned when searching with " +
                            ldapSearch.getSearchFilter() + " for single user.");
        }

        Entity result = null;
        if (!results.isEmpty())
        {
            result = results.get(0);
        }
        return result;
    }
}
