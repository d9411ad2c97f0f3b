package com.branovia.management.policies.accounts.rules.repositories;

import com.branovia.model.AccountPolicyRule;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * Repository of Account policy rule
 */
public interface AccountPolicyRuleRepository extends JpaRepository<AccountPolicyRule, Long> {

		/**
		 * Read all account rules ordered by priority
		 */
		List<AccountPolicyRule> findAllByOrderByPriorityAsc();

		/**
		 * Read rule by priority
		 *
		 * @param priority
		 * @return
		 */
		AccountPolicyRule findByPriority(long priority);

		/**
		 * Read all rules by priority that greater that specified
		 *
		 * @param priority
		 * @return
		 */
		List<AccountPolicyRule> findByPriorityGreaterThan(long priority);

		/**
		 * Read all rules by saved filter identifiers
		 *
		 * @param ids
		 * @return
		 */
		List<AccountPolicyRule> findAllBySavedFilter_IdIn(List<Long> ids);

		/**
		 * Read if exists rules by linux credentials account name
		 *
		 * @param name
		 * @return
		 */
		@Query("select count(r.id) from AccountPolicyRule r where r.linuxCredentials.accountName = ?1")
		long countByLinuxAccountName(String name);

		/**
		 * Read if exists rules by windows credentials account name
		 *
		 * @param name
		 * @return
		 */
		@Query("select count(r.id) from AccountPolicyRule r where r.windowsCredentials.accountName = ?1")
		long countByWindowsAccountName(String name);

		/**
		 * Read if exists rules by AWS windows credentials account name
		 *
		 * @param name
		 * @return
		 */
		@Query("select count(r.id) from AccountPolicyRule r where r.awsWindowsAdminCredentials.accountName = ?1")
		long countByAwsWindowsAdminAccountName(String name);

		/**
		 * Read if exists rules by saved filter name
		 *
		 * @param name
		 * @return
		 */
		@Query("select count(r.id) from AccountPolicyRule r where r.savedFilter.name = ?1")
		long countBySavedFilterName(String name);

		/**
		 * Read account policy rules by windows credentials identifier
		 *
		 * @param credentialsId
		 * @return
		 */
		@Query("select r from AccountPolicyRule r where r.windowsCredentials.id = ?1")
		List<AccountPolicyRule> readByWindowsCredentialsIds(Long credentialsId);

		/**
		 * Read account policy rules by linux credentials identifier
		 *
		 * @param credentialsId
		 * @return
		 */
		@Query("select r from AccountPolicyRule r where r.linuxCredentials.id = ?1")
		List<AccountPolicyRule> readByLinuxCredentialsIds(Long credentialsId);

}
