package com.branovia.management.policies.accounts.rules.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.credentials.services.CredentialsService;
import com.branovia.management.policies.accounts.rules.dto.AccountPolicyRuleDto;
import com.branovia.management.policies.accounts.rules.repositories.AccountPolicyRuleRepository;
import com.branovia.model.AccountPolicyRule;
import com.branovia.model.Credentials;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.PushAccountType;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.orm.jpa.JpaSystemException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Account policy rule service implementation
 *
 */
@Service
public class AccountPolicyRuleServiceImpl implements AccountPolicyRuleService {

    /**
     * Serializes every write made through this instance, so priority reads (count, neighbour
     * lookup) and the writes based on them do not interleave with another write here.
     */
    private final Lock lock = new ReentrantLock();
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AccountPolicyRuleRepository repository;
    @Autowired
    @Lazy
    private SavedFilterService savedFilterService;
    @Autowired
    @Lazy
    private CredentialsService credentialsService;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private TimeService timeService;
    @Autowired
    private LogService logService;


    @PreAuthorize("hasAuthority('ASSIGN_GLOBAL_ACCOUNTS')")
    @Transactional
    public AccountPolicyRule create(String savedFilterName, String linuxAccountName, String windowsAccountName,
                                    String awsWindowsAdminAccountName, String solarisAccountName, String aixAccountName, String macAccountName, String comment) {
        this.lock.lock();
        try {
            AccountPolicyRule rule = new AccountPolicyRule();
            // Throws before anything is saved if no account is given or a name does not resolve.
            verifyAndSetRuleProperties(rule, savedFilterName, linuxAccountName, windowsAccountName, awsWindowsAdminAccountName, solarisAccountName, aixAccountName, macAccountName, comment);
            // set new rule priority as last
            rule.setPriority(resolveLastPriority());
            // save
            rule = this.repository.saveAndFlush(rule);

            logAccountRuleAuditEvent("Account policy rule was created", rule);
            // log
            if (this.logger.isInfoEnabled()) {
                this.logger.info("Account policy rule was created on '{}' with accounts: '{}', '{}', '{}' and '{}'", savedFilterName, linuxAccountName, windowsAccountName, awsWindowsAdminAccountName, solarisAccountName);
            }
            return rule;
        } catch (JpaSystemException ex) {
            // saveAndFlush forces the insert inside this try, so a persistence failure lands here.
            // Any JpaSystemException is reported as a duplicate smart group.
            this.logger.error(String.format("Failed to create account rule on saved filter '%s'", savedFilterName), ex);
            throw new IllegalArgumentException(Messages.message("policy.rule.account.err.smartgroup.duplication", savedFilterName));
        } finally {
            unlockAfterCompletion();
        }
    }

