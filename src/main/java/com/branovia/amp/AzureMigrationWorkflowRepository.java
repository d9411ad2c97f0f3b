/*
 * Workflow queries and bulk updates for the Azure device-auth and popup interaction state. Each
 * modifying query returns the number of rows changed. Each also clears the persistence context, so
 * entities loaded earlier in the session are not read stale afterwards.
 */
package com.branovia.amp;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface AzureMigrationWorkflowRepository extends JpaRepository<AzureMigrationWorkflow, Long> {

	@Query("SELECT wf FROM AzureMigrationWorkflow wf WHERE wf.azureAuthStatus = ?1")
	List<AzureMigrationWorkflow> findByAzureAuthPollingStatus(AzureDeviceAuthStatus pending);

	/**
	 * DISTINCT removes the repeated workflows that the fetch join yields once per project.
	 */
	@Query("SELECT DISTINCT wf FROM AzureMigrationWorkflow wf LEFT JOIN FETCH wf.allProjects")
	List<AzureMigrationWorkflow> findAllAndFetchProjectsEagerly();

	/**
	 * Resets the loading flag on every workflow that currently has it set.
	 */
	@Modifying(clearAutomatically = true)
	@Query("UPDATE AzureMigrationWorkflow wf SET wf.loadingProjectsNow = false where wf.loadingProjectsNow = true")
	int clearProjectLoadState();


	/**
	 * Updates only when the stored interaction id is null or different, so repeating a call with
	 * the same id returns 0.
	 */
	@Modifying(clearAutomatically = true)
	@Query("UPDATE AzureMigrationWorkflow wf " +
			" SET wf.authCodeProcessStatus = ?4, wf.popupInteractionId = ?2, wf.pendingPopupSince = ?3 " +
	        " WHERE wf.id = ?1 " +
			" AND (wf.popupInteractionId IS NULL OR wf.popupInteractionId != ?2)")
	int setPopupInteractionExpected(long workflowId, String popupInteractionId, Date now,
			AzureAuthCodeProcessStatus authCodeProcessStatus);


	/**
	 * Matches only when a non-empty user code is stored, while the cancel query below matches null
	 * or empty. For an existing workflow exactly one of the two changes a row, and both clear the
	 * pending time.
	 */
	@Modifying(clearAutomatically = true)
	@Query("UPDATE AzureMigrationWorkflow wf SET "
			+ " wf.authCodeProcessStatus = ?3, "
			+ " wf.popupInteractionId = ?2, "
			+ " wf.pendingPopupSince = NULL "
			+ " WHERE wf.id = ?1 and LENGTH(wf.azureAuthUserCode)>0")
	int setPopupInteractionAcknowledgedIfCodeAvailable(long workflowId, String popupUniqueId,
			AzureAuthCodeProcessStatus authCodeStatus);


	@Modifying(clearAutomatically = true)
	@Query("UPDATE AzureMigrationWorkflow wf SET "
			+ " wf.authCodeProcessStatus = ?3, "
			+ " wf.popupInteractionId = ?2, "
			+ " wf.pendingPopupSince = NULL "
			+ " WHERE wf.id = ?1 and (wf.azureAuthUserCode IS NULL OR LENGTH(wf.azureAuthUserCode) = 0)")
	int setPopupInteractionCanceledIfCodeNotAvailable(long workflowId, String popupUniqueId,
			AzureAuthCodeProcessStatus authCodeStatus);


}
