/*
 * Read-only lookup of the policy rules attached to one saved filter, open to any caller through
 * @PermitAll and with no per-rule permission check, passing straight to the repository.
 */
package com.branovia.core.policy.services;

import com.branovia.core.policy.repositories.PolicyRuleRepository;
import com.branovia.model.PolicyRule;
import com.branovia.model.SavedFilter;

import java.util.List;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PolicyRuleReaderServiceImpl implements PolicyRuleReaderService {

    @Autowired
    private PolicyRuleRepository repository;
    @PermitAll @Transactional(readOnly = true) @Override
    public List<PolicyRule> readBySavedFilterNotSecured(SavedFilter savedFilter) {
        return repository.findBySavedFilter(savedFilter);
    }
}