    /**
     * Releases the lock once the surrounding transaction has completed, or at once without one.
     */
    private void unlockAfterCompletion() {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCompletion(int status) {
                    AccountPolicyRuleServiceImpl.this.lock.unlock();
                }
            });
        } else {
            this.lock.unlock();
        }
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<AccountPolicyRule> readAll() {
        // Priority 0 comes first. Create and delete keep priorities at 0..n-1.
        return this.repository.findAllByOrderByPriorityAsc();
    }

    @PermitAll
    @Transactional(readOnly = true)
    public AccountPolicyRule readById(Long id) {
        // Null when no rule has this id.
        return this.repository.findById(id).orElse(null);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public boolean readExistsByAccountName(final String accountName) {
        // True as soon as one check succeeds; the later queries are then skipped.
        return this.repository.countByLinuxAccountName(accountName) > 0
                || this.repository.countByWindowsAccountName(accountName) > 0
                || this.repository.countByAwsWindowsAdminAccountName(accountName) > 0
                || this.repository.findAll().stream().anyMatch(r -> usesAccount(r.getSolarisCredentials(), accountName)
                        || usesAccount(r.getAixCredentials(), accountName) || usesAccount(r.getMacCredentials(), accountName));
    }

    private boolean usesAccount(final Credentials creds, final String accountName) {
        return creds != null && Objects.equals(creds.getAccountName(), accountName);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public boolean readExistsBySavedFilterName(final String filterName) {
        return this.repository.countBySavedFilterName(filterName) > 0;
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<AccountPolicyRuleDto> readExistsBySavedFilterIds(final List<Long> filterNameIds) {
        List<AccountPolicyRule> rules = this.repository.findAllBySavedFilter_IdIn(filterNameIds);
        // Rules were found by saved filter id, so each one has a saved filter here.
        return rules.stream().map(r -> {
            AccountPolicyRuleDto dto = new AccountPolicyRuleDto().setId(r.getId());
            dto.setSavedFilterId(r.getSavedFilter().getId());
            addCredential(dto, r.getAixCredentials());
            addCredential(dto, r.getLinuxCredentials());
            addCredential(dto, r.getSolarisCredentials());
            addCredential(dto, r.getWindowsCredentials());
            addCredential(dto, r.getAwsWindowsAdminCredentials());
            addCredential(dto, r.getMacCredentials());
            return dto;
        }).collect(Collectors.toList());
    }

    /**
     * An empty credential slot adds nothing. Each entry is keyed by the account type name.
     */
    private void addCredential(final AccountPolicyRuleDto dto, final Credentials creds) {
        if (creds != null) {
            dto.addCredential(creds.getAccountType().name(), creds.getAccountName());
        }
    }

    @PermitAll
    @Transactional(readOnly = true)
    public AccountPolicyRule readByWindowsAndLinuxCredentials(final Credentials windowsCreds, final Credentials linuxCreds) {
        List<AccountPolicyRule> rules;
        // Windows credentials pick the candidate query when given. Linux credentials are used only
        // when there are no Windows ones.
        if (windowsCreds != null) {
            rules = this.repository.readByWindowsCredentialsIds(windowsCreds.getId());
        } else if (linuxCreds != null) {
            rules = this.repository.readByLinuxCredentialsIds(linuxCreds.getId());
        } else {
            return null;
        }

        // Both slots must match exactly. A null argument requires that slot of the rule to be
        // empty, so a rule with Windows and Linux accounts does not match a Windows-only lookup.
        rules = rules.stream().filter(rule -> {
            boolean winEquals = windowsCreds == null ? rule.getWindowsCredentials() == null : Objects.equals(windowsCreds.getId(), rule.getWindowsCredentials().getId());
            boolean linEquals = linuxCreds == null ? rule.getLinuxCredentials() == null
                    : rule.getLinuxCredentials() != null && Objects.equals(linuxCreds.getId(), rule.getLinuxCredentials().getId());
            return winEquals && linEquals;
        }).collect(Collectors.toList());

        // More than one rule for the same pair is an inconsistent state.
        if (rules.size() > 1) {
            throw new IllegalStateException(Messages.message("policy.rule.account.err.too.much.rules"));
        }
        // Null when no rule matches or both arguments are null.
        return rules.size() > 0 ? rules.get(0) : null;
    }

    @PreAuthorize("hasAuthority('ASSIGN_GLOBAL_ACCOUNTS')")
    @Transactional
    public AccountPolicyRule update(Long ruleId, String savedFilterName, String linuxAccountName,
                                    String windowsAccountName, String awsWindowsAdminAccountName, String solarisAccountName, String aixAccountName, String macAccountName, String comment) {
        this.lock.lock();
        try {
            AccountPolicyRule rule = this.repository.findById(ruleId).orElse(null);
            // Validate.notNull throws IllegalArgumentException with the unknown-id message.
            Validate.notNull(rule, Messages.message("policy.rule.account.err.id.unknown", String.valueOf(ruleId)));
            // The rule is a managed entity, so these setters are the update and no save call is
            // needed. An empty name clears its slot.
            verifyAndSetRuleProperties(rule, savedFilterName, linuxAccountName, windowsAccountName, awsWindowsAdminAccountName, solarisAccountName, aixAccountName, macAccountName, comment);
            // Flush inside the try so a persistence failure becomes the duplication message below
            // rather than surfacing at commit.
            this.repository.flush();

            logAccountRuleAuditEvent("Account policy rule was updated", rule);

            if (this.logger.isDebugEnabled()) {
                this.logger.debug("Account policy rule is updated on '{}' with accounts: '{}', '{}', '{}', {} and '{}'", savedFilterName, linuxAccountName, windowsAccountName, awsWindowsAdminAccountName, solarisAccountName, aixAccountName);
            }
            return rule;
        } catch (JpaSystemException ex) {
            throw new IllegalArgumentException(Messages.message("policy.rule.account.err.smartgroup.duplication", savedFilterName));
        } finally {
            this.lock.unlock();
        }
    }

    @PreAuthorize("hasAuthority('ASSIGN_GLOBAL_ACCOUNTS')")
    @Transactional
    public AccountPolicyRule update(AccountPolicyRule rule) {
        // Only names are passed on and resolved again; the credential objects on the argument are
        // not used directly. The argument's priority is ignored, and its saved filter must be set.
        String windowsAccountName = rule.getWindowsCredentials() == null ? null : rule.getWindowsCredentials().getAccountName();
        String linuxAccountName = rule.getLinuxCredentials() == null ? null : rule.getLinuxCredentials().getAccountName();
        String awsAccountName = rule.getAwsWindowsAdminCredentials() == null ? null : rule.getAwsWindowsAdminCredentials().getAccountName();
        String solarisAccountName = rule.getSolarisCredentials() == null ? null : rule.getSolarisCredentials().getAccountName();
        String aixAccountName = rule.getAixCredentials() == null ? null : rule.getAixCredentials().getAccountName();
        String macAccountName = rule.getMacCredentials() == null ? null : rule.getMacCredentials().getAccountName();
        return update(rule.getId(), rule.getSavedFilter().getName(), linuxAccountName, windowsAccountName, awsAccountName, solarisAccountName, aixAccountName, macAccountName, rule.getComment());
    }

    @PreAuthorize("hasAuthority('ASSIGN_GLOBAL_ACCOUNTS')")
    @Transactional
    public void updatePriorityUp(Long ruleId) {
        this.lock.lock();
        try {
            AccountPolicyRule rule = this.repository.findById(ruleId).orElse(null);
            Validate.notNull(rule, Messages.message("policy.rule.account.err.id.unknown", String.valueOf(ruleId)));

            // Priorities are unique, so there is at most one neighbour. At priority 0 there is
            // none: nothing swaps, but the audit event is still written.
            AccountPolicyRule higherRule = this.repository.findByPriority(rule.getPriority() - 1);
            if (higherRule != null) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("Increase priority of policy account rule on '{}'", rule.getSavedFilter().getName());
                }
                // There is no save call. Both rules are managed, so the swapped priorities are
                // written when the transaction flushes.
                swapPriorities(higherRule, rule);
            }
            logAccountRuleAuditEvent("Account policy rule priority was increased", rule);
        } finally {
            unlockAfterCompletion();
        }
    }

    @PreAuthorize("hasAuthority('ASSIGN_GLOBAL_ACCOUNTS')")
    @Transactional
    public void updatePriorityDown(Long ruleId) {
        this.lock.lock();
        try {
            AccountPolicyRule rule = this.repository.findById(ruleId).orElse(null);
            Validate.notNull(rule, Messages.message("policy.rule.account.err.id.unknown", String.valueOf(ruleId)));

            // At the last priority there is no rule below. Nothing swaps, but the audit event is
            // still written.
            AccountPolicyRule lowerRule = this.repository.findByPriority(rule.getPriority() + 1);
            if (lowerRule != null) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("Decrease priority of policy account rule on '{}'", rule.getSavedFilter().getName());
                }
                swapPriorities(lowerRule, rule);
            }
            logAccountRuleAuditEvent("Account policy rule priority was decreased", rule);
        } finally {
            unlockAfterCompletion();
        }
    }

    @PreAuthorize("hasAuthority('ASSIGN_GLOBAL_ACCOUNTS')")
    @Transactional
    public void delete(Long ruleId) {
        this.lock.lock();
        try {
            AccountPolicyRule ruleToDelete = this.repository.findById(ruleId).orElse(null);
            Validate.notNull(ruleToDelete, Messages.message("policy.rule.account.err.id.unknown", String.valueOf(ruleId)));
            // log
            if (this.logger.isInfoEnabled()) {
                this.logger.info("Delete account policy rule by on '{}' (ID:{})", ruleToDelete.getSavedFilter().getName(), ruleId);
            }
            // delete rule
            this.repository.delete(ruleToDelete);
            // The removed entity still holds its fields, so the audit details are taken from it.
            logAccountRuleAuditEvent("Account policy rule was deleted", ruleToDelete);
            // reorder priorities
            for (AccountPolicyRule rule : this.repository.findByPriorityGreaterThan(ruleToDelete.getPriority())) {
                // Close the gap to keep priorities at 0..n-1. Deleting priority 1 of 0,1,2,3 moves
                // 2 and 3 to 1 and 2.
                rule.setPriority(rule.getPriority() - 1);
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("account policy rule on '{}' set priority to {}", rule.getSavedFilter().getName(), rule.getPriority());
                }
            }
            // Writes the deletion and the shifted priorities before the lock is released.
            this.repository.flush();
        } finally {
            unlockAfterCompletion();
        }
    }

    private void verifyAndSetRuleProperties(AccountPolicyRule rule, String savedFilterName, String linuxAccountName, String windowsAccountName, String awsWindowsAdminAccountName, String solarisAccountName,
                                            String aixAccountName, String macAccountName, String comment) {
        // Verify accounts
        if (StringUtils.isEmpty(linuxAccountName) && StringUtils.isEmpty(windowsAccountName) && StringUtils.isEmpty(awsWindowsAdminAccountName)
                && StringUtils.isEmpty(aixAccountName) && StringUtils.isEmpty(macAccountName) && StringUtils.isEmpty(solarisAccountName)) {
            // Null and empty both count as missing, and at least one of the six names is required.
            // This check runs before any setter, so the rule is untouched when it fails.
            throw new IllegalArgumentException(Messages.message("policy.rule.account.err.account.missing"));
        }
        // Resolve saved filter
        rule.setSavedFilter(resolveSavedFilter(savedFilterName));
        // Resolve accounts
        rule.setLinuxCredentials(resolveLinuxCredentials(linuxAccountName));
        // A failed lookup throws part way, after the earlier setters have run. The runtime
        // exception rolls back the surrounding transaction.
        rule.setWindowsCredentials(resolveWindowsCredentials(windowsAccountName));
        rule.setAwsWindowsAdminCredentials(resolveAwsWindowsAdminCredentials(awsWindowsAdminAccountName));
        rule.setSolarisCredentials(resolveSolarisCredentials(solarisAccountName));
        rule.setAixCredentials(resolveAixCredentials(aixAccountName));
        rule.setMacCredentials(resolveMacCredentials(macAccountName));
        // Set additional parameters
        rule.setComment(comment);
        // The modify user and date are stamped on every create and update.
        rule.setModifyUser(this.authorizationService.readLoggedInUser());
        rule.setModifyDate(this.timeService.readCurrentDate());
    }

    /**
     * Resolve saved filter by name
     *
     * @param name saved filter name
     * @return result
     */
    private SavedFilter resolveSavedFilter(String name) {
        // Only global saved filters are eligible. Matching is exact and case sensitive, the first
        // match wins, and a null name never matches.
        Collection<SavedFilter> globalSavedFilters = this.savedFilterService.readGlobal();
        for (SavedFilter savedFilter : globalSavedFilters) {
            if (savedFilter.getName().equals(name)) {
                return savedFilter;
            }
        }
        throw new IllegalArgumentException(Messages.message("policy.rule.account.err.smartgroup", name));
    }

    /**
     * Resolve linux credentials
     *
     * @param accountName linux credentials account name
     * @return linux credentials
     */
    private Credentials resolveLinuxCredentials(String accountName) {
        return resolveCredentials(accountName, PushAccountType.LINUX, "policy.rule.account.err.account.linux");
    }

    /**
     * Resolve windows credentials
     *
     * @param accountName windows credentials account name
     * @return windows credentials
     */
    private Credentials resolveWindowsCredentials(String accountName) {
        return resolveCredentials(accountName, PushAccountType.WINDOWS, "policy.rule.account.err.account.windows");
    }

    /**
     * Resolve windows (Amazon) credentials
     *
     * @param accountName amazon credentials account name
     * @return amazon credentials
     */
    private Credentials resolveAwsWindowsAdminCredentials(String accountName) {
        return resolveCredentials(accountName, PushAccountType.AWS_WINDOWS_ADMIN, "policy.rule.account.err.account.awsWindowsAdmin");
    }

    /**
     * Resolve Solaris credentials
     *
     * @param accountName solaris credentials account name
     * @return solaris credentials
     */
    private Credentials resolveSolarisCredentials(String accountName) {
        return resolveCredentials(accountName, PushAccountType.SOLARIS, "policy.rule.account.err.account.solaris");
    }

    /**
     * Resolve AIX credentials
     *
     * @param accountName AIX credentials account name
     * @return AIX credentials
     */
    private Credentials resolveAixCredentials(String accountName) {
        return resolveCredentials(accountName, PushAccountType.AIX, "policy.rule.account.err.account.aix");
    }

    /**
     * Resolve Mac credentials
     *
     * @param accountName Mac credentials account name
     * @return Mac credentials
     */
    private Credentials resolveMacCredentials(String accountName) {
        return resolveCredentials(accountName, PushAccountType.MAC, "policy.rule.account.err.account.mac");
    }

    /**
     * Resolve credentials by type
     *
     * @param accountName  credentials account name
     * @param accountType  account type
     * @param errorMessage key of the error message
     * @return credentials
     */
    private Credentials resolveCredentials(String accountName, PushAccountType accountType, String errorMessage) {
        // Null or empty leaves the slot empty rather than raising an error.
        if (StringUtils.isNotEmpty(accountName)) {
            Credentials credentials = this.credentialsService.readPublicByName(accountName);
            Validate.notNull(credentials, Messages.message(errorMessage, accountName));
            // An account of another type fails with the same message as a missing one, e.g. a
            // Windows account given as the Linux account.
            Validate.isTrue(credentials.getAccountType() == accountType, Messages.message(errorMessage, accountName));
            return credentials;
        }
        return null;
    }

    /**
     * Resolve last priority
     *
     * @return result
     */
    private long resolveLastPriority() {
        // Priorities are 0-based and contiguous, so the row count is the next free value. With
        // rules at 0, 1 and 2, the count 3 puts the new rule last. Called under the lock so two
        // creates here cannot get the same value.
        return this.repository.count();
    }

    /**
     * Swap priorities between rules
     *
     * @param higherRule higher rule
     * @param lowerRule  lower rule
     */
    private void swapPriorities(AccountPolicyRule higherRule, AccountPolicyRule lowerRule) {
        // Holds the first value before it is overwritten.
        long high = higherRule.getPriority();
        higherRule.setPriority(lowerRule.getPriority());
        lowerRule.setPriority(high);
    }

    private void logAccountRuleAuditEvent(final String action, final AccountPolicyRule rule) {
        if (rule != null) {
            // A missing saved filter or account is written as N/A. A null rule writes no audit
            // event.
            final String DEFAULT_VALUE = "N/A";
            final String savedFilterName = rule.getSavedFilter() != null ? rule.getSavedFilter().getName() : DEFAULT_VALUE;
            final String linuxAccountName = rule.getLinuxCredentials() != null ? rule.getLinuxCredentials().getAccountName() : DEFAULT_VALUE;
            final String windowsAccountName = rule.getWindowsCredentials() != null ? rule.getWindowsCredentials().getAccountName() : DEFAULT_VALUE;
            final String solarisAccountName = rule.getSolarisCredentials() != null ? rule.getSolarisCredentials().getAccountName() : DEFAULT_VALUE;
            final String aixAccountName = rule.getAixCredentials() != null ? rule.getAixCredentials().getAccountName() : DEFAULT_VALUE;
            final String macAccountName = rule.getMacCredentials() != null ? rule.getMacCredentials().getAccountName() : DEFAULT_VALUE;

            String description = String.format("%s for smart group '%s'", action, savedFilterName);
            String details = String.format("%s for smart group: '%s' with accounts: '%s', '%s', '%s', '%s' and '%s'",
                    action, savedFilterName, linuxAccountName, windowsAccountName, solarisAccountName, aixAccountName, macAccountName);
            this.logService.auditByLoggedInUser(description, details);
        }
    }
}
