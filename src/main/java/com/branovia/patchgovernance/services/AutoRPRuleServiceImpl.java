/*
 * Stores and checks auto remediation-plan rules through the JPA EntityManager. Writes look up the
 * stored rule and check the current user against it through canManage, which reads the user from
 * the Spring Security context. They then reject blank or duplicate names and run disableIfNotValid
 * before persist or merge, so an enabled rule is never saved without a valid filter and a
 * workflow. Reads pair each rule with that same manage check, while saveUnconditionally and the
 * finders skip user checks entirely.
 */
package com.branovia.patchgovernance.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.management.patch.workflow.management.api.dtos.UsedByAutoRPRuleDto;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.model.AppUser;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.AutoRPRule;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.utils.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import com.branovia.vmanage.server.service.UserDetailsWithApiKeyAsPasswordService;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Auto remediation-plan rules: a patch filter, workflows and a schedule from which plans are made.
 * Admins, the system user and a rule's creator manage it; other users see it read-only. A rule
 * whose patch filter is missing or invalid, or that has no workflow, is kept disabled.
 */
@Service
public class AutoRPRuleServiceImpl implements AutoRPRuleService {

    @PersistenceContext
    private EntityManager em;
    /**
     * ObjectProvider resolves AuthorizationService when getObject is called, not at injection
     * time.
     */
    @Autowired
    private ObjectProvider<AuthorizationService> authorizationService;
    @Autowired
    private SystemUserService systemUserService;

    @Override
    @Transactional
    public AutoRPRule create(AutoRPRule autoRPRule) throws PermissionException {
        AppUser user = loggedInUser();
        if (user == null) {
            throw new PermissionException("RBAC: no user may create the auto remediation plan rule");
        }
        // Clearing the id makes persist always insert a new row, even when the caller sent an id,
        // and makes validateName treat every rule with the same name as a conflict.
        autoRPRule.setId(null);
        validateName(autoRPRule);
        autoRPRule.setCreatedBy(user).setModifiedBy(user);
        disableIfNotValid(autoRPRule);
        em.persist(autoRPRule);
        return autoRPRule;
    }

    @Override
    @Transactional
    public AutoRPRule update(AutoRPRule autoRPRule) throws PermissionException {
        // The permission check runs against the stored rule's creator, and createdBy is never
        // copied from the input, so the caller cannot take over a rule by sending a different
        // creator.
        AutoRPRule persisted = autoRPRule.getId() == null ? null : em.find(AutoRPRule.class, autoRPRule.getId());
        if (persisted == null) {
            throw new IllegalArgumentException("Auto remediation plan rule not found: " + autoRPRule.getId());
        }
        verifyCanManage(persisted);
        // validateName gets the incoming rule, whose id equals the stored one, so keeping the
        // current name passes and only another rule's name is rejected.
        validateName(autoRPRule);
        persisted.setName(autoRPRule.getName())
                .setPatchFilter(autoRPRule.getPatchFilter())
                .setEnabled(autoRPRule.getEnabled())
                .setScheduleEntry(autoRPRule.getScheduleEntry())
                .setCreateNow(autoRPRule.getCreateNow())
                .setAutoActivate(autoRPRule.getAutoActivate())
                .setSlaEndPeriodDays(autoRPRule.getSlaEndPeriodDays())
                .setWorkFlows(autoRPRule.getWorkFlows())
                .setEmergency(autoRPRule.getEmergency())
                .setMaintenanceWindowId(autoRPRule.getMaintenanceWindowId())
                .setItsmTemplateSysId(autoRPRule.getItsmTemplateSysId())
                .setNotification(autoRPRule.getNotification())
                .setModifiedBy(loggedInUser());
        // Validity is checked after the copy, so a request that enables a rule without workflows
        // is saved disabled instead of failing.
        disableIfNotValid(persisted);
        return em.merge(persisted);
    }

    @Override
    @Transactional(readOnly = true)
    public Pair<List<AutoRPRule>, List<Boolean>> readAllScopedSorted() throws PermissionException {
        AppUser user = loggedInUser();
        if (user == null) {
            throw new PermissionException("RBAC: no user may read the auto remediation plan rules");
        }
        // Sorted case-insensitively by name, with id breaking ties between equal names; no rule is
        // filtered out by user.
        List<AutoRPRule> rules = em.createQuery("select r from AutoRPRule r order by lower(r.name), r.id", AutoRPRule.class)
                .getResultList();
        // canManage is evaluated once per rule, so the flag list has the same size and order as
        // the rule list.
        List<Boolean> canManage = rules.stream().map(r -> canManage(r, user)).collect(Collectors.toList());
        return new Pair<>(rules, canManage);
    }

    @Override
    @Transactional(readOnly = true)
    public AutoRPRule read(Long id) {
        // No permission check: any caller may read a rule by id, and a null or unknown id gives
        // null.
        return id == null ? null : em.find(AutoRPRule.class, id);
    }

    @Override
    @Transactional
    public void delete(AutoRPRule rule) throws PermissionException {
        // A rule that is not stored (null or unknown id) is silently ignored, with no permission
        // error.
        AutoRPRule persisted = rule.getId() == null ? null : em.find(AutoRPRule.class, rule.getId());
        if (persisted == null) {
            return;
        }
        verifyCanManage(persisted);
        // plans made by the rule stay; they only lose the link to it
        em.createQuery("update RemediationPlan p set p.autoRPRule = null where p.autoRPRule = ?1")
                .setParameter(1, persisted)
                .executeUpdate();
        // The filter side of the link is dropped through removeAutoRPRule before the rule itself
        // is removed.
        PatchFilter filter = persisted.getPatchFilter();
        if (filter != null) {
            filter.removeAutoRPRule(persisted);
        }
        em.remove(persisted);
    }

