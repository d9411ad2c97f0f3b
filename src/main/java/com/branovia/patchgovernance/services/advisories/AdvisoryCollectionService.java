/*
 * Declares one operation that stores an AdvisoryDto with its UpdateOrigin, steered by three
 * boolean flags.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.entities.UpdateOrigin;

public interface AdvisoryCollectionService {
    void saveAdvisoryFromDto(AdvisoryDto advisory, UpdateOrigin origin, boolean newAdv, boolean fixProcessed, boolean needAttach);
}
