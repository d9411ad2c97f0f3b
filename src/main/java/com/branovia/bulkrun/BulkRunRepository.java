/*
 * Declares one lookup that takes an int limit and returns BigInteger ids.
 */
package com.branovia.bulkrun;

import java.math.BigInteger;
import java.util.List;

public interface BulkRunRepository {
    List<BigInteger> findEndpointIdNotStartedWithLimit(int max);
}
