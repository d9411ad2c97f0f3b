/*
 * Declares a single lookup that returns the list of policy rules matching one saved filter.
 */
package com.branovia.core.policy.services;

import com.branovia.model.PolicyRule;
import com.branovia.model.SavedFilter;

import java.util.List;

public interface PolicyRuleReaderService {

    List<PolicyRule> readBySavedFilterNotSecured(SavedFilter savedFilter);

}
