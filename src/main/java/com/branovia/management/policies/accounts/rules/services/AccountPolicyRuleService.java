/*
 * Contract for account policy rules: create and update them from saved filter fields and up to
 * three account names, or update from an entity, read them, check existence, move priority,
 * delete, and look them up by credentials or saved filter ids.
 */
package com.branovia.management.policies.accounts.rules.services;

import com.branovia.management.policies.accounts.rules.dto.AccountPolicyRuleDto;
import com.branovia.model.AccountPolicyRule;
import com.branovia.model.Credentials;

import java.util.List;

public interface AccountPolicyRuleService {

	AccountPolicyRule create(String savedFilterName, String savedFilterSavedBy, String savedFilterGenerationTimePeriodFrom, String savedFilterGenerationTimePeriodTo, String savedFilterQuery, String accountName1, String accountName2, String accountName3);

	List<AccountPolicyRule> readAll();

	AccountPolicyRule readById(Long id);

	boolean readExistsByAccountName(String accountName);
	
	boolean readExistsBySavedFilterName(String accountName);

	AccountPolicyRule update(Long id, String savedFilterName, String savedFilterSavedBy, String savedFilterGenerationTimePeriodFrom, String savedFilterGenerationTimePeriodTo, String savedFilterQuery, String accountName1, String accountName2, String accountName3);

	/**
	 * Takes a whole entity instead of separate fields, unlike the overload above.
	 */
	AccountPolicyRule update(AccountPolicyRule accountPolicyRule);

	void updatePriorityUp(Long accountPolicyRuleId);

	void updatePriorityDown(Long accountPolicyRuleId);

	void delete(Long id);
	
	/**
	 * Takes a list of saved filter ids and returns DTOs, not a boolean as the name might suggest.
	 */
	List<AccountPolicyRuleDto> readExistsBySavedFilterIds(List<Long> savedFilterId);

	/**
	 * Matches a rule on both a Windows and a Linux credential.
	 */
	AccountPolicyRule readByWindowsAndLinuxCredentials(Credentials windowsCredentials, Credentials linuxCredentials);
}
