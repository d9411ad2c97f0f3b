/*
 * Declares four checks for implementations to provide: one returns a File, one a boolean, and two
 * return nothing.
 */
package com.branovia.core.agents.utils;

import java.io.File;

public interface VaiValidationUtil {

    void validateVaiIsNotAVlink(String vaiPath);

    File createAndValidateVaiDoesNotExists(String vaiPath);

    void validateIsPermittedForUser(String vaiPath);

    boolean checkToolExists(String toolName);
}
