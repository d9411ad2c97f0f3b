package com.branovia.management.as_package.management.services;

import com.branovia.model.EndpointVagent;

import java.util.List;

/**
 * Lifecycle of tracked vagents: keep the table in step with each discovery round, report
 * unreported ones in batches, re-report old ones, then create clean-up activities for those still
 * unfixed.
 */
public interface AsPackageManagementService {

	/**
	 * Clean up packages not reported by the latest discovery round.
	 * 
	 * @param discoveredVagents
	 */
	void removeVagentsNotInList(List<EndpointVagent> discoveredVagents);

	/**
	 * Save this discovery round vagents in the management table.
	 * Save only new ones, not already known.
	 * 
	 * @param discoveredVagents
	 * @return number of new discovered vagents
	 */
	int saveNewFromList(List<EndpointVagent> discoveredVagents);

	/**
	 * Read vagents, not yet reported.
	 * Take up to maxCount.
	 * 
	 * @param maxCount
	 * @return list of vagents to report
	 */
	List<EndpointVagent> readVagentsForReport(int maxCount);

	/**
	 * Mark this vagent has been reported for fix.
	 * 
	 * @param vagent
	 */
	void markAsReported(EndpointVagent vagent);

	/**
	 * Mark old vagents for additional reports.
	 */
	void markOldForAdditionalReport();

	/**
	 * Create activities for clean up packages that were not fixed.
	 */
	void createActivitiesForCleanUp();

}
