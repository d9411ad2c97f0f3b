package com.branovia.licence.management.service;

import com.branovia.licence.management.model.TrialRestrictionDto;
import com.branovia.licence.management.model.TrialStateDto;
import com.branovia.model.shared.exceptions.PermissionException;

/**
 * Licence and trial operations. Only doActivate declares a checked exception, PermissionException;
 * the trial checks report their outcome through a boolean or a DTO, so callers inspect the
 * returned value.
 */
public interface LicenceManagementService {

    /**
     * Used to migrate existing customers.
     */
    void migrateTrialForExistingCustomer();

    /**
     * Called on first login.
     */
    void adjustOnFirstLogin();

    /**
     * Method activates licence key with specified purchaseId.
     * @return true if activation is performed otherwise false
     */
    boolean doActivate(String purchaseId, boolean force) throws PermissionException;

    /**
     * Reads the stored licence key.
     */
    String readLicenceKey();

    /**
     * Method validates is trial expired
     */
    boolean checkIfTrialExpired();

    /**
     * returns TrialRestrictionDto telling whether actions are restricted by the trial
     */
    TrialRestrictionDto checkIfActionsRestrictedWithTrial();



    /**
     *  returns data related to trial state
     */
    TrialStateDto trialState();
}
