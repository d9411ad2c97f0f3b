package com.branovia.licence.management.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Information about trial restrictions.
 *
 */
@Data
@Accessors(chain = true)
public class TrialRestrictionDto {

    /**
     * True if there is date until limitation. Otherwise - no date until restriction, eg. enterprise, full, etc.
     * licence.
     */
    private boolean dateUntilLimitation;
    /**
     * True if there is a limitation for maximal count of endpoints. Otherwise - no max endpoints count restriction, eg.
     * enterprise, full, etc. licence.
     */
    private boolean epCountLimitation;
    /**
     * Max endpoints count allowed according to licence.
     */
    private int maxEps;
    /**
     * Current Managed endpoints count installed.
     */
    private int managedEps;

    /**
     * Either flag alone restricts. maxEps and managedEps are not compared here, so a count limit
     * counts even when managedEps is below maxEps.
     */
    public boolean isRestricted() {
        return dateUntilLimitation || epCountLimitation;
    }
}
