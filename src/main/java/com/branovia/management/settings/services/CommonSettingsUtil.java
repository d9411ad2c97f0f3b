/*
 * Declares a lookup of a user's preferred compliance type, with two string constants.
 */
package com.branovia.management.settings.services;

public interface CommonSettingsUtil {

    String REQUESTED = "requested";

    String OVERALL = "overall";

    String getPreferredComplianceType(String userId);

}
