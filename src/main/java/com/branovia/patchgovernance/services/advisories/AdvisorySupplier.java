/*
 * A source of advisories that pushes each AdvisoryDto to a Consumer supplied by the caller,
 * instead of returning a list. It also reports its UpdateOrigin and its name, and says whether it
 * has to run.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.utils.Pair;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

public interface AdvisorySupplier {
    void getAdvisories(Consumer<AdvisoryDto> onNewAdvisory) throws IOException;

    UpdateOrigin getOrigin();

    boolean hasToRun();

    default boolean hasToReinitPackages() {
        return false;
    }

    default boolean isAdvisoryVisible() {
        return true;
    }

    String getSupplierName();

    /**
     * The default body is empty, so a supplier that doesn't override it never reports any origin
     * and uid lists.
     */
    default void onCleanObsolete(Consumer<Pair<UpdateOrigin, List<String>>> originAndUids) {

    }
}
