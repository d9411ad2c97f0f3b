/*
 * Declares string helpers that build a title from two ids and pull parts out of a given value.
 * extractTime also takes the caller's Logger.
 */
package com.branovia.patchgovernance.services.advisories;

import org.slf4j.Logger;

public interface AixAdvisoryHelper {
    String buildTitle(String importId, String advisoryId);

    String extractTlSp(String value);

    String extractCategory(String value);

    String extractReadableOs(String value);

    String extractTl(String value);

    String extractTime(String value, Logger log);

    String getOsTlSp(String value);

    String extractPureUid(String uid);
}
