/*
 * Declares three methods keyed by a metering id; two of them also take an exception.
 */
package com.branovia.metering.enforcement;

public interface UsageMeteringEnforcementService {

    public void reportOk(long meteringId);

    public void reportBlockedAccess(long meteringId, Exception e);

    public void reportInternalFailure(long meteringId, Exception e);

}
