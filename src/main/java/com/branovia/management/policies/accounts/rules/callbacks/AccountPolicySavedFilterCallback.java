package com.branovia.management.policies.accounts.rules.callbacks;

import com.branovia.core.filters.services.SavedFilterCallbackImpl;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.policies.accounts.rules.services.AccountPolicyRuleService;
import com.branovia.model.SavedFilter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;

/**
 * Account policy smart group (saved filter) callback
 */
@Component
public class AccountPolicySavedFilterCallback extends SavedFilterCallbackImpl {

		@Autowired
		private AccountPolicyRuleService service;

		/**
		 * Do not permit to delete saved filter while using it in account policy rules
		 */
		@Override
		public void onDelete(final SavedFilter filter) {
			// Base handling runs before the rule check below.
			super.onDelete(filter);
			// A null argument skips the check. Throwing aborts the delete while any account policy
			// rule still refers to this filter name.
			if (filter != null && this.service.readExistsBySavedFilterName(filter.getName())) {
				throw new AccessDeniedException(Messages.message("policy.rule.uses_saved_filter", filter.getName()));
			}
		}
}