    @Override
    @Transactional
    public void validateAndUpdateAll(List<AutoRPRule> autoRPRules) throws PermissionException {
        // A null list does nothing; rules without a stored match are skipped. The first rule the
        // user may not manage throws and ends the loop.
        if (autoRPRules == null) {
            return;
        }
        for (AutoRPRule rule : autoRPRules) {
            AutoRPRule persisted = rule.getId() == null ? null : em.find(AutoRPRule.class, rule.getId());
            if (persisted == null) {
                continue;
            }
            verifyCanManage(persisted);
            // The stored rule is managed, so disabling it is written at commit; the caller's copy
            // is set to disabled as well, so the caller sees the result.
            if (disableIfNotValid(persisted)) {
                rule.setEnabled(Boolean.FALSE);
            }
        }
    }

    @Override
    @Transactional
    public AutoRPRule saveUnconditionally(AutoRPRule autoRPRule) {
        // Skips the user, name, permission and validity checks: a null id inserts, any other id
        // merges.
        if (autoRPRule.getId() == null) {
            em.persist(autoRPRule);
            return autoRPRule;
        }
        return em.merge(autoRPRule);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AutoRPRule> findAllByScheduleEntryIn(Collection<ScheduleEntry> scheduleEntries) {
        // A null or empty collection returns an empty list without querying.
        if (scheduleEntries == null || scheduleEntries.isEmpty()) {
            return new ArrayList<>();
        }
        return em.createQuery("select r from AutoRPRule r where r.scheduleEntry in ?1", AutoRPRule.class)
                .setParameter(1, scheduleEntries)
                .getResultList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<UsedByAutoRPRuleDto> findAllByWorkflow(Long workflowId) {
        // distinct keeps one result per rule although the query joins over its workflows.
        return em.createQuery("select distinct r from AutoRPRule r join r.workFlows w where w.id = ?1", AutoRPRule.class)
                .setParameter(1, workflowId)
                .getResultList()
                .stream()
                .map(r -> new UsedByAutoRPRuleDto().setId(r.getId()).setName(r.getName()))
                .collect(Collectors.toList());
    }

    /** Turns an enabled rule off when its patch filter is missing or invalid or it has no workflow; true when it did. */
    private boolean disableIfNotValid(AutoRPRule rule) {
        // Only an enabled rule is changed: false or null leaves it as is and returns false. For
        // example, an enabled rule with a valid filter but an empty workflow list is set to false
        // and returns true.
        if (!Boolean.TRUE.equals(rule.getEnabled())) {
            return false;
        }
        boolean valid = rule.getPatchFilter() != null && rule.getPatchFilter().isValid()
                && rule.getWorkFlows() != null && !rule.getWorkFlows().isEmpty();
        if (!valid) {
            rule.setEnabled(Boolean.FALSE);
            return true;
        }
        return false;
    }

    /**
     * The name must not be blank and must not belong to another rule; the match is exact, so names
     * differing only in case both pass.
     */
    private void validateName(AutoRPRule rule) {
        if (StringUtils.isBlank(rule.getName())) {
            throw new IllegalArgumentException("Auto remediation plan rule name is empty");
        }
        List<AutoRPRule> sameName = em.createQuery("select r from AutoRPRule r where r.name = ?1", AutoRPRule.class)
                .setParameter(1, rule.getName())
                .getResultList();
        if (sameName.stream().anyMatch(r -> !Objects.equals(r.getId(), rule.getId()))) {
            throw new IllegalArgumentException("Auto remediation plan rule '" + rule.getName() + "' already exists");
        }
    }

    private void verifyCanManage(AutoRPRule rule) throws PermissionException {
        if (!canManage(rule, loggedInUser())) {
            throw new PermissionException("RBAC: auto remediation plan rule '" + rule.getName() + "' is forbidden to change");
        }
    }

    /**
     * A null user manages nothing. Admins and the system user manage every rule, and anyone else
     * only rules whose creator has the same id; a rule with no creator is left to admins and the
     * system user.
     */
    private boolean canManage(AutoRPRule rule, AppUser user) {
        if (user == null) {
            return false;
        }
        if (isAdmin(user) || user.equals(systemUserService.readSystemUser())) {
            return true;
        }
        AppUser creator = rule.getCreatedBy();
        return creator != null && Objects.equals(creator.getId(), user.getId());
    }

    /**
     * No authentication, or a principal that is neither an AppUser nor an API-key user, gives
     * null, which create and readAllScopedSorted turn into a PermissionException. Otherwise the
     * user is read through the authorization service, not taken from the principal.
     */
    private AppUser loggedInUser() {
        Authentication current = SecurityContextHolder.getContext().getAuthentication();
        if (current == null || !(current.getPrincipal() instanceof AppUser
                || current.getPrincipal() instanceof UserDetailsWithApiKeyAsPasswordService.ApiAccessUserDetails)) {
            return null;
        }
        return authorizationService.getObject().readLoggedInUser();
    }

    private boolean isAdmin(AppUser user) {
        return authorizationService.getObject().isAdmin(user);
    }
}
