/*
 * Declares a single operation, with no arguments and no result, that updates obsolete status.
 */
package com.branovia.management.compliance.exceptions.services;

public interface ComplianceExceptionHelper {

    void updateObsoleteStatus();

}
