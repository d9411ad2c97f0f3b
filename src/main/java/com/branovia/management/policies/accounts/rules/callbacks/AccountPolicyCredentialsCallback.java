package com.branovia.management.policies.accounts.rules.callbacks;

import com.branovia.core.localization.services.Messages;
import com.branovia.management.credentials.services.CredentialsCallbackImpl;
import com.branovia.management.policies.accounts.rules.services.AccountPolicyRuleService;
import com.branovia.model.Credentials;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;

/**
 * Account policy credentials callback
 */
@Component
public class AccountPolicyCredentialsCallback extends CredentialsCallbackImpl {

		@Autowired
		private AccountPolicyRuleService service;

		/**
		 * Do not permit to delete credentials while using it in account policy rules
		 */
		@Override
		public void onDelete(final Credentials credentials) {
			// Base handling runs before the rule check below.
			super.onDelete(credentials);
			// A null argument skips the check. Throwing aborts the delete while any account policy
			// rule still refers to this account name.
			if (credentials != null && this.service.readExistsByAccountName(credentials.getAccountName())) {
				throw new AccessDeniedException(Messages.message("policy.rule.uses_credentials", credentials.getAccountName()));
			}
		}
}
