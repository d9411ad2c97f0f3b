/*
 * Flat read-only view of a saved filter together with its scoped user, LDAP group, creator and
 * updater details, computer group and remediation plan; every getter returns a boxed or String
 * type, so any of them can yield null.
 */
package com.branovia.core.filters.repositories.dto;

public interface SavedFilterRepositoryDto {
	Integer getSavedFilterId();
	String getSavedFilterName();
	String getSavedFilterDescription();
	String getSavedFilterFilter();
	String getSavedFilterType();
	String getSavedFilterStatus();
	Boolean getSavedFilterForPatching();
	Integer getScopedAppUserId();
	Integer getLdapAppUserGroupId();
	Integer getSavedFilterCreatorId();
	String getSavedFilterCreatorUsername();
	String getSavedFilterCreatorFirstName();
	String getSavedFilterCreatorLastName();
	Integer getSavedFilterUpdaterId();
	String getSavedFilterUpdaterUsername();
	String getSavedFilterUpdaterFirstName();
	String getSavedFilterUpdaterLastName();
	Integer getSavedFilterComputerGroupId();
	Integer getRemediationPlanId();
	String getRemediationPlanName();
	Integer getRemediationPlanCreatorId();

}
