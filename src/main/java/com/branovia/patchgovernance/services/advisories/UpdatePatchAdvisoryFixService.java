/*
 * Declares access to UpdatePatchAdvisoryFix records. They can be looked up when not processed, by
 * a wrong advisory id or by update id. They can also be saved and applied, and the AdvisoryDto and
 * UpdateOrigin each one carries can be extracted.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatchAdvisoryFix;

import java.util.List;

public interface UpdatePatchAdvisoryFixService {
    List<UpdatePatchAdvisoryFix> getAllNotProcessed();

    List<UpdatePatchAdvisoryFix> getByWrongAdvisoryId(String wrongAdvisoryId);

    UpdatePatchAdvisoryFix getByUpdateId(String updateId);

    void fix(List<UpdatePatchAdvisoryFix> fixes);

    void save(List<UpdatePatchAdvisoryFix> fixes);

    AdvisoryDto extractAdvisoryDto(UpdatePatchAdvisoryFix fix);

    UpdateOrigin extractUpdateOrigin(UpdatePatchAdvisoryFix fix);
}
