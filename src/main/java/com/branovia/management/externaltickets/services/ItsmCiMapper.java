package com.branovia.management.externaltickets.services;

import java.io.IOException;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * Lookups declare IOException, so callers must handle a failed ITSM access; the matcher decides
 * which found entries count.
 */
public interface ItsmCiMapper {

    /**
     * Map NameIp to ITSM sysId.
     *
     * @param nameIps  The names to search in the ITSM.
     * @param matcher  The matcher to use when finding the sysId.
     * @return The matching sysIds.
     */
    String mapNamesToSysId(Set<NameIp> nameIps, BiPredicate<NameIpSysId, NameIp> matcher)
            throws IOException;
}
